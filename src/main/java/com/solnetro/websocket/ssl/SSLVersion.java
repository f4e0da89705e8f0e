/*
 * Holds protocol names for SSLContext.getInstance, of which TLS is the default.
 */
package com.solnetro.websocket.ssl;

public class SSLVersion {
    public static final String TLS = "TLS";
    public static final String TLSv1 = "TLSv1";
    public static final String TLSv1_2 = "TLSv1.2";
}
