/*
 * Declares an empty push sender class with no fields or methods.
 */
package com.elvalio.common.push;

public class PushNotificationSenderThread {
}
