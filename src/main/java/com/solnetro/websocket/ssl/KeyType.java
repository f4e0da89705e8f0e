/*
 * Holds the key algorithm name that the configuration uses by default.
 */
package com.solnetro.websocket.ssl;

public class KeyType {
    public static final String SunX509 = "SunX509";
}
