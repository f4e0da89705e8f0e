/*
 * Opens a TLS client socket to a fixed remote address and port, building a new SSLContext from the
 * SSLConfiguration on every connect. Callers may set a local bind address and port before
 * connecting, then call connect, which creates the socket and runs the handshake; getSocket
 * exposes the result. A null configuration is replaced by the builder defaults.
 */
package com.solnetro.websocket.client;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientWebsocket {

    private SSLSocket sslClientSocket;
    private SSLConfiguration sslConfiguration;
    private final InetAddress remoteAddress;
    private final int remotePort;
    private InetAddress bindAddress;
    private int bindPort;

    public ClientWebsocket(final InetAddress remoteAddress,
                           final int remotePort, final SSLConfiguration sslConfiguration) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.sslConfiguration = sslConfiguration;
        if (this.sslConfiguration == null) {
            this.sslConfiguration = SSLConfiguration.builder().build();
        }

        // Do not set by default
        this.bindAddress = null;
        // Port 0 lets the system pick an ephemeral local port; bindPort only takes effect when
        // bindAddress is non-null, because createSocket ignores it otherwise.
        this.bindPort = 0;
    }

    public InetAddress getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(InetAddress bindAddress) {
        this.bindAddress = bindAddress;
    }

    public int getBindPort() {
        return bindPort;
    }

    public void setBindPort(int bindPort) {
        this.bindPort = bindPort;
    }

    /**
     * Returns null until connect has run; each connect replaces the stored socket with a new one.
     */
    public Socket getSocket() {
        return sslClientSocket;
    }

    public void connect() throws Exception {
        createSocket();
        sslClientSocket.startHandshake();
    }

    public void connect(int timeout) throws Exception {
        createSocket();
        // The read timeout is set before the handshake so that a stalled handshake fails after
        // timeout milliseconds instead of blocking; zero means wait without limit.
        sslClientSocket.setSoTimeout(timeout);
        sslClientSocket.startHandshake();
    }

    private void createSocket() throws Exception {
        SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // With no bind address the platform chooses the local interface and port.
        if (bindAddress == null) {
            sslClientSocket = (SSLSocket) sslSocketFactory.createSocket(
                    remoteAddress, remotePort);
        } else {
            sslClientSocket = (SSLSocket) sslSocketFactory.createSocket(
                    remoteAddress, remotePort, bindAddress, bindPort);
        }
    }
}
