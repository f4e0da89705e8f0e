/*
 * Holds the state of one video conference as a JSON-mapped object: identifiers, timing values,
 * conference type and encryption flag, plus a map of per-member VideoConfMemberDTO records. The
 * joined-member count can be changed one step at a time or recomputed from that map. fromJSON
 * builds an instance through the shared Jackson helper. Lombok generates equality and hash code
 * over all fields.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.EqualsAndHashCode;

import java.util.HashMap;

@EqualsAndHashCode
public class VideoConfDTO implements BaseDTO {

    @JsonProperty("groupID")
    @JsonSerialize
    private String  groupID;

    @JsonProperty("conferenceID")
    @JsonSerialize
    private String  conferenceID;

    @JsonProperty("joinedMemberCount")
    @JsonSerialize
    private int     joinedMemberCount = 0;

    @JsonProperty("initiationTime")
    @JsonSerialize
    private long    initiationTime;

    @JsonProperty("startTime")
    @JsonSerialize
    private long    startTime;

    @JsonProperty("endTime")
    @JsonSerialize
    private long    endTime;

    @JsonProperty("initiator")
    @JsonSerialize
    private String  initiator        = "";

    @JsonProperty("conftype")
    @JsonSerialize
    private short   conftype         = 0;

    @JsonProperty("e2e")
    @JsonSerialize
    private boolean e2e              = false;

    @JsonProperty("statusByMember")
    @JsonSerialize
    private HashMap<String, VideoConfMemberDTO> statusByMember  = new HashMap<>();

    public VideoConfDTO() {
        super();
        this.joinedMemberCount = 1;
    }

    /**
     * Increases the joinedMemberCount number by one.
     */
    public void increaseJoinedMemberCount() {
        this.joinedMemberCount++;
    }

    /**
     * Decreases the joinedMemberCount number by one.
     */
    public void decreaseJoinedMemberCount() {
        // No lower bound is enforced, so calling this at 0 leaves -1. The next
        // calculateJoinedMemberCount call replaces the value with a count taken from the map.
        this.joinedMemberCount--;
    }

    /**
     * Calculate the joinedMemberCount number.
     */
    public void calculateJoinedMemberCount() {
        // Replaces any count built up by the increase and decrease methods rather than adjusting
        // it. Example: entries with statuses JOINED, LEFT and NOTIFICATION_SENT plus one null
        // value give 1.
        int memberCount = 0;
        for (VideoConfMemberDTO memberDTO : this.statusByMember.values()) {

            if ( (memberDTO != null) && (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED)) {
                memberCount++;
            }
        }

        this.joinedMemberCount = memberCount;
    }

    public static VideoConfDTO fromJSON(String json) throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, VideoConfDTO.class);
    }

    public String getGroupID() {
        return this.groupID;
    }

    public String getConferenceID() {
        return this.conferenceID;
    }

    public int getJoinedMemberCount() {
        return this.joinedMemberCount;
    }

    public long getInitiationTime() {
        return this.initiationTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getInitiator() {
        return this.initiator;
    }

    public short getConftype() {
        return this.conftype;
    }

    public boolean isE2e() {
        return this.e2e;
    }

    public HashMap<String, VideoConfMemberDTO> getStatusByMember() {
        // Returns the field itself, not a copy. Entries that callers add or change alter the data
        // that calculateJoinedMemberCount counts.
        return this.statusByMember;
    }

    @JsonProperty("groupID")
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    @JsonProperty("conferenceID")
    public void setConferenceID(String conferenceID) {
        this.conferenceID = conferenceID;
    }

    @JsonProperty("joinedMemberCount")
    public void setJoinedMemberCount(int joinedMemberCount) {
        this.joinedMemberCount = joinedMemberCount;
    }

    @JsonProperty("initiationTime")
    public void setInitiationTime(long initiationTime) {
        this.initiationTime = initiationTime;
    }

    @JsonProperty("startTime")
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @JsonProperty("endTime")
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @JsonProperty("initiator")
    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    @JsonProperty("conftype")
    public void setConftype(short conftype) {
        this.conftype = conftype;
    }

    @JsonProperty("e2e")
    public void setE2e(boolean e2e) {
        this.e2e = e2e;
    }

    @JsonProperty("statusByMember")
    public void setStatusByMember(HashMap<String,VideoConfMemberDTO> statusByMember) {
        this.statusByMember = statusByMember;
    }

    @Override
    public String toString() {
        // The member map is printed through HashMap's own toString, which renders each
        // VideoConfMemberDTO through its toString in no fixed order.
        return "VideoConfDTO(groupID=" + this.getGroupID() + ", conferenceID=" + this.getConferenceID() + ", joinedMemberCount=" + this.getJoinedMemberCount() + ", initiationTime=" + this.getInitiationTime() + ", startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime() + ", initiator=" + this.getInitiator() + ", conftype=" + this.getConftype() + ", e2e=" + this.isE2e() + ", statusByMember=" + this.getStatusByMember() + ")";
    }
}
