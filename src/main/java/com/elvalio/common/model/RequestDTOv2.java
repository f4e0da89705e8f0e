/*
 * Turns incoming JSON request text into pooled, reusable objects and writes them back out.
 * deserialize parses with Jackson, borrows an instance from the shared pool, keeps the whole tree
 * in fullJsonNode and copies only some keys into typed fields; serialize writes the fields under
 * their short JSON names. Callers hand each instance back through returnInstance, which clears
 * every field before pooling, so a returned instance must not be used again.
 */
package com.elvalio.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class RequestDTOv2 {
    private final static ObjectPool<RequestDTOv2> requestDTOV2Pool = new ObjectPool<>(RequestDTOv2.class, MessageConstants.OBJECT_POOL_SIZE);

    @JsonIgnore
    private final static Logger logger = LoggerFactory.getLogger("RequestDTOv2");

    /**
     * Keeps the parsed tree so that keys deserialize never copies, such as nonce, pass or ex, can
     * still be read; it is left out of serialize output.
     */
    @JsonIgnore
    public JsonNode fullJsonNode;

    @JsonProperty("from")
    public String fromUser;

    @JsonProperty("to")
    public String toUser;

    @JsonProperty("cid")
    public String callID;

    @JsonProperty("msgId")
    public String messageID;

    @JsonProperty("imei")
    public String imei;

    @JsonProperty("ftag")
    public String tag;

    @JsonProperty("type")
    public int type = -1;

    @JsonProperty("sub")
    public String subType;

    @JsonProperty("v")
    public String version;

    @JsonProperty("gid")
    public long groupID = -1;

    @JsonProperty("nonce")
    public String nonce;

    @JsonProperty("pass")
    public String password;

    @JsonProperty("ts")
    public long timestamp;

    /**
     * Has no JsonProperty, so Jackson writes it under its field name; deserialize never fills it.
     */
    public String futureTimestamp;

    public String oldTimestamp;

    @JsonProperty("ecnt")
    public int editCount;

    @JsonProperty("ex")
    public int expireTime;

    @JsonProperty("nt")
    public String note = null;

    @JsonProperty("sts")
    public String imStatus = null;

    @JsonProperty("uid")
    public String uid = null;

    @JsonProperty("rhTopicName")
    private String rhTopicName;


    /**
     * Clears the instance before pooling so the next deserialize starts from defaults; a null
     * argument fails at reset.
     */
    public static void returnInstance(RequestDTOv2 instance){
        instance.reset();
        requestDTOV2Pool.returnInstance(instance);
    }

    /**
     * Each field must return to its initializer's default (-1 for type and groupID, 0 or null
     * elsewhere); a new field not cleared here would carry one request's value into the next.
     */
    private void reset() {
        this.fullJsonNode = null;
        this.fromUser = null;
        this.toUser = null;
        this.callID = null;
        this.messageID = null;
        this.imei = null;
        this.tag = null;
        this.type = -1;
        this.subType = null;
        this.version = null;
        this.groupID = -1;
        this.nonce = null;
        this.password = null;
        this.timestamp = 0;
        this.futureTimestamp = null;
        this.oldTimestamp = null;
        this.editCount = 0;
        this.expireTime = 0;
        this.note = null;
        this.imStatus = null;
        this.uid = null;
        this.rhTopicName = null;
    }

    public static int getCurrentPoolSize(){
        return requestDTOV2Pool.getCurrentPoolSize();
    }

    public UserIdentifier getUserIdentifier(){
        return new UserIdentifier(fromUser, imei);
    }

    public static RequestDTOv2 deserialize(String json) throws KeyNotFoundException, JsonSyntaxException {
        JsonNode jsonNode;
        try {
            jsonNode = SerializerAndDeserializer.JacksonInstance.getInstance().readTree(json);

            var requestDTOv2 = requestDTOV2Pool.getInstance();
            requestDTOv2.fullJsonNode = jsonNode;

            // Uses has, not hasNonNull, so a JSON null becomes 0 through asInt rather than the -1
            // default; ts, ecnt and gid below behave the same way.
            if(jsonNode.has("type")) requestDTOv2.type = jsonNode.get("type").asInt();
            if(jsonNode.hasNonNull("sub")) requestDTOv2.subType = jsonNode.get("sub").asText();
            if(jsonNode.hasNonNull("from")) requestDTOv2.fromUser = jsonNode.get("from").asText();
            if(jsonNode.hasNonNull("uid")) requestDTOv2.uid = jsonNode.get("uid").asText();
            // When from is absent, null or empty, uid is used instead; {"from":"","uid":"u7"}
            // yields fromUser u7.
            if((requestDTOv2.fromUser == null || requestDTOv2.fromUser.isEmpty()) && requestDTOv2.uid != null ){
                requestDTOv2.fromUser = requestDTOv2.uid;
            }
            if(jsonNode.hasNonNull("to")) requestDTOv2.toUser = jsonNode.get("to").asText();
            if(jsonNode.hasNonNull("imei")) requestDTOv2.imei = jsonNode.get("imei").asText();
            if(jsonNode.hasNonNull("v")) requestDTOv2.version = jsonNode.get("v").asText();
            if(jsonNode.hasNonNull("cid")) requestDTOv2.callID = jsonNode.get("cid").asText();
            // msgId only fills callID here; the messageID field itself is never set by
            // deserialize.
            if((requestDTOv2.callID == null || requestDTOv2.callID.isEmpty()) && jsonNode.hasNonNull("msgId")) requestDTOv2.callID = jsonNode.get("msgId").asText();
            if(jsonNode.has("ts")) requestDTOv2.timestamp = jsonNode.get("ts").asLong();
            if(jsonNode.has("ecnt")) requestDTOv2.editCount = jsonNode.get("ecnt").asInt();
            if(jsonNode.has("gid")) requestDTOv2.groupID = jsonNode.get("gid").asLong();

            // Checked after the uid fallback, so a request is rejected only when TextUtils.isEmpty
            // still reports no sender.
            if(TextUtils.isEmpty(requestDTOv2.fromUser)) throw new KeyNotFoundException("fromUser is not found in request message!!");

            return requestDTOv2;
        }catch (JsonSyntaxException ee) {
            logger.error("Exception at parsing message:",ee);
            throw ee;
        } catch (JsonProcessingException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /**
     * Uses the JsonProperty names, so fromUser is written as from, and fullJsonNode is omitted.
     */
    public static String serialize(RequestDTOv2 requestDTOv2) throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(requestDTOv2);
    }
}
