/*
 * Keeps suffixes and markers for Redis key names; getKey, a static interface method called through
 * the interface name, builds per-user keys from them.
 */
package com.elvalio.common.constants.redis;

public interface RedisKeySuffix
{
    String USER_DTO = ":user:dto";
    String USER_DTO_BY_ID = ":user:dto:id";
    String PRESENCE_BASIC_SUFFIX = ":presence:basic";
    String PRESENCE_PUBLISHED_DEVICE_LIST_SUFFIX = ":presence:published_devices";
    String SUBSCRIPTION_BUDDY_SET_SUFFIX = ":subscribe:buddy_set"; //Hash
    String BUDDY_PRIVACY_SUFFIX = ":buddy_privacy_of:"; //Hash
    String SUBSCRIPTION_PENDING_BUDDY_SET_SUFFIX = ":subscribe:pending_buddy_set"; //Hash
    String PUSH_URLS_USERNAME_SUFFIX = ":pushurl:user";
    String GROUP_INFO_BY_ID_SUFFIX = ":group:id";
    String VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX = ":v_conference:id";
    String VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX = ":v_conference:group_id";
    String VIDEO_CONFERENCE_RUNNING_CONFERENCE_BY_USER = ":user:running_v_conference_set";
    String MESSAGE_INFO_BY_MSG_ID_SUFFIX = ":msgId";
    String MESSAGE_INFO_BY_MSG_ID_AND_TER_NUM_SUFFIX = ":msgId:ter"; //Hash
    String E2E_DEVICE_OTP_KEY_SUFFIX = ":otpkey";    //Set
    /**
     * In Redis Cluster the first braced part of a key is its hash tag, so keys holding this marker
     * first map to one slot.
     */
    String E2E_DEVICE_REDIS_KEY_IDENTIFIER = "{:e2eDevice:}";
    String E2E_SESSION_REDIS_KEY_IDENTIFIER = "{:e2eSession:}";
    String E2E_MESSAGE = ":e2eMessage:";
    String E2E_MESSAGE_NOTIFICATION_IDENTIFIER = "{:e2eMsgNotification:}";

    /**
     * Plain concatenation with no separator added: getKey("u1", PRESENCE_BASIC_SUFFIX) gives
     * "user:u1:presence:basic", so each suffix carries its own leading colon.
     */
    static String getKey(String username, String suffix)
    {
        return "user:" + username + suffix;
    }

}
