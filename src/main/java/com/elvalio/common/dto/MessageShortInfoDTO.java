/*
 * Holds a message id, account id and timestamp, sortable by timestamp.
 */
package com.elvalio.common.dto;

import lombok.Data;

@Data
public class MessageShortInfoDTO implements Comparable<MessageShortInfoDTO> {
    private long timestamp;
    private String messageID;
    private String terAccountId;

    // Orders newest first
    @Override
    public int compareTo(MessageShortInfoDTO o) {
        // Example: timestamps 5 versus 9 give 1, so 9 sorts first.
        int v = this.getTimestamp() < o.getTimestamp() ? 1 : -1;
        v = this.getTimestamp() == o.getTimestamp() ? 0 : v;
        return v;
    }
}
