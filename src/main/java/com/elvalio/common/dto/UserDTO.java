/*
 * Holds a user's account, presence, group and PIN data and recycles instances through one static
 * pool. getInstance takes an object from the pool, and returnInstance resets the object before
 * giving it back, so a returned instance must not be used again. fromJSON fills a pooled instance
 * key by key from a Jackson tree, and toJSON writes the bean through Jackson's getters.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.elvalio.common.constants.websocket.MessageConstants;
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

    /**
     * Static, so every UserDTO user draws from and returns to this one pool; its size argument
     * comes from MessageConstants.
     */
    private static final ObjectPool<UserDTO> userDtoPool = new ObjectPool<UserDTO>(UserDTO.class, MessageConstants.OBJECT_POOL_SIZE);

    private long accountID;
    private String username;
    private String password;
    /**
     * These defaults are repeated in reset, so a change here needs the same change there, or fresh
     * and recycled instances will differ.
     */
    private String onlineStatusBasic = "close";
    private String availabilityStatus = "available";
    private String note = "";
    private long lastOnlineTime = 0;
    private long lastSyncTimeWithDB = 0;
    private Set<String> groupList;
    private Short isDeleted;
    private Integer lastRegSwitchID;
    private Long pinSerialNo;
    private Long pinBatchID;
    private Long pinActivationTime;
    private Long pinFirstUseTime;
    private Long pinExpirationTime;
    private String lastE2EDeviceLoginTime;

    public UserDTO() {
    }

    public static UserDTO getInstance() {
        return userDtoPool.getInstance();
    }

    /**
     * Null is ignored. Clearing happens before the pool receives the object, so the next
     * getInstance caller never sees the prior user's password or PIN data.
     */
    public static void returnInstance(UserDTO instance) {
        if (instance != null) {
            instance.reset();
            userDtoPool.returnInstance(instance);
        }
    }

    public static int getCurrentPoolSize() {
        return userDtoPool.getCurrentPoolSize();
    }

    /**
     * Restores the declared defaults, except that username and password become empty strings
     * instead of null, so a recycled object is not identical to a freshly constructed one.
     */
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
        isDeleted = null;
        lastRegSwitchID = null;
        pinSerialNo = null;
        pinBatchID = null;
        pinActivationTime = null;
        pinFirstUseTime = null;
        pinExpirationTime = null;
    }

    /**
     * Replaces a missing value with the fixed text "-111". Jackson serializes through getters, so
     * toJSON writes that text and fromJSON reads it back as a real value; a null does not survive
     * a round trip.
     */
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

        // The pooled object belongs to the caller. Keys absent from the JSON keep the defaults
        // left by reset or construction.
        UserDTO userDTO = UserDTO.getInstance();
        // Jackson's asLong and asInt give 0 for values that cannot be read as numbers, and asText
        // gives "null" for a JSON null, so these entries get those values instead of failing.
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
        if(jsonNode.has("isDeleted")) {
            // The int is narrowed to short, so 65537 becomes 1.
            userDTO.isDeleted = (short) jsonNode.get("isDeleted").asInt();
        }
        if(jsonNode.has("lastRegSwitchID")) {
            userDTO.lastRegSwitchID = jsonNode.get("lastRegSwitchID").asInt();
        }
        if(jsonNode.has("pinSerialNo")) {
            userDTO.pinSerialNo = jsonNode.get("pinSerialNo").asLong();
        }
        if(jsonNode.has("pinBatchID")) {
            userDTO.pinBatchID = jsonNode.get("pinBatchID").asLong();
        }
        if(jsonNode.has("pinActivationTime")) {
            userDTO.pinActivationTime = jsonNode.get("pinActivationTime").asLong();
        }
        if(jsonNode.has("pinFirstUseTime")) {
            userDTO.pinFirstUseTime = jsonNode.get("pinFirstUseTime").asLong();
        }
        if(jsonNode.has("pinExpirationTime")) {
            userDTO.pinExpirationTime = jsonNode.get("pinExpirationTime").asLong();
        }
        // A present key always yields a new set, even an empty one. A scalar value has no elements
        // and gives an empty set, and duplicate names collapse into one entry. Without the key,
        // groupList stays null.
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
