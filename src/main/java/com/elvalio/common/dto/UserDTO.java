package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UserDTO {

    private static final ObjectPool<UserDTO> userDtoPool = new ObjectPool<UserDTO>(UserDTO.class, 1000);

    private long accountID;
    private String username;
    private String password;
    private String onlineStatusBasic = "close";
    private String availabilityStatus = "available";
    private String note = "";
    private long lastOnlineTime = 0;
    private long lastSyncTimeWithDB = 0;
    private Set<String> groupList;
    private short isDeleted;
    private int lastRegSwitchID;
    private long pinSerialNo;
    private long pinBatchID;
    private long pinActivationTime;
    private long pinFirstUseTime;
    private long pinExpirationTime;
    private String lastE2EDeviceLoginTime;

    public UserDTO() {
    }

    public static UserDTO getInstance() {
        return userDtoPool.getInstance();
    }

    public static void returnInstance(UserDTO instance) {
        if (instance != null) {
            instance.reset();
            userDtoPool.returnInstance(instance);
        }
    }

    public static int getCurrentPoolSize() {
        return userDtoPool.getCurrentPoolSize();
    }

    private void reset() {
        accountID = 0;
        username = "";
        password = "";
        onlineStatusBasic = "close";
        availabilityStatus = "available";
        note = "";
        lastOnlineTime = 0;
        lastSyncTimeWithDB = 0;
        groupList = null;
        lastE2EDeviceLoginTime = null;
    }

    public String getLastE2EDeviceLoginTime() {
        return lastE2EDeviceLoginTime == null? "-111" : lastE2EDeviceLoginTime;
    }

    @JsonIgnore
    public String toJSON() throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(this);
    }

    @JsonIgnore
    public static UserDTO fromJSON(String json) throws JsonProcessingException {
        JsonNode jsonNode = SerializerAndDeserializer.JacksonInstance.getInstance().readTree(json);

        UserDTO userDTO = UserDTO.getInstance();
        if(jsonNode.has("accountID")) {
            userDTO.accountID = jsonNode.get("accountID").asLong();
        }
        if(jsonNode.has("username")) {
            userDTO.username = jsonNode.get("username").asText();
        }
        if(jsonNode.has("password")) {
            userDTO.password = jsonNode.get("password").asText();
        }
        if(jsonNode.has("onlineStatusBasic")) {
            userDTO.onlineStatusBasic = jsonNode.get("onlineStatusBasic").asText();
        }
        if(jsonNode.has("availabilityStatus")) {
            userDTO.availabilityStatus = jsonNode.get("availabilityStatus").asText();
        }
        if(jsonNode.has("note")) {
            userDTO.note = jsonNode.get("note").asText();
        }
        if(jsonNode.has("lastOnlineTime")) {
            userDTO.lastOnlineTime = jsonNode.get("lastOnlineTime").asLong();
        }
        if(jsonNode.has("lastSyncTimeWithDB")) {
            userDTO.lastSyncTimeWithDB = jsonNode.get("lastSyncTimeWithDB").asLong();
        }
        if(jsonNode.has("lastE2EDeviceLoginTime")) {
            userDTO.lastE2EDeviceLoginTime = jsonNode.get("lastE2EDeviceLoginTime").asText();
        }
        if(jsonNode.has("groupList")) {

            JsonNode groupListNode = jsonNode.get("groupList");
            userDTO.groupList = new HashSet<>();

            Iterator<JsonNode> elements = groupListNode.elements();
            while (elements.hasNext()) {
                userDTO.groupList.add(elements.next().asText());
            }
        }
        return userDTO;
    }
}
