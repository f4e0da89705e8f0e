/*
 * Collects the messaging vocabulary: integer request-type codes, short string keys, subtype and
 * status strings, error texts and a few numeric limits. Apart from the BASIC_STATUS enum the class
 * has no behavior or state; every other member is a public static final primitive or string
 * literal. Such constants are copied into each class that reads them when that class is compiled,
 * so changing a value here only takes effect in users after they are recompiled as well. Several
 * values repeat across groups, so a number or string often means something only together with the
 * field it came from.
 */
package com.elvalio.common.constants.websocket;

public class MessageConstants
{
    /**
     * When keys are joined with this separator and split again, a key that itself contains ";"
     * comes back as extra parts.
     */
    public static final String KEYS_SEPARATOR = ";";

    /**
     * Presence codes run 0 to 4 without gaps, so a value outside that range matches none of them.
     */
    public static final int IM_STATUS_AVAILABLE = 0;
    public static final int IM_STATUS_AWAY = 1;
    public static final int IM_STATUS_BUSY = 2;
    public static final int IM_STATUS_INVISIBLE = 3;
    public static final int IM_STATUS_DO_NOT_DISTURB = 4;

    /**
     * Every REQUEST_TYPE_ int in this class is distinct, so one code names one constant; session
     * and contact actions take 0 to 7.
     */
    public static final int REQUEST_TYPE_LOGIN = 0;
    public static final int REQUEST_TYPE_PUBLISH = 1;
    public static final int REQUEST_TYPE_SUBSCRIBE = 2;
    public static final int REQUEST_TYPE_UNSUBSCRIBE = 3;
    public static final int REQUEST_TYPE_BLOCK = 4;
    public static final int REQUEST_TYPE_UNBLOCK = 5;
    public static final int REQUEST_TYPE_NOTIFY = 6;
    public static final int REQUEST_TYPE_LOGOUT = 7;

    /**
     * Group operations take 8 to 10 and channel operations 11 to 14, continuing the same
     * numbering.
     */
    public static final int REQUEST_TYPE_CREATE_GROUP = 8;
    public static final int REQUEST_TYPE_UPDATE_GROUP = 9;
    public static final int REQUEST_TYPE_GROUP_INFO = 10;

    public static final int REQUEST_TYPE_CREATE_CHANNEL = 11;
    public static final int REQUEST_TYPE_UPDATE_CHANNEL = 12;
    public static final int REQUEST_TYPE_CHANNEL_INFO = 13;
    public static final int REQUEST_TYPE_CHANNEL_LINK = 14;

    public static final int REQUEST_TYPE_PERMISSION_LIST = 15;

    public static final int REQUEST_TYPE_SEARCH_DIRECTORY = 16;
    public static final int REQUEST_TYPE_SEARCH_CHANNEL = 17;
    public static final int REQUEST_TYPE_GET_BLOCK_LIST = 18;
    public static final int REQUEST_TYPE_UPDATE_PRIVACY_SETTINGS = 19;
    public static final int REQUEST_TYPE_REPORT_CONTENT = 20;

    /**
     * Numbering jumps from 21 to 45 after this; codes 22 to 44 have no constant in this class.
     */
    public static final int REQUEST_TYPE_TIME_SYNC = 21;
    
    public static final int REQUEST_TYPE_UPDATE_PARTICIPANTS = 45;
    public static final int REQUEST_TYPE_ACK = 46;
    public static final int REQUEST_TYPE_CHANGE_PIN = 47;
    public static final int REQUEST_TYPE_USER_DELETED = 48;

    public static final int REQUEST_TYPE_UPDATE_TO_CLONE = 49;

    public static final int REQUEST_TYPE_GET_BUDDY_INFO = 50;

    /**
     * Message-related requests occupy the block 100 to 107.
     */
    public static final int REQUEST_TYPE_MESSAGE = 100;
    public static final int REQUEST_TYPE_TYPING = 101;
    public static final int REQUEST_TYPE_IM_STATUS = 102;
    public static final int REQUEST_TYPE_FETCH_HISTORY = 103;
    public static final int REQUEST_TYPE_DELETE_MESSAGE = 104;
    public static final int REQUEST_TYPE_FETCH_BROADCAST_HISTORY = 105;
    
    public static final int REQUEST_TYPE_SEND_PENDING_MESSAGES = 106;

    public static final int REQUEST_TYPE_UPDATE_PENDING_DELIVERY_SEEN_ACK = 107;

    /**
     * Conference group-call codes start at 200 and continue through 214 with the call-control
     * codes below.
     */
    public static final int REQUEST_TYPE_CONF_GROUP_CREATION = 200;
    public static final int REQUEST_TYPE_INCOMING_CONF_GROUP_CALL = 201;
    public static final int REQUEST_TYPE_FETCH_RUNNING_CONF_GROUP_CALL = 202;
    public static final int REQUEST_TYPE_JOIN_CONF_GROUP_CALL = 203;
    public static final int REQUEST_TYPE_LEAVE_CONF_GROUP_CALL = 204;
    public static final int REQUEST_TYPE_TERMINATE_CONF_GROUP_CALL = 205;
    public static final int REQUEST_TYPE_NOTIFICATION_FROM_CONF_GROUP_CALL = 206;
    public static final int REQUEST_TYPE_ADD_NEW_MEMBER_IN_CONF_GROUP_CALL = 207;

    public static final int REQUEST_TYPE_SWITCH_AUDIO_VIDEO = 208;
    public static final int REQUEST_TYPE_SWITCH_MICHROPHONE = 209;
    public static final int REQUEST_TYPE_MERGE_AUDIO_CALL = 210;
    public static final int REQUEST_TYPE_KEEP_ALIVE_CONF = 211;
    public static final int REQUEST_TYPE_AUDIO_CONF_STATUS = 212;
    public static final int REQUEST_TYPE_STOP_SIP_RTP = 213;
    public static final int REQUEST_TYPE_CHECK_CALL_STATUS = 214;

    /**
     * Subtype values 1 and 2 equal REQUEST_TYPE_PUBLISH and REQUEST_TYPE_SUBSCRIBE, so the number
     * alone does not show which set it belongs to.
     */
    public static final int REQUEST_SUBTYPE_LEAVE = 1;
    public static final int REQUEST_SUBTYPE_CLONE_JOIN = 2;

    /**
     * The single codes 250, 300 and 500 sit outside the numbered blocks above.
     */
    public static final int REQUEST_TYPE_WEBRTC_MESSAGE_FOR_VIDEO_CALL = 250;

    public static final int REQUEST_TYPE_GET_KEY = 300;

    public static final int REQUEST_TYPE_CHECK_SIP_CALL_LEG = 500;

    /**
     * String request types, separate from the int codes above; String.equals is case-sensitive, so
     * "IM" and "im" differ.
     */
    public static final String REQUESTY_TYPE_MESSAGE_IM = "IM";
    /**
     * Held as the string "1001", not an int, so it only equals another String with the same
     * characters.
     */
    public static final String REQUESTY_TYPE_MESSAGE_SUB_IM = "1001";

    /**
     * The E2E and Confide variants are separate literals: "IM_E2E" does not equal "IM", though
     * "IM_E2E".startsWith("IM") is true.
     */
    public static final String REQUESTY_TYPE_MESSAGE_IM_E2E = "IM_E2E";

    public static final String REQUESTY_TYPE_MESSAGE_CONFIDE_IM = "Confide_IM";
    public static final String REQUESTY_TYPE_MESSAGE_CONFIDE_IM_E2E = "Confide_IM_E2E";


    public static final String REQUESTY_TYPE_MESSAGE_SEEN = "seen";

    public static final String REQUESTY_TYPE_MESSAGE_DELIVERED = "delivered";

    /**
     * Every subtype string in this class differs from the others, so an exact equals match picks
     * one constant.
     */
    public static final String SUBTYPE_GROUP_UPDATE_NAME = "groupNameChange";
    public static final String SUBTYPE_GROUP_ADD_MEMBER = "groupAddMember";
    public static final String SUBTYPE_GROUP_REMOVE_MEMBER = "groupRemoveMember";
    public static final String SUBTYPE_GROUP_LEAVE_GROUP = "leaveGroup";
    public static final String SUBTYPE_GROUP_ADD_ADMIN = "groupAddAdmin";
    public static final String SUBTYPE_GROUP_REMOVE_ADMIN = "groupRemoveAdmin";
    public static final String SUBTYPE_GROUP_IMAGE_CHANGE = "groupImageChange";

    /**
     * "onlineStatus" is also the value of ONLINE_STATUS further down, so the two constants compare
     * equal.
     */
    public static final String SUBTYPE_UPDATE_PRIVACY_SETTINGS_PROFILE_PIC = "profilePic";
    public static final String SUBTYPE_UPDATE_PRIVACY_SETTINGS_ONLINE_STATUS_UPDATE = "onlineStatus";
    public static final String SUBTYPE_UPDATE_PRIVACY_SETTINGS_IM_SEEN_STATUS = "imSeen";

    /**
     * "deleteMessage" is a prefix of "deleteMessageForAll" and "deleteMessageThread", so only
     * equals, not startsWith, tells these apart.
     */
    public static final String SUBTYPE_IM_DELETE_FOR_ALL = "deleteMessageForAll";
    public static final String SUBTYPE_IM_DELETE_ONE_MESSAGE_LOCALLY = "deleteMessage";
    public static final String SUBTYPE_IM_DELETE_THREAD_LOCALLY = "deleteMessageThread";
    public static final String SUBTYPE_IM_CLEAR_ALL_THREADS_LOCALLY = "clearAllMessageThreads";

    public static final String ENABLED_STATUS = "ensts";
    public static final String RESTRICTED = "rstct";
    public static final String EVENT_TYPE = "evType";
    public static final String TYPE = "type";
    public static final String IMEI = "imei";
    public static final String FROM_TAG = "ftag";
    public static final String CALLID = "cid";
    public static final String EXPIRE_TIME = "ex";
    public static final String WEBRTC_MESSAGE_TYPE = "wbRtcMsgType";
    public static final String WEB_RTC_MESSAGE = "wbRtcMsg";
    public static final String STATUS = "sts";
    /**
     * Same name as the int IMProcessor.STATUS_FAILED (value 3), so code using both must qualify at
     * least one with its class.
     */
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_SUCCESS = "success";
    public static final String SUBTYPE = "sub";
    /**
     * Key "uid" is a different string from USERNAME ("username") further down; the two are not
     * interchangeable.
     */
    public static final String USER_NAME = "uid";
    public static final String WEBSOCKET_PACKET_ID = "pid";

    public static final String TO_USER = "to";
    public static final String VERSION = "v";
    public static final String NONCE = "nonce";
    public static final String PASSWORD = "pass";
    public static final String TIMESTAMP = "ts";
    public static final String SERVER_TIMESTAMP = "svts";
    public static final String TO_TIMESTAMP = "tots";
    public static final String FROM_TIMESTAMP = "fromts";
    public static final String CURRENT_TIMESTAMP = "currentts";
    public static final String FUTURE_TIMESTAMP = "fts";
    public static final String DELIVERY_TIMESTAMP = "dts";
    public static final String SEEN_TIMESTAMP = "sts";
    public static final String OLD_TIMESTAMP = "ots";
    public static final String EDIT_COUNT = "ecnt";
    public static final String BODY = "body";
    public static final String AVAILABILITY = "av";
    public static final String AVAILABILITY_STR = "avs";
    public static final String NOTE = "nt";
    public static final String LAST_REGISTRATION_TIME = "lstregtime";

    public static final String PUSHURL = "purl";
    public static final String LOCATION = "loc";
    public static final String DESCRIPTION = "desc";

    public static final String REQUEST_TYPE = "rType";
    /**
     * Online state as the text "open" or "closed", separate from the numeric IM_STATUS_ codes and
     * the "1"/"0" flags of BASIC_STATUS.
     */
    public static final String ONLINE_STATUS_CLOSED = "closed";
    public static final String ONLINE_STATUS_OPEN = "open";
    public static final String PROFILE_PICTURE = "pp";
    public static final String PICTURE_HASH = "phash";

    public static final String SENDER_HASH = "sndrHash";
    public static final String RECEIVER_HASH = "rcvrHash";
    /**
     * These are only key names; the class holds no key material.
     */
    public static final String PUBLIC_KEY = "pubK";
    public static final String PRIVATE_KEY = "privK";
    public static final String SEED = "s";
    public static final String NUMBER = "no";
    public static final String NAME = "name";
    public static final String FROM_USER = "from";
    public static final String FROM_CALLER_ID = "fromCid";
    /**
     * GROUPS ("groups") and GROUP_LIST ("gList") are different keys, as are GROUP_MEMBER ("mem")
     * and MEMBERS ("mems").
     */
    public static final String GROUPS = "groups";
    public static final String GROUP_ID = "gid";
    public static final String GROUP_TYPE = "gt";
    public static final String GROUP_NAME = "gn";
    public static final String GROUP_MEMBER = "mem";
    public static final String CHANGE_LIST = "clist";
    public static final String GROUP_ADMIN = "ad";
    public static final String GROUP_IMAGE = "gi";
    public static final String GROUP_CREATOR = "ctor";
    public static final String GROUP_CREATION_TIME = "ctime";
    public static final String GROUP_SHOW_PREV_HISTORY = "sph";
    public static final String E2E = "e2e";

    public static final String MEMBERS = "mems";
    public static final String USER = "user";
    public static final String USER_DETAILS = "uDet";

    public static final String NOTIFY_TYPE = "notifyType";

    public static final String LEFT_CONF = "lConf";
    public static final String DURATION = "dur";
    public static final String START_TIME = "sTime";
    public static final String SRC_IMEI = "sIMEI";
    public static final String DEST_IMEI = "dIMEI";

    public static final String RESEND_WHEN_ONLINE = "rsend";

    public static final String VIDEO = "video";
    public static final String MICHOROPHONE = "mic";
    public static final String BUDDY = "buddy";
    public static final String CALLER_IDS = "clrid";
    public static final String HOLD = "hold";
    public static final String MERGEWITH_CALL_ID = "mcid";
    public static final String MERGEWITH_FROM_TAG = "mftag";
    public static final String MERGEWITH_USER_NAME = "muid";
    public static final String CHANNEL_LIST = "chLst";
    public static final String ON_HOLD = "onHold";
    public static final String CALLS = "calls";
    public static final String SESSION_ID = "sessionID";

    /**
     * Leading and trailing spaces are part of the value, so an equals check against trimmed text
     * fails.
     */
    public static final String ERROR_INVALID_IMEI = " invalid imei ";
    public static final String ERROR_IMEI_NOT_ALLOWED = "imei not allowed";
    public static final String ERROR_INVALID_FROM_USER = "invalid from user ";
    public static final String ERROR_INVALID_GROUP_ID = "Invalid  group id ";
    public static final String ERROR_INVALID_PASSWORD = "invalid password";
    public static final String ERROR_INVALID_NONCE = "invalid nonce";
    /**
     * CALL_IDS is "cids" while CALLID is "cid" and CALLER_IDS is "clrid"; each is a separate key.
     */
    public static final String CALL_IDS = "cids";
    public static final String CALL_ID_TYPE = "cidType";

    public static final String NEW_PIN = "nuid"; //new username
    public static final String OLD_PIN = "oldpin";

    public static final String TEXT = "text";
    public static final String ORG_IM = "orgIM";
    /**
     * BURN_TIME ("ba") and MESSAGE_BURN_AFTER ("bAfter") further down are different keys.
     */
    public static final String BURN_TIME = "ba";
    public static final String GIF = "gif";

    public static final String GROUP_CALL_ID = "gcid";

    /**
     * E2E operation codes 51 to 67 fill the gap between REQUEST_TYPE_GET_BUDDY_INFO (50) and
     * REQUEST_TYPE_MESSAGE (100), so no E2E code equals a request-type code.
     */
    public static final int E2E_SIGNUP = 51;
    public static final int E2E_CREATE_SESSION = 52;
    public static final int E2E_MESSAGE = 53;
    public static final int E2E_CREATE_GROUP = 54;
    public static final int E2E_NOTIFY = 55;
    public static final int E2E_REQUEST_FOR_PENDING_MESSAGE_NOTIFICATION = 56;
    public static final int E2E_MESSAGE_ACK = 57;
    public static final int E2E_GROUP_MESSAGE = 58;
    public static final int E2E_GROUP_LIST = 59;
    public static final int E2E_SENDER_KEY_RE_DISTRIBUTION_REQUEST = 60;
    public static final int E2E_GROUP_MODIFICATION = 61;
    public static final int E2E_MESSAGE_UPDATE = 62;
    public static final int E2E_DELETE_DEVICE = 63;
    public static final int E2E_NEW_OTPK_REQUEST = 64;
    public static final int E2E_FETCH_GROUP_DETAILS = 65;
    public static final int E2E_FETCH_PENDING_MESSAGES = 66;
    public static final int UPDATE_E2E_PENDING_MESSAGES_STATUS = 67;


    /**
     * Group modification codes 1 to 6 overlap E2E_MESSAGE_SEEN and the low request types, so the
     * number alone cannot show which set it belongs to.
     */
    public static final int E2E_GROUP_ADD_MEMBER = 1;
    public static final int E2E_GROUP_REMOVE_MEMBER = 2;
    public static final int E2E_GROUP_LEAVE = 3;
    public static final int E2E_GROUP_CHANGE_NAME = 4;
    public static final int E2E_GROUP_MAKE_ADMIN = 5;
    public static final int E2E_GROUP_REMOVE_ADMIN = 6;

    public static final int E2E_MESSAGE_SEEN = 1;

    /**
     * ONE_TIME_PRE_KEY and ONE_TIME_PRE_KEYS differ only by a trailing "s", yet they are separate
     * keys.
     */
    public static final String IDENTITY_KEY = "idk";
    public static final String SIGNED_PRE_KEY = "spk";
    public static final String SIGNATURE = "sig";
    public static final String ONE_TIME_PRE_KEY = "otpk";
    public static final String ONE_TIME_PRE_KEYS = "otpkeys";
    public static final String OTPK_COUNT = "otpc";
    public static final String REGISTRATION_ID = "regid";
    public static final String DEVICE_DESC = "dDesc";
    public static final String DEVICE_LIST = "dList";
    /**
     * Source and destination forms are "srcDvID" and, further down, DEST_DEVICE_ID "dstDvID".
     */
    public static final String DEVICE_ID = "dvID";
    public static final String SRC_DEVICE_ID = "srcDvID";
    public static final String DEVICE_IDS = "dvIDs";

    public static final String RECEIVER = "recvr";
    public static final String ACTUAL_RECEIVER = "recRsp";
    public static final String REASON = "rsn";
    /**
     * "ssnid" is a different key from SESSION_ID ("sessionID") above.
     */
    public static final String E2E_SESSION_ID = "ssnid";
    public static final String SESSION_LIST = "ssnlst";
    public static final String SESSION_COUNT = "ssnCnt";
    public static final String ACTIVE_SESSION_LIST = "acssnlst";
    public static final String GROUP_LIST = "gList";
    public static final String GROUP_VERSION = "gv";

    public static final String MESSAGE = "msg";
    public static final String MESSAGE_DATA = "msgData";
    public static final String MESSAGE_ID = "msgId";
    public static final String BROADCAST_ID = "bcastID";
    public static final String BROADCAST = "bcast";
    public static final String MESSAGE_NUMBER = "msgNo";
    /**
     * Upper-case "FILE", unlike the camel case of its neighbours; equals will not match "file".
     */
    public static final String MESSAGE_FILE_NAME = "FILE";
    public static final String MESSAGE_BURN_AFTER = "bAfter";
    public static final String MESSAGE_ADDITIONAL_INFO = "aInfo";
    public static final String MESSAGE_DELIVERY_TIME = "mdTime";
    public static final String MESSAGE_SEEN_TIME = "msTime";

    /**
     * Key "time", not the "ts" of TIMESTAMP; they name different fields.
     */
    public static final String TIME_STAMP = "time";
    public static final String REQUEST_ID = "RequestID";


    /**
     * These codes are the strings "1" to "4", unlike the sentence texts that follow, so they equal
     * only other Strings, never the ints 1 to 4.
     */
    public static final String ERROR_INVALID_TO_USER = "1";
    public static final String ERROR_SOURCE_DEVICE_NOT_VALID = "2";
    public static final String ERROR_RECEIVER_DEVICE_NOT_VALID = "3";
    public static final String ERROR_INVALID_SESSION = "4";
    public static final String ERROR_INVALID_MESSAGE_ID = "Invalid Message ID";
    public static final String ERROR_EMPTY_MEMBER_LIST = "Empty Member List";
    public static final String ERROR_INVALID_GROUP_MEMBER = "Invalid Group Member";
    public static final String ERROR_INVALID_GROUP_ADMIN = "Invalid Group Admin";
    public static final String ERROR_EMPTY_MESSAGE = "Empty Message";
    public static final String ERROR_NOT_ENOUGH_INFO = "Not Enough Informations";
    public static final String ERROR_INVALID_GROUP_NAME = "Invalid Group Name";
    public static final String ERROR_INVALID_GROUP_IMAGE = "Invalid Group Image";
    public static final String ERROR_USER_NOT_VALID = "Invalid User";
    public static final String ERROR_INVALID_DEVICE = "Invalid Device";

    public static final String SUBTYPE_REPORT_USER = "reportUser";
    public static final String SUBTYPE_REPORT_CONTENT = "reportContent";

    public static final int MAX_PUSH_LEN_SIZE = 3072;
    public static final int OBJECT_POOL_SIZE = 1000;

    public static final int TEN_THOUSAND = 10000;


    /**
     * Lower-case names; because equals is case-sensitive, "interUserCom" would not match
     * INTER_USER_COM.
     */
    public static final String INTER_USER_COM = "interusercom";

    public static final String SEND_TO_CLONE = "sendtoclone";
    public static final String REPORT_CONTENT = "reportcontent";
    public static final String SUBSCRIBE = "subscribe";

    /**
     * Privacy scope codes 0 and 1 also equal IM_STATUS_AVAILABLE and IM_STATUS_AWAY.
     */
    public static final int ONLY_ME = 0;
    public static final int SPECIFIC_USERS = 1;


    public static final String DELETE_USER = "deleteuser";

    public static final String EVENT_ACK = "eventack";
    public static final String EMPTY = "";
    public static final String INVALID_SUB_TYPE = "Invalid sub type";
    /**
     * Same name as ErrorCodesDetails.MESSAGE_NOT_FOUND but different text, so the text a caller
     * gets depends on which class it references.
     */
    public static final String MESSAGE_NOT_FOUND = "Message Not Found";
    public static final String DEVICE_NOT_FOUND = "Device Not Found";
    public static final String MESSAGE_ALREADY_UPDATED = "Message Already Updated";

    /**
     * Text form; ERROR_INVALID_SESSION above is the code "4".
     */
    public static final String E2E_INVALID_SESSION = "Invalid Session";
    public static final String DEST_DEVICE_ID = "dstDvID";
    public static final String UNDERSCORE = "_";

    /**
     * Same values, -1 to -3, as the DELETE_ constants in IMProcessor, so values from either class
     * compare equal, and they stay clear of its status codes 0 to 7.
     */
    public static final int DELETE_FROM_EVERYONE = -1;
    public static final int DELETE_FROM_SRC = -2;


    public static final int DELETE_FROM_TER = -3;
    public static final String RH_TOPIC_NAME = "rhTopicName";

    /**
     * Each online state carries a one-character flag; name() would give the constant name such as
     * "BASIC_STATUS_ONLINE", so STATUS() is what returns the flag.
     */
    public enum BASIC_STATUS
    {
        BASIC_STATUS_ONLINE("1"),
        BASIC_STATUS_OFFLINE("0");

        /**
         * Set once in the constructor and never reassigned.
         */
        final String status;

        BASIC_STATUS(String status)
        {
            this.status = status;
        }

        /**
         * Returns the stored flag: BASIC_STATUS_ONLINE gives "1" and BASIC_STATUS_OFFLINE gives
         * "0"; compare the result with equals, not ==.
         */
        public String STATUS()
        {
            return status;
        }
    }

    public static final String ACCOUNT_ID = "accountID";
    public static final String USERNAME = "username";
    /**
     * USER_PASSWORD ("password") and PASSWORD ("pass") are different keys.
     */
    public static final String USER_PASSWORD = "password";
    public static final String ONLINE_STATUS_BASIC = "onlineStatusBasic";
    public static final String ONLINE_STATUS = "onlineStatus";
    public static final String USER_NOTE = "note";
    public static final String LAST_ONLINE_TIME = "lastOnlineTime";
    public static final String LAST_SYNC_TIME_WITH_DB = "lastSyncTimeWithDB";
    public static final String USER_GROUP_LIST = "groupList";
    public static final String USER_LAST_E2E_DEVICE_LOGIN_TIME = "lastE2EDeviceLoginTime";

    public static final String LOGIN = "login";
    public static final String PRESENCE = "presence";
    public static final String GET_BUDDY = "getbuddy";
    public static final String DEVICE_E2E_SIGNUP = "e2eSignup";
    public static final String START_E2E_SESSION = "strte2essn";
    public static final String E2E_SEND_MESSAGE = "e2eSend";

    public static final String TIME_SYNC_DESC = "Time Sync Response";

    public static final String IM_SEND_MESSAGE = "imSend";

    /**
     * Same numbers as the HTTP status codes 200 OK and 400 Bad Request.
     */
    public static final int STATUS_OK = 200;
    public static final int BAD_REQUEST = 400;

}
