/*
 * Reads JSON response text into a pooled object in which receiver is the only required field. A
 * caller takes an instance with getInstance, fills it with init and hands it back through
 * returnInstance, which clears the fields before pooling. init keeps the whole Gson object in
 * jsonData and copies selected keys into fields, taking receiver from recvr or else to, and callID
 * from cid or else msgId.
 */
package com.elvalio.common.model;

import com.google.gson.JsonObject;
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
public class ResponseDTO {
    public final static ObjectPool<ResponseDTO> responseDTOPool = new ObjectPool<>(ResponseDTO.class, MessageConstants.OBJECT_POOL_SIZE);
    static Logger logger = LoggerFactory.getLogger("ResponseDTO");

    public String uid;
    public String fromUser;
    public String receiver;
    public String toUser;
    public String callID;
    public String imei;

    /**
     * -1 marks rType and status as unset; reset restores that value.
     */
    public int rType = -1;
    public int status = -1;
    public JsonObject jsonData = null;



    public static ResponseDTO getInstance(){
        return responseDTOPool.getInstance();
    }

    /**
     * Null is ignored; otherwise the fields are cleared first, because a later init only
     * overwrites keys present in its input.
     */
    public static void returnInstance(ResponseDTO responseDTO){
        if(responseDTO != null) {
            responseDTO.reset();
            responseDTOPool.returnInstance(responseDTO);
        }
    }

    public static int getCurrentPoolSize(){
        return responseDTOPool.getCurrentPoolSize();
    }

    private void reset() {
        uid = null;
        fromUser = null;
        receiver = null;
        toUser = null;
        callID = null;
        imei = null;

        rType = -1;
        status = -1;
        jsonData = null;
    }

    /**
     * Keyed on receiver, not fromUser.
     */
    public UserIdentifier getUserIdentifier(){
        return new UserIdentifier(receiver, imei);
    }

    /**
     * Expects a reset instance, since absent or JSON-null keys leave the field as it was.
     */
    public void init(String data) throws KeyNotFoundException, JsonSyntaxException {
        try {
            jsonData = SerializerAndDeserializer.GsonInstance.fromJson(data, JsonObject.class);
            // Gson can return null rather than throw, for example on empty input; treating that as
            // a syntax error means jsonData is never null after a successful init.
            if (jsonData == null){
                throw new JsonSyntaxException("jsonData is null after parsing data");
            }


            if (jsonData.has("rType") && !jsonData.get("rType").isJsonNull()) {
                rType = jsonData.get("rType").getAsInt();
            }

            if (jsonData.has("sts") && !jsonData.get("sts").isJsonNull()) {
                status = jsonData.get("sts").getAsInt();
            }

            if (jsonData.has("from") && !jsonData.get("from").isJsonNull()) {
                fromUser = jsonData.get("from").getAsString();
            }
            if (jsonData.has("uid") && !jsonData.get("uid").isJsonNull()) {
                uid = jsonData.get("uid").getAsString();
            }
            // from that is absent, null or empty takes uid, matching the request parser.
            if((fromUser == null || fromUser.isEmpty()) && uid != null){
                fromUser = uid;
            }
            if (jsonData.has("to") && !jsonData.get("to").isJsonNull()) {
                toUser = jsonData.get("to").getAsString();
            }
            if (jsonData.has("recvr") && !jsonData.get("recvr").isJsonNull()) {
                receiver = jsonData.get("recvr").getAsString();
            }
            // recvr wins over to: {"to":"b"} alone gives receiver b, while {"recvr":"a","to":"b"}
            // gives a.
            if (TextUtils.isEmpty(receiver) && !TextUtils.isEmpty(toUser)) {
                receiver = toUser;
            }
            if (jsonData.has("imei") && !jsonData.get("imei").isJsonNull()) {
                imei = jsonData.get("imei").getAsString();
            }
            if (jsonData.has("cid") && !jsonData.get("cid").isJsonNull()){
                callID = jsonData.get("cid").getAsString();
            }
            if((callID == null || callID.length() == 0) && jsonData.has("msgId") && !jsonData.get("msgId").isJsonNull()){
                callID = jsonData.get("msgId").getAsString();
            }

            // A response without from or uid is still accepted.
            if(TextUtils.isEmpty(receiver)) throw new KeyNotFoundException("receiver/touser is not found in response message!!");
        }catch (JsonSyntaxException ee) {
            logger.error("Exception at parsing message:",ee);
            throw ee;
        }
    }



}
