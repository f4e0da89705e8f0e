/*
 * Describes one participant's state within a video conference as a JSON-mapped object. It has
 * status codes defined as constants and fields for media states, a device identifier, a member ID
 * and timing values. VideoConfDTO keeps these records in its statusByMember map and counts those
 * whose status equals STATUS_JOINED.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class VideoConfMemberDTO implements BaseDTO {

    /**
     * These are the values for memeberStatus. VideoConfDTO.calculateJoinedMemberCount counts only
     * STATUS_JOINED, so a member with status 0, 2 or any other short is left out of the joined
     * total.
     */
    public static final short STATUS_NOTIFICATION_SENT = 0;
    public static final short STATUS_JOINED            = 1;
    public static final short STATUS_LEFT              = 2;

    @JsonProperty("memeberStatus")
    @JsonSerialize
    private short memeberStatus     = 0;

    @JsonProperty("videoStaus")
    @JsonSerialize
    private short videoStaus;

    @JsonProperty("imei")
    @JsonSerialize
    private String imei;

    @JsonProperty("michrophone")
    @JsonSerialize
    private int     michrophone         = 1;

    @JsonProperty("memberID")
    @JsonSerialize
    private String  memberID            = "";

    @JsonProperty("pushExpireTime")
    @JsonSerialize
    private long    pushExpireTime      = 0;

    @JsonProperty("lastKeepAliveTime")
    @JsonSerialize
    private long    lastKeepAliveTime;

    /**
     * This instance method does not read or change the receiver's fields. It returns a separate
     * object built from json, so callers must use the return value.
     */
    public VideoConfMemberDTO fromJSON(String json) throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, VideoConfMemberDTO.class);
    }

    public short getMemeberStatus() {
        return this.memeberStatus;
    }

    public short getVideoStaus() {
        return this.videoStaus;
    }

    public String getImei() {
        return this.imei;
    }

    public int getMichrophone() {
        return this.michrophone;
    }

    public String getMemberID() {
        return this.memberID;
    }

    public long getPushExpireTime() {
        return this.pushExpireTime;
    }

    public long getLastKeepAliveTime() {
        return this.lastKeepAliveTime;
    }

    @JsonProperty("memeberStatus")
    public void setMemeberStatus(short memeberStatus) {
        this.memeberStatus = memeberStatus;
    }

    @JsonProperty("videoStaus")
    public void setVideoStaus(short videoStaus) {
        this.videoStaus = videoStaus;
    }

    @JsonProperty("imei")
    public void setImei(String imei) {
        this.imei = imei;
    }

    @JsonProperty("michrophone")
    public void setMichrophone(int michrophone) {
        this.michrophone = michrophone;
    }

    @JsonProperty("memberID")
    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    @JsonProperty("pushExpireTime")
    public void setPushExpireTime(long pushExpireTime) {
        this.pushExpireTime = pushExpireTime;
    }

    @JsonProperty("lastKeepAliveTime")
    public void setLastKeepAliveTime(long lastKeepAliveTime) {
        this.lastKeepAliveTime = lastKeepAliveTime;
    }

    @Override
    public String toString() {
        return "VideoConfMemberDTO(memeberStatus=" + this.getMemeberStatus() + ", videoStaus=" + this.getVideoStaus() + ", imei=" + this.getImei() + ", michrophone=" + this.getMichrophone() + ", memberID=" + this.getMemberID() + ", pushExpireTime=" + this.getPushExpireTime() + ", lastKeepAliveTime=" + this.getLastKeepAliveTime() + ")";
    }
}
