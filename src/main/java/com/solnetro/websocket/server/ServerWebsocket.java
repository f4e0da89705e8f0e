/*
 * Binds a TLS server socket to a given address and port with an SSLContext built from the
 * SSLConfiguration, and hands out accepted TLS sockets. bind must run before accept, close,
 * getSocket or getLocalSocketAddress, which all use the socket that bind creates. The
 * client-certificate flags are copied from the configuration onto the socket's parameters.
 */
package com.solnetro.websocket.server;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ServerWebsocket {

    private SSLServerSocket sslServerSocket;
    private SSLConfiguration sslConfiguration;
    private final InetAddress bindAddress;
    private final int bindPort;

    public ServerWebsocket(final InetAddress bindAddress, final int bindPort,
                           final SSLConfiguration sslConfiguration) {
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        this.sslConfiguration = sslConfiguration;
        if (this.sslConfiguration == null) {
            this.sslConfiguration = SSLConfiguration.builder().build();
        }
    }

    public void bind() throws Exception {
        SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
        SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
        sslServerSocket = (SSLServerSocket) sslServerSocketFactory
                .createServerSocket(bindPort, 0, bindAddress);

        // setup client auth flags
        SSLParameters sslParameters = sslServerSocket.getSSLParameters();
        // needClientAuth takes precedence: when both flags are true only it is applied, so a
        // client without a certificate is rejected rather than merely asked for one.
        if (sslConfiguration.isNeedClientAuth()) {
            sslParameters.setNeedClientAuth(true);
        } else if (sslConfiguration.isWantClientAuth()) {
            sslParameters.setWantClientAuth(true);
        }
        // The parameters object is edited apart from the socket, so the changes only take effect
        // once it is written back here.
        sslServerSocket.setSSLParameters(sslParameters);
    }

    public SSLServerSocket getSocket() {
        return sslServerSocket;
    }

    public SSLSocket accept() throws IOException {
        // Blocks until a client connects; the handshake then starts on first I/O or on an explicit
        // startHandshake.
        return (SSLSocket) sslServerSocket.accept();
    }

    public void close() throws IOException {
        sslServerSocket.close();
    }

    public SocketAddress getLocalSocketAddress() {
        return sslServerSocket.getLocalSocketAddress();
    }
}
