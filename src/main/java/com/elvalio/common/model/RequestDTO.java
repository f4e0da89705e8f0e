/*
 * Parses one JSON request message into a pooled, mutable holder of its routing and content fields,
 * and hands instances out and back through a shared static pool. A caller borrows an instance with
 * getInstance, fills it with init, reads its fields, then gives it back with returnInstance, which
 * clears every field first. init only writes fields whose keys are present and non-null, so it
 * depends on that reset to restore defaults between uses. Some fields are derived from others, at
 * parse time or lazily in the getters.
 */
package com.elvalio.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;

/**
 * The data class to parse message.
 */
@Data
public class RequestDTO {

    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger("RequestDTO");

    /** Object pool for parallel request. */
    private static final ObjectPool<RequestDTO> requestDTOPool = new ObjectPool<>(RequestDTO.class, MessageConstants.OBJECT_POOL_SIZE);

    /** who sent the message (must have). */
    private String fromUser;
    
    /** to whom the message is sent. */
    public String toUser;
    
    /** message ID. */
    public String callID;
    
    /** message ID. */
    public String messageID; 
    
    /** sender's device id. */
    public String imei;
    
    /** client selected connection port tag. */
    public String tag;
    
    /** message type. */
    public int type = -1;

    /** request type. */
    public int rtype = -1;
    
    /** message sub type. */
    public String subType;
    
    /** application version */
    public String version; // Application's version.
    
    /** in case of group message, group ID. */
    public String groupID = "";
    
    /** nonce. */
    public String nonce;
    
    /** password. */
    public String password;
    
    /** message timestamp. */
    public long timestamp;
    
    /** message future timestamp. */
    public long futureTimestamp;
    
    /** message edit count. */
    public int editCount;
    
    /** message expire time. */
    public int expireTime;
    
    /** raw json data. */
    public JsonObject jsonData = null;

    /** message note. */
    public String note = null;
    
    /** message status. */
    public String imStatus = null;
    
    /** user's ID. */
    public String uid = null;

    /** receiver. */
    private String recvr = null;  

    /** unique session ID for session detection. */
    private String sessionID = null; 

    /** time that message should to be deleted. */
    private long emBurnAfter;
    
    /** message content. */
    private String messageContent = null;

    /** sender's device ID. */
    private String deviceID = null;
    
    /** receiver's device ID. */
    private String dstDeviceID = null;
    
    /** e2e flag. */
    private int e2e;

    /** the rh topic name. */
    private String rhTopicName;

    /**
     * Retrive instance from object pool.
     *
     * @return the requestDTO instance
     */
    public static RequestDTO getInstance() {
        // How instances are created or reused is up to the shared ObjectPool, whose capacity is
        // MessageConstants.OBJECT_POOL_SIZE; the returned instance is not filled until init is
        // called.
        return requestDTOPool.getInstance();
    }

    /**
     * Return requestDTO instance in to object pool.
     *
     * @param dto the requestDTO instance
     */
    public static void returnInstance(final RequestDTO dto) {
        // A null argument is ignored. Otherwise the instance is cleared before it goes back, so
        // the next borrower never sees the previous message's data.
        if (dto != null) {
            dto.reset();
            requestDTOPool.returnInstance(dto);
        }
    }

    /**
     * Gets the current pool size.
     *
     * @return the current pool size
     */
    @JsonIgnore
    public static int getCurrentPoolSize() {
        // Reports the size figure kept by the shared pool, so it is the same for every instance.
        return requestDTOPool.getCurrentPoolSize();
    }

    /** Reset fields before the instance goes back to the pool. */
    private void reset() {
        // Each value here must match the field's declared default, such as -1 for the two type
        // codes and a blank string for groupID. init relies on this because it leaves absent keys
        // untouched, so any new field must also be cleared here.
        this.fromUser = null;
        this.toUser = null;
        this.callID = null;
        this.imei = null;
        this.tag = null;
        this.type = -1;
        this.rtype = -1;
        this.subType = null;
        this.version = null;
        this.groupID = "";
        this.nonce = null;
        this.password = null;
        this.timestamp = 0L;
        this.futureTimestamp = 0L;
        this.editCount = 0;
        this.expireTime = 0;
        this.jsonData = null;
        this.note = null;
        this.imStatus = null;
        this.uid = null;
        this.recvr = null;
        this.sessionID = null;
        this.emBurnAfter = 0L;
        this.dstDeviceID = null;
        this.messageContent = null;
        this.messageID = null;
        this.deviceID = null;
        this.e2e = 0;
        this.rhTopicName = null;
    }

    /**
     * Gets the user identifier.
     *
     * @return the user identifier
     */
    @JsonIgnore
    public UserIdentifier getUserIdentifier() {
        // Builds a new UserIdentifier on each call from the sender and device id, so fromUser
        // should already be set, as it is after a successful init.
        return new UserIdentifier(this.fromUser, this.imei);
    }

    /**
     * Gets the from user.
     *
     * @return the from user
     */
    public String getFromUser() {
        // Falls back to uid when no sender was set and caches it in fromUser, so later reads
        // return that value even if uid changes.
        if (this.fromUser == null && this.uid != null)
            this.fromUser = uid;
        return this.fromUser;
    }

    /**
     * Gets the message id.
     *
     * @return the message id
     */
    public String getMessageID() {
        // With no message id, the call id is copied in and kept. For example, cid "c1" and no
        // msgId gives "c1".
        if (this.messageID == null)
            this.messageID = this.callID;
        return this.messageID;
    }

    /**
     * Collect and initialize different fields.
     *
     * @param data the json data
     */
    public void init(final String data) throws KeyNotFoundException, JsonSyntaxException {
        try {
            // Gson returns null rather than throwing for input that holds no JSON value, so the
            // check below turns that case into the same JsonSyntaxException as malformed text.
            jsonData = SerializerAndDeserializer.GsonInstance.fromJson(data, JsonObject.class);
            if (jsonData == null){
                throw new JsonSyntaxException("jsonData is null after parsing data");
            }

            // Each key is read only when present and non-null. A value that cannot be read as the
            // requested type throws a runtime exception other than JsonSyntaxException, which
            // leaves init without the log below.
            if (jsonData.has("type") && !jsonData.get("type").isJsonNull()) {
                this.type = jsonData.get("type").getAsInt();
            }
            if (jsonData.has("rType") && !jsonData.get("rType").isJsonNull()) {
                this.rtype = jsonData.get("rType").getAsInt();
            }
            if (jsonData.has("sub") && !jsonData.get("sub").isJsonNull()) {
                this.subType = jsonData.get("sub").getAsString();
            }
            if (jsonData.has("from") && !jsonData.get("from").isJsonNull()) {
                this.fromUser = jsonData.get("from").getAsString();
            }
            if (jsonData.has("uid") && !jsonData.get("uid").isJsonNull()) {
                this.uid = jsonData.get("uid").getAsString();
            }
            // "from" missing or blank falls back to "uid". For example, {"from":"","uid":"u1"}
            // gives fromUser "u1".
            if (fromUser == null || fromUser.isEmpty()) {
                if (uid != null) {
                    this.fromUser = uid;
                }
            }
            if (jsonData.has("to") && !jsonData.get("to").isJsonNull()) {
                this.toUser = jsonData.get("to").getAsString();
            }
            if (jsonData.has("imei") && !jsonData.get("imei").isJsonNull()) {
                this.imei = jsonData.get("imei").getAsString();
            }
            if (jsonData.has("v") && !jsonData.get("v").isJsonNull()) {
                this.version = jsonData.get("v").getAsString();
            }
            if (jsonData.has("cid") && !jsonData.get("cid").isJsonNull()) {
                this.callID = jsonData.get("cid").getAsString();
            }
            if (jsonData.has("msgId") && !jsonData.get("msgId").isJsonNull()) {
                this.messageID = jsonData.get("msgId").getAsString();
            }
            // A missing or blank "cid" takes "msgId". For example, {"msgId":"m7"} sets both callID
            // and messageID to "m7".
            if (callID == null || callID.isEmpty()) {
                if (jsonData.has("msgId") && !jsonData.get("msgId").isJsonNull()) {
                    this.callID = jsonData.get("msgId").getAsString();
                }
            }
            // Unlike the other keys, a missing "ts" explicitly resets the timestamp to zero.
            if (jsonData.has("ts") && !jsonData.get("ts").isJsonNull()) {
                this.timestamp = jsonData.get("ts").getAsLong();
            } else {
                this.timestamp = 0L;
            }
            if (jsonData.has("ecnt") && !jsonData.get("ecnt").isJsonNull()) {
                this.editCount = jsonData.get("ecnt").getAsInt();
            }
            if (jsonData.has("gid") && !jsonData.get("gid").isJsonNull()) {
                this.groupID = jsonData.get("gid").getAsString();
                // A group id of "-1" means no group and becomes blank, the same value reset uses.
                if (this.groupID.equals("-1"))
                    this.groupID = "";
            }
            if (jsonData.has("rhTopicName") && !jsonData.get("rhTopicName").isJsonNull()) {
                this.rhTopicName = jsonData.get("rhTopicName").getAsString();
            }
            if (jsonData.has("recvr") && !jsonData.get("recvr").isJsonNull()) {
                this.recvr = jsonData.get("recvr").getAsString();
            }
            if (jsonData.has("ssnid") && !jsonData.get("ssnid").isJsonNull()) {
                this.sessionID = jsonData.get("ssnid").getAsString();
            }
            if (jsonData.has("dvID") && !jsonData.get("dvID").isJsonNull()) {
                this.deviceID = jsonData.get("dvID").getAsString();
            }
            // "srcDvID" is used only when "dvID" did not set the sender's device id.
            if ((deviceID == null)) {
                if (jsonData.has("srcDvID") && !jsonData.get("srcDvID").isJsonNull()) {
                    this.deviceID = jsonData.get("srcDvID").getAsString();
                }
            }
            if (jsonData.has("dstDvID") && !jsonData.get("dstDvID").isJsonNull()) {
                this.dstDeviceID = jsonData.get("dstDvID").getAsString();
            }
            if (jsonData.has("e2e") && !jsonData.get("e2e").isJsonNull()) {
                this.e2e = jsonData.get("e2e").getAsInt();
            }
            if (jsonData.has("fts") && !jsonData.get("fts").isJsonNull()) {
                this.futureTimestamp = jsonData.get("fts").getAsLong();
            }
            if (jsonData.has("msg") && !jsonData.get("msg").isJsonNull()) {
                // An object "msg" is stored as its JSON text. Any other value makes
                // getAsJsonObject throw, and the fallback reads it as a plain string instead.
                try {
                    this.messageContent = jsonData.get("msg").getAsJsonObject().toString();
                } catch (Exception e) {
                    this.messageContent = jsonData.get("msg").getAsString();
                }
            }

            // The sender check runs last, after every other field is filled. On failure the
            // instance is left partly populated, so the caller should still return it to the pool.
            if (TextUtils.isEmpty(this.fromUser)) {
                throw new KeyNotFoundException("fromUser is not found in request message!!");
            }
        } catch (JsonSyntaxException ee) {
            // Only parse failures are logged here before being rethrown. The missing-sender
            // KeyNotFoundException passes up without a log entry.
            logger.error("Exception at parsing message:", ee);
            throw ee;
        }
    }

}
