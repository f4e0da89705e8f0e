/*
 * Lists message delivery states, some bound to numeric status codes 0 to 5.
 * identifyMessageStateByStatus turns a MessageInfoDTO's numeric status into the matching state.
 * States declared without a number keep value 0.
 */
package com.elvalio.common.dto;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum ImState {
    IM_RECEIVED,
    TRYING_SEND,
    IM_SEND(0),
    MSG_DELIVERED_TO_RECEIVER(1),
    IM_ACK_SEND,
    IM_OK_SEND,
    IM_ACK_RECEIVED(2),
    IM_READ_RECEIVED(4),
    IM_READ_OK_SEND,
    IM_READ_SEND,
    IM_READ_OK_RECEIVED(5),
    IM_FAILED(3);

    /**
     * Unnumbered states such as IM_RECEIVED also hold 0, the same as IM_SEND. Because IM_SEND is
     * tested first, status 0 always maps to IM_SEND.
     */
    private int value = 0;

    ImState(int value) {
        this.value = value;
    }

    /**
     * For status 2, the tests for 0, 1, 3, 4 and 5 fail and IM_ACK_RECEIVED is assigned. A status
     * matching none of them, such as 7, leaves state unchanged. A null argument throws, and the
     * error is logged and swallowed.
     */
    public static void identifyMessageStateByStatus(MessageInfoDTO messageInfoDTO) {
        try {
            if (messageInfoDTO.getMessageStatus() == IM_SEND.getValue()) {
                messageInfoDTO.state = ImState.IM_SEND;
            } else if (messageInfoDTO.getMessageStatus() == MSG_DELIVERED_TO_RECEIVER.getValue()) {
                messageInfoDTO.state = ImState.MSG_DELIVERED_TO_RECEIVER;
            } else if (messageInfoDTO.getMessageStatus() == IM_FAILED.getValue()) {
                messageInfoDTO.state = IM_FAILED;
            } else if (messageInfoDTO.getMessageStatus() == IM_READ_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_READ_RECEIVED;
            } else if (messageInfoDTO.getMessageStatus() == IM_READ_OK_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_READ_OK_RECEIVED;
            } else if (messageInfoDTO.getMessageStatus() == IM_ACK_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_ACK_RECEIVED;
            }
        } catch (Exception ee) {
            log.error("Exception at setting message state:", ee);
        }
    }

    public int getValue() {
        return value;
    }

    ImState() {
    }
}
