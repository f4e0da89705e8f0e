/*
 * Carries a chat group's state to and from JSON. Jackson reads and writes the private annotated
 * fields by the given keys, while actionType, timestamp, fromUser, fromUserImei and rhTopicName
 * are kept out of JSON by @JsonIgnore and can only be set in code. The byte constants are the
 * codes stored in actionType, and the int constants are values for groupType. Lombok's equals and
 * hashCode cover every instance field, including the JSON-ignored ones, so two objects with the
 * same JSON can still compare unequal.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Set;

@ToString
@EqualsAndHashCode
public class GroupDTO implements BaseDTO {
    /**
     * Action codes run consecutively from 0 to 12 and are meant for actionType.
     */
    public static final byte GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE = 0;
    public static final byte GROUP_CHAT_GROUP_CREATE = 1;
    public static final byte GROUP_CHAT_MEMBER_ADD = 2;
    public static final byte GROUP_CHAT_MEMBER_DELETE = 3;
    public static final byte GROUP_CHAT_MEMBER_LIST = 4;
    public static final byte GROUP_CHAT_TOPIC_UPDATE = 5;
    public static final byte GROUP_CHAT_EVENT_RESPONSE = 6;
    public static final byte GROUP_CHAT_PENDING_EVENT = 7;
    public static final byte GROUP_CHAT_UPDATE_TYPING_NOTIFICATION = 8;
    public static final byte GROUP_CHAT_UPDATE_IMAGE = 9;
    public static final byte GROUP_CHAT_ADD_ADMIN = 10;
    public static final byte GROUP_CHAT_REMOVE_ADMIN = 11;
    public static final byte GROUP_CHAT_LEAVE_GROUP = 12;
    /**
     * Values for groupType, which defaults to 0, the same as GROUP_TYPE_PRIVATE.
     */
    public static final int GROUP_TYPE_PUBLIC = 1;
    public static final int GROUP_TYPE_PRIVATE = 0;
    public static final int GROUP_TYPE_BROADCAST = 3;
    @JsonIgnore
    public byte actionType = -1;
    @JsonIgnore
    public long timestamp = -1;
    @JsonIgnore
    public String fromUser = "";
    @JsonIgnore
    public String fromUserImei = "";
    @JsonProperty("groupID")
    @JsonSerialize
    private String groupID;
    @JsonProperty("groupName")
    @JsonSerialize
    private String groupName = "Untitled";
    @JsonProperty("groupImage")
    @JsonSerialize
    private String groupImage = "";
    @JsonProperty("groupCreator")
    @JsonSerialize
    private String groupCreator;
    @JsonProperty("groupMembers")
    @JsonSerialize
    private Set<String> groupMembers;
    @JsonProperty("groupAdmins")
    @JsonSerialize
    private Set<String> groupAdmins;
    @JsonProperty("groupCreationTime")
    @JsonSerialize
    private long groupCreationTime;
    @JsonProperty("lastModificationTime")
    @JsonSerialize
    private long lastModificationTime;
    @JsonProperty("groupType")
    @JsonSerialize
    private int groupType;
    @JsonProperty("groupVersion")
    @JsonSerialize
    private long groupVersion = 0;
    @JsonProperty("isE2E")
    @JsonSerialize
    private short e2E;

    /**
     * Adds one per call. For example, version 4 becomes 5, and the next serialization writes 5.
     */
    public void increaseGroupVersion() {
        this.groupVersion += 1;
    }

    @JsonIgnore
    private String rhTopicName;

    public byte getActionType() {
        return actionType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getFromUserImei() {
        return fromUserImei;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public String getGroupCreator() {
        return groupCreator;
    }

    public Set<String> getGroupMembers() {
        return groupMembers;
    }

    public Set<String> getGroupAdmins() {
        return groupAdmins;
    }

    public long getGroupCreationTime() {
        return groupCreationTime;
    }

    public long getLastModificationTime() {
        return lastModificationTime;
    }

    public int getGroupType() {
        return groupType;
    }

    public long getGroupVersion() {
        return groupVersion;
    }

    public short getE2E() {
        return e2E;
    }

    public String getRhTopicName() {
        return rhTopicName;
    }

    @JsonIgnore
    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    @JsonIgnore
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonIgnore
    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    @JsonIgnore
    public void setFromUserImei(String fromUserImei) {
        this.fromUserImei = fromUserImei;
    }

    @JsonProperty("groupID")
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    @JsonProperty("groupName")
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @JsonProperty("groupImage")
    public void setGroupImage(String groupImage) {
        this.groupImage = groupImage;
    }

    @JsonProperty("groupCreator")
    public void setGroupCreator(String groupCreator) {
        this.groupCreator = groupCreator;
    }

    @JsonProperty("groupMembers")
    public void setGroupMembers(Set<String> groupMembers) {
        this.groupMembers = groupMembers;
    }

    @JsonProperty("groupAdmins")
    public void setGroupAdmins(Set<String> groupAdmins) {
        this.groupAdmins = groupAdmins;
    }

    @JsonProperty("groupCreationTime")
    public void setGroupCreationTime(long groupCreationTime) {
        this.groupCreationTime = groupCreationTime;
    }

    @JsonProperty("lastModificationTime")
    public void setLastModificationTime(long lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }

    @JsonProperty("groupType")
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    @JsonProperty("groupVersion")
    public void setGroupVersion(long groupVersion) {
        this.groupVersion = groupVersion;
    }

    /**
     * The explicit key ties this setter to "isE2E"; without it, Jackson would infer "e2E" from the
     * method name.
     */
    @JsonProperty("isE2E")
    public void setE2E(short e2E) {
        this.e2E = e2E;
    }

    @JsonIgnore
    public void setRhTopicName(String rhTopicName) {
        this.rhTopicName = rhTopicName;
    }
}
