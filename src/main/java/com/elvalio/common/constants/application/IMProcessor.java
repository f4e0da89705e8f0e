package com.elvalio.common.constants.application;

public class IMProcessor
{
    /**
     * it's not sure that message is sent or not
     */
    public static final int STATUS_IM_SEND = 0;//SEND_SUCCESS //Outgoing

    /**
     * message is sent and delivered successfully to the destination
     */
    public static final int STATUS_DELIVERED = STATUS_IM_SEND + 1; //SENDER_DELIVERED

    /**
     * message is sent successfully and destination user has received the message
     */
    public static final int STATUS_ACKNOWLEDGED = STATUS_DELIVERED + 1;//SEND_SUCCESS_ACKNOWLEDGE

    /**
     * message is not acknowledged
     */
    public static final int STATUS_FAILED = STATUS_ACKNOWLEDGED + 1;//STATUS_FAILED

    /**
     * message is read by the user
     */
    public static final int STATUS_SEEN = STATUS_FAILED + 1;//Seen Status

    /**
     * message is read by the user and the acknowledged is received by the server
     */
    public static final int STATUS_SEEN_ACKNOWLEDGED = STATUS_SEEN + 1;//Seen Status

    public static final int STATUS_DELETE_OK_RECEIVED = STATUS_SEEN_ACKNOWLEDGED + 1;


    public static final int STATUS_DELIVERED_FROM_E2E_OWN_DEVICE = STATUS_DELETE_OK_RECEIVED + 1; //SENDER_DELIVERED

    /**
     * Delete markers are negative, so they never collide with the 0 to 7 statuses above. They hold
     * the same numbers as MessageConstants.DELETE_FROM_*, and the two sets must be changed
     * together.
     */
    public static final int DELETE_FROM_EVERYONE = -1;
    public static final int DELETE_FROM_SRC = -2;
    public static final int DELETE_FROM_TER = -3;


}
