package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;

public class VideoConfMemberDTO implements BaseDTO {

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

    public VideoConfMemberDTO fromJSON(String json) throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, VideoConfMemberDTO.class);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        
        if (!(o instanceof VideoConfMemberDTO)) {
            return false;
        }
        
        VideoConfMemberDTO other = (VideoConfMemberDTO) o;
        if (!other.canEqual((Object) this)) {
            return false;
        }
        
        if (this.getMemeberStatus() != other.getMemeberStatus()) {
            return false;
        }
        
        if (this.getVideoStaus() != other.getVideoStaus()) {
            return false;
        }
        
        if (this.getMichrophone() != other.getMichrophone()) {
            return false;
        }
        
        if (this.getPushExpireTime() != other.getPushExpireTime()) {
            return false;
        }
        
        if (this.getLastKeepAliveTime() != other.getLastKeepAliveTime()) {
            return false;
        }
        
        Object this$imei = this.getImei();
        Object other$imei = other.getImei();
        if (this$imei == null ? other$imei != null : !this$imei.equals(other$imei)) {
            return false;
        }
        
        Object this$memberID = this.getMemberID();
        Object other$memberID = other.getMemberID();
        if (this$memberID == null ? other$memberID != null : !this$memberID.equals(other$memberID)) {
            return false;
        }
        
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof VideoConfMemberDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMemeberStatus();
        result = result * PRIME + this.getVideoStaus();
        result = result * PRIME + this.getMichrophone();
        final long $pushExpireTime = this.getPushExpireTime();
        result = result * PRIME + (int)($pushExpireTime >>> 32 ^ $pushExpireTime);
        final long $lastKeepAliveTime = this.getLastKeepAliveTime();
        result = result * PRIME + (int)($lastKeepAliveTime >>> 32 ^ $lastKeepAliveTime);
        Object $imei = this.getImei();
        result = result * PRIME + ($imei == null ? 43 : $imei.hashCode());
        Object $memberID = this.getMemberID();
        result = result * PRIME + ($memberID == null ? 43 : $memberID.hashCode());
        return result;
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
