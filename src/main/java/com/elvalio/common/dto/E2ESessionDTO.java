/*
 * Holds one session's identifier, source and destination device identifiers, and destination key
 * strings; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.elvalio.common.dto;

import lombok.Data;

@Data
public class E2ESessionDTO {
    private String sessionID;
    private String srcDeviceIMEI;
    private String srcDeviceID;
    private String destDeviceIMEI;
    private String destDeviceID;
    private String destDesc;
    private String destIDK;
    private String destSPK;
    private String destSPKSig;
    private String destOTPK;
}
