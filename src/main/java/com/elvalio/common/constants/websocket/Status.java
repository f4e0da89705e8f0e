/*
 * Integer constants for request-method IDs and SIP-style response status codes, plus three mutable
 * instance fields and two shared static lookup maps. The constants are plain compile-time ints, so
 * other code can compare against them or use them in switch cases. The status codes are grouped by
 * their hundreds digit, matching the SIP response classes, except for a short trailing block added
 * out of order. Both maps are created empty and are shared by every user of the class.
 */
package com.elvalio.common.constants.websocket;

import java.util.HashMap;

public class Status {

	/* Method IDs */
	public static final int METHOD_REGISTER = 0;
	/**
	 * Method IDs run contiguously from 0 up to 13 with no gaps, so a new method would naturally
	 * take 14.
	 */
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_BYE = 2;
	public static final int METHOD_ACK = 3;
	public static final int METHOD_INFO = 4;
	public static final int METHOD_OPTION = 5;
	public static final int METHOD_NOTIFY = 6;
	public static final int METHOD_UPDATE = 7;
	public static final int METHOD_CANCEL = 8;
	public static final int METHOD_REFER = 9;
	public static final int METHOD_PUBLISH = 10;
	public static final int METHOD_SUBSCRIBE = 11;
	public static final int METHOD_MESSAGE = 12;
	public static final int METHOD_MERGE = 13;

	/* Status-Code IDs */
	/* 1xx Status-Codes are provisional */
	public static final int STATUS_CODE_TRYING = 100;
	/**
	 * Codes 180 to 183 belong to the same provisional 1xx class as 100.
	 */
	public static final int STATUS_CODE_RINGING = 180;
	public static final int STATUS_CODE_CALL_FORWARD = 181;
	public static final int STATUS_CODE_QUEUED = 182;
	public static final int STATUS_CODE_SESSION_PROGRESS = 183;

	/* 2xx Status-Codes are final responses */
	public static final int STATUS_CODE_OK = 200;
	/**
	 * Redirection codes (3xx) start here and are followed by the 4xx client-failure codes,
	 * although they sit under the 2xx heading above.
	 */
	public static final int STATUS_CODE_MULTIPLE_CHOICES = 300;
	public static final int STATUS_CODE_MOVED_PERMANENTLY = 301;
	public static final int STATUS_CODE_MOVED_REMPORARILY = 302;
	public static final int STATUS_CODE_USE_PROXY = 305;
	public static final int STATUS_CODE_ALTERNATIVE_SERVICE = 380;
	/**
	 * Client-failure codes begin at 400; the 48x entries are the SIP-specific ones within that
	 * class.
	 */
	public static final int STATUS_CODE_BAD_REQUEST = 400;
	public static final int STATUS_CODE_UNAUTHORIZED = 401;
	public static final int STATUS_CODE_PAYMENT_REQUIRED = 402;
	public static final int STATUS_CODE_FORBIDDEN = 403;
	public static final int STATUS_CODE_NOTFOUND = 404;
	public static final int STATUS_CODE_METHOD_NOT_ALLOWED = 405;
	public static final int STATUS_CODE_NOT_ACCEPTABLE = 406;
	public static final int STATUS_CODE_PROXY_AUTHENTICATE_REQUIRED = 407;
	public static final int STATUS_CODE_TIMEOUT = 408;
	public static final int STATUS_CODE_GONE = 410;
	public static final int STATUS_CODE_ENTITY_LARGE = 413;
	public static final int STATUS_CODE_REQUEST_URI_LARGE = 414;
	public static final int STATUS_CODE_UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int STATUS_CODE_UNSUPPORTED_URI = 416;
	public static final int STATUS_CODE_TEMPORARY_UNAVAILABLE = 480;
	public static final int STATUS_CODE_TRANSACTION_DOES_NOT_EXISTS = 481;
	public static final int STATUS_CODE_ADDRESS_IMCOMPLETE = 484;
	public static final int STATUS_CODE_BUSY_HERE = 486;
	public static final int STATUS_CODE_REQUEST_TERMINATED = 487;
	public static final int STATUS_CODE_NOT_ACCEPTABLE_HERE = 488;
	public static final int STATUS_CODE_BAD_EVENT = 489;
	/**
	 * 603 is a 6xx global-failure code, the only one defined here.
	 */
	public static final int STATUS_CODE_DECLINED = 603;

	/**
	 * This block is out of numeric order; NOT_IMPLEMENTED lacks the STATUS_CODE_ prefix, so a
	 * search on that prefix will not find it.
	 */
	public static final int STATUS_CODE_ACCEPTED = 202;
	public static final int STATUS_CODE_CONDITIONAL_REQUEST_FAILED = 412;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int STATUS_CODE_BAD_GATEWAY = 502;
	public static final int STATUS_CODE_INTERNAL_SERVER_ERROR = 500;

	/**
	 * These three fields belong to each Status object rather than to the class, and all of them
	 * start at zero.
	 */
	public int m_statusLine = 0;
	public int m_statusLineLength = 0;
	public int m_statusName;

	/**
	 * Maps a cause code to a SIP status code; the final modifier fixes only the reference, so
	 * entries can still be added at runtime.
	 */
	public static final HashMap<Integer, Integer> CauseCodetoSIPMap = new HashMap<Integer, Integer>();
	/**
	 * Reverse lookup from SIP response code to cause code.
	 */
	public static final HashMap<Integer, Integer> SIPResponseCodetoCauseCodeMap = new HashMap<Integer, Integer>();
}
