/*
 * Describes one push notification: device token, source and target users, payload, retry count and
 * expiry values. Instances come from the builder, from JSON through fromJSON, or as shallow copies
 * through clone. The builder keeps its values in its own private fields, with the same defaults
 * for subType, responsemessage and timeToLive as the outer class. build() copies them onto a new
 * instance.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.util.SerializerAndDeserializer;

public class PushMessageDTO implements Cloneable, BaseDTO {
    public String deviceToken;
    public String srcUser;
    public String toUser;
    public String imei;
    public int type;
    public int subType = -1;
    public String message;
    public String callid;
    public long id;
    public int deviceType;
    public long lastPushSendTime;
    public String name;

    /**
     * Starts empty rather than null, so string use needs no null check unless a caller sets null.
     */
    public String responsemessage = "";

    public int timeToLive = 30;
    public int pushRetry = 0;

    public String appName;

    /**
     * Private and without an accessor here; within this class, only build() writes it and toString
     * reads it, and clone carries it along.
     */
    private long expirationTime;

    @Override
    public PushMessageDTO clone() {
        try {
            // Fields are copied by value, so references such as strings are shared with the
            // original.
            return (PushMessageDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, since the class implements Cloneable, so Object.clone does
            // not throw here.
            throw new AssertionError();
        }
    }

    public static PushMessageDTO fromJSON(final String json) throws JsonProcessingException {
        // Parsing is delegated to the shared Jackson helper; any JsonProcessingException it throws
        // passes to the caller unchanged.
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, PushMessageDTO.class);
    }

    @Override
    public String toString() {
        // Prints only deviceToken, toUser, imei, message, callid, timeToLive, expirationTime and
        // deviceType; srcUser, type, subType, id, name, pushRetry and the other fields are left
        // out.
        return "MessageInfoDTO{" +
                "deviceToken='" + deviceToken + '\'' +
                ", toUser='" + toUser + '\'' +
                ", imei='" + imei + '\'' +
                ", message='" + message + '\'' +
                ", callid='" + callid + '\'' +
                ", timeToLive=" + timeToLive +
                ", expirationTime=" + expirationTime +
                ", deviceType=" + deviceType +
                '}';
    }

    /**
     * Fluent builder: each with-method stores one value and returns this, so calls chain before
     * build().
     */
    public static final class PushMessageDTOBuilder {

        private String deviceToken;
        private String srcUser;
        private String toUser;
        private String imei;
        private int type;
        private int subType = -1;

        private String message;
        private String callid;
        private long id;
        private int deviceType;
        private long lastPushSendTime;
        private String name;

        private String responsemessage = "";

        private int timeToLive = 30;
        private long expirationTime;
        /**
         * Unlike subType and timeToLive, no explicit default here; an unset retry count builds as
         * 0.
         */
        private int pushRetry;
        private String appName;

        /**
         * Private, so outside code must start from getBuilder().
         */
        private PushMessageDTOBuilder() {
        }

        public static PushMessageDTOBuilder getBuilder() {
            return new PushMessageDTOBuilder();
        }

        public PushMessageDTOBuilder withDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public PushMessageDTOBuilder withSrcUser(String srcUser) {
            this.srcUser = srcUser;
            return this;
        }

        public PushMessageDTOBuilder withToUser(String toUser) {
            this.toUser = toUser;
            return this;
        }

        public PushMessageDTOBuilder withImei(String imei) {
            this.imei = imei;
            return this;
        }

        public PushMessageDTOBuilder withType(int type) {
            this.type = type;
            return this;
        }

        public PushMessageDTOBuilder withSubType(int subType) {
            this.subType = subType;
            return this;
        }

        public PushMessageDTOBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The value lands in callid, which toString prints.
         */
        public PushMessageDTOBuilder withExtraInfoWithCallID(String extraInfoWithCallID) {
            this.callid = extraInfoWithCallID;
            return this;
        }

        public PushMessageDTOBuilder withId(long id) {
            this.id = id;
            return this;
        }


        public PushMessageDTOBuilder withDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public PushMessageDTOBuilder withLastPushSendTime(long lastPushSendTime) {
            this.lastPushSendTime = lastPushSendTime;
            return this;
        }

        public PushMessageDTOBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public PushMessageDTOBuilder withResponsemessage(String responsemessage) {
            this.responsemessage = responsemessage;
            return this;
        }

        public PushMessageDTOBuilder withTimeToLive(int timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        public PushMessageDTOBuilder withExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
            return this;
        }

        public PushMessageDTOBuilder withPushRetry(int pushRetry) {
            this.pushRetry = pushRetry;
            return this;
        }

        public PushMessageDTOBuilder withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * Each call allocates a new PushMessageDTO and copies all seventeen builder fields, so
         * later with-calls on the same builder leave objects already built unchanged.
         */
        public PushMessageDTO build() {
            PushMessageDTO pushMessageDTO = new PushMessageDTO();
            pushMessageDTO.appName = this.appName;
            pushMessageDTO.pushRetry = this.pushRetry;
            pushMessageDTO.callid = this.callid;
            pushMessageDTO.message = this.message;
            pushMessageDTO.responsemessage = this.responsemessage;
            pushMessageDTO.deviceToken = this.deviceToken;
            pushMessageDTO.type = this.type;
            pushMessageDTO.imei = this.imei;
            pushMessageDTO.subType = this.subType;
            pushMessageDTO.lastPushSendTime = this.lastPushSendTime;
            pushMessageDTO.srcUser = this.srcUser;
            pushMessageDTO.timeToLive = this.timeToLive;
            pushMessageDTO.expirationTime = this.expirationTime;
            pushMessageDTO.toUser = this.toUser;
            pushMessageDTO.id = this.id;
            pushMessageDTO.name = this.name;
            pushMessageDTO.deviceType = this.deviceType;
            return pushMessageDTO;
        }
    }
}
