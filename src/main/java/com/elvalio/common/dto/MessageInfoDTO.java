/*
 * Carries one chat message's ids, users, content, state and timing values; Lombok generates
 * accessors, equals and hashCode around a hand-written group id getter and a shallow clone.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = false)
@EqualsAndHashCode
public class MessageInfoDTO implements Cloneable {

    public String messageID;

    public String terTableKey;

    public long messageReceivedTime;
    public String sessionID;
    public ImState state;
    /**
     * Jackson leaves this field out of serialized JSON.
     */
    @JsonIgnore
    public int video;
    public String fromUser;
    public String toUser;
    public String messageContent;
    /**
     * Stores an ImState's numeric value, unlike the enum-typed state field.
     */
    private int messageStatus;
    public String groupID = "";

    public byte type = 1;
    public long imBroadcastInfoID = -1;

    public String deviceToken;

    public long messageEditCount;
    public int burnAfterReadInSec;

    public long srcTimeStamp;

    public long messageFutureTimeStamp = 0;

    public long messageOldTimestamp;

    public long messageDeliveryTime;
    public long messageSeenTime;
    public String terIMEI = null;

    public boolean e2e = false;

    public MessageInfoDTO() {
        // The two status fields therefore start at different ImState values.
        state = ImState.IM_RECEIVED;
        messageStatus = ImState.IM_SEND.getValue();
    }

    // Never returns null; a missing group id is normalised to an empty string
    public String getGroupID() {
        if (this.groupID == null) {
            this.groupID = "";
        }
        return this.groupID;
    }

    @Override
    public MessageInfoDTO clone() {
        MessageInfoDTO messageInfoDTO = null;
        try {
            // Object.clone makes a shallow copy; on failure, the stack trace prints and null is
            // returned.
            messageInfoDTO = (MessageInfoDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return messageInfoDTO;
    }
}
