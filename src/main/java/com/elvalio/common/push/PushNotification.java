/*
 * Turns a MessageInfoDTO into a PushMessageDTO: getPushMessageDTO packs message, group and timing
 * details into one delimited extra-info string, picks a time to live from the message type, and
 * derives an absolute expiry in epoch seconds. The class also holds type codes, lifetimes and
 * device and platform constants for push handling.
 */
package com.elvalio.common.push;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.PushMessageDTO;
import com.elvalio.common.repository.GroupRepository;
import com.elvalio.common.util.TextUtils;

public class PushNotification {

    /**
     * Type codes compared against MessageInfoDTO.type; only 0 (call) and 5 (video conference) get
     * the short call lifetime below.
     */
    public static final byte PUSH_TYPE_CALL = 0;
    public static final byte PUSH_TYPE_MESSAGE = 1;
    public static final byte PUSH_TYPE_NOTIFICATION = 3;
    public static final byte PUSH_TYPE_NOTIFICATION_NO_PROCESSING_AT_APP = 4;
    public static final byte PUSH_TYPE_VIDEO_CONF = 5;
    public static final byte PUSH_TYPE_GROUP_EVENT_CHANGE = 6;
    public static final byte PUSH_TYPE_MISSED_CALL_NOTIFICATION = 7;
    public static final byte PUSH_TYPE_EXIT_DIALER = 100;
    public static final byte PUSH_TYPE_SMS = 110;

    /**
     * Lifetimes are in seconds because they are added to the current epoch second; 28 days is
     * 2,419,200 seconds.
     */
    public static final int MESSAGE_TIME_TO_LIVE = 28 * 24 * 60 * 60; // 4 weeks
    public static final int MISSED_CALL_NOTIFICATION_TIME_TO_LIVE = 24 * 60 * 60; // 1 day
    public static final int CALL_TIME_TO_LIVE = 15; // 15 seconds
    public static final int PUSH_RETRANSMISSION_TIME = 30; // 30 seconds

    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;
    public static final int DEVICE_TYPE_ANDROID_HUAWEI = 3;

    public static final String WINDOWS = "Windows";
    public static final String IOS = "IOS";
    public static final String ANDROID = "Android";
    public static final String BLACKBERRY = "Black Berry";

    public static PushMessageDTO getPushMessageDTO(MessageInfoDTO messageInfoDTO, GroupRepository groupRepository) throws JsonProcessingException {

        // Starts with the message ID, else the terminal table key up to its first semicolon
        // ("abc;def" gives "abc"), else empty; every later field is appended as a "{{}}key=value"
        // segment.
        StringBuilder extraInfoWithCallID;
        if (!TextUtils.isEmpty(messageInfoDTO.getMessageID())) {
            extraInfoWithCallID = new StringBuilder(messageInfoDTO.getMessageID());
        } else if (!TextUtils.isEmpty(messageInfoDTO.getTerTableKey())) {
            extraInfoWithCallID = new StringBuilder(messageInfoDTO.getTerTableKey().split(";")[0]);
        } else {
            extraInfoWithCallID = new StringBuilder();
        }

        String title = "";
        long timeToLive = MESSAGE_TIME_TO_LIVE;


        String groupID = messageInfoDTO.getGroupID();
        // Group fields are added only for non-end-to-end messages whose group the repository
        // finds; a null repository or unknown group skips them and leaves the title empty.
        if (!TextUtils.isEmpty(groupID) && !messageInfoDTO.e2e) {
            if (groupRepository != null) {
                GroupDTO groupDTO = groupRepository.getGroupInfo(groupID);
                if (groupDTO != null) {
                    extraInfoWithCallID.append("{{}}grpID=").append(groupID);

                    extraInfoWithCallID.append("{{}}im.e2e=0");

                    extraInfoWithCallID.append("{{}}grpName=").append(groupDTO.getGroupName());

                    title = title + "@" + groupDTO.getGroupName();
                }
            }
        }

        if (messageInfoDTO.video == 1) {
            extraInfoWithCallID.append("{{}}video=1");
        }

        // The future send time is added only when it differs from the received time.
        if (messageInfoDTO.getMessageReceivedTime() != messageInfoDTO.getMessageFutureTimeStamp()) {
            extraInfoWithCallID.append("{{}}sendFutureTime=").append(messageInfoDTO.getMessageFutureTimeStamp());
        }
        if (messageInfoDTO.getSessionID() != null) {
            extraInfoWithCallID.append("{{}}sessionID=").append(messageInfoDTO.getSessionID());
        }
        // The title segment is always appended last, even when empty; message "m1" in group "g"
        // named "Team" gives "m1{{}}grpID=g{{}}im.e2e=0{{}}grpName=Team{{}}title=@Team".
        extraInfoWithCallID.append("{{}}title=").append(title);

        if (messageInfoDTO.type == PUSH_TYPE_CALL || messageInfoDTO.type == PUSH_TYPE_VIDEO_CONF) {
            timeToLive = CALL_TIME_TO_LIVE;
        }
        // Expiry in epoch seconds: a call built at 1,000,000 ms gets 1,000 + 15 = 1,015.
        long expirationTime = (System.currentTimeMillis() / 1000) + timeToLive;

        PushMessageDTO.PushMessageDTOBuilder pushMessageDTOBuilder = PushMessageDTO.PushMessageDTOBuilder.getBuilder();

        pushMessageDTOBuilder.withType(messageInfoDTO.getType())
                .withSrcUser(messageInfoDTO.getFromUser())
                .withToUser(messageInfoDTO.getToUser())
                .withImei(messageInfoDTO.getTerIMEI())
                .withMessage(messageInfoDTO.getMessageContent())
                .withExtraInfoWithCallID(extraInfoWithCallID.toString())
                .withExpirationTime(expirationTime)
                .withTimeToLive((int) timeToLive);


        return pushMessageDTOBuilder.build();

    }
}
