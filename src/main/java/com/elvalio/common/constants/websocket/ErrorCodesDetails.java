/*
 * Holds human-readable error texts as static string constants; MessageConstants has a
 * MESSAGE_NOT_FOUND with the same name but different text.
 */
package com.elvalio.common.constants.websocket;

public class ErrorCodesDetails
{
    public static final String USER_UNAVAILABLE = "Could Not find status in cache";
    public static final String NO_USER_FOUND = "No group ID and to user found";
    public static final String MESSAGE_NOT_FOUND = "Message body not found";
    public static final String NO_MESSAGE_INFO_FOUND = "No message Info found";
    public static final String NO_SUB_TYPE = "no subType in message";
    public static final String EMPTY_FROMUSER_OR_UID = "empty from user / uid in message";
}
