/*
 * Lombok-generated accessors and toString over fields describing a status notice from one user to
 * another, including a last-online time.
 */
package com.elvalio.common.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NotifyDTO {
    private String toUser;
    private String fromUser;
    private String fromImei;
    private String status;
    private String note;
    private String basic;
    private long lastOnlineTime;
}
