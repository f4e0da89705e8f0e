/*
 * Holds the keystore type name that the configuration uses by default.
 */
package com.solnetro.websocket.ssl;

public class KeyStoreType {
    public static final String JKS = "JKS";
}
