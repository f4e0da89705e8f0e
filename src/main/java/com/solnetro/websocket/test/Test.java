/*
 * Runs a loopback check in which a server and a client on localhost share one configuration. That
 * configuration loads keystore.jks, trusts its certificates and requires client authentication.
 * The server is bound before the client connects, and its accept and handshake run on a separate
 * thread so that the client's handshake on the main thread has a peer. Success prints a message,
 * any failure prints a stack trace, and the process exits either way.
 */
package com.solnetro.websocket.test;

import com.solnetro.websocket.client.ClientWebsocket;
import com.solnetro.websocket.server.ServerWebsocket;
import com.solnetro.websocket.ssl.KeyStoreType;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

public class Test {

    private static final String address = "localhost";
    private static final int port = 7894;
    private static final String fileName = "keystore.jks";
    private static final String filePass = "testpass";
    private static final String keyPass = "testpass";

    public static void main(String[] args) {
        try {
            SSLConfiguration sslConfiguration = SSLConfiguration.builder().useKeystoreFile(true)
                    .keyStoreType(KeyStoreType.JKS).keyStoreFilePath(fileName)
                    .keyStoreFilePassword(filePass).keyStoreKeyPassword(keyPass)
                    .trustAllCerts(false).needClientAuth(true).build();
            startServer(sslConfiguration);
            startClient(sslConfiguration);
            System.out.println("Connection successful...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exits explicitly so that the accept thread cannot keep the JVM running when no client
        // ever arrives.
        System.exit(0);
    }

    public static void startServer(SSLConfiguration sslConfiguration) throws Exception {
        ServerWebsocket serverWebsocket = new ServerWebsocket(
                InetAddress.getByName(address), port, sslConfiguration
        );
        serverWebsocket.bind();

        // Runs on its own thread because accept blocks until the client below connects.
        new Thread(() -> {
            try {
                SSLSocket sslSocket = serverWebsocket.accept();
                sslSocket.startHandshake();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static void startClient(SSLConfiguration sslConfiguration) throws Exception {
        ClientWebsocket clientWebsocket = new ClientWebsocket(
                InetAddress.getByName(address), port, sslConfiguration
        );
        // Returns once the client handshake finishes; with needClientAuth set, the client offers
        // the key from the same keystore.
        clientWebsocket.connect();
    }


}
