/*
 * Builds a Gson JsonObject message holding a numeric type, sender, recipient and target device
 * identifier.
 */
package com.elvalio.common.util;

import com.google.gson.JsonObject;

/**
 * This class is generate the required json type of message
 */
public class MessageGenerator {

    public static JsonObject getBasicMessageOfType(int type, String toUser, String fromUser , String toImei) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("from", fromUser);
        message.addProperty("to", toUser);
        // The recipient goes under both "to" and "recvr", so readers of either key get it.
        message.addProperty("recvr", toUser);
        message.addProperty("imei", toImei);
        return message;
    }
}
