/*
 * Runs TLS server and client sockets over loopback, using self-signed key stores made at run time,
 * and checks wanted and required client authentication, trust-all and default trust, the read
 * timeout and the local bind address. Key stores are written to a temporary folder shared by the
 * class. Each socket test binds to a port the system picks, accepts on another thread through
 * acceptOne, and then connects.
 */
package com.solnetro.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solnetro.websocket.client.ClientWebsocket;
import com.solnetro.websocket.server.ServerWebsocket;
import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.test.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.io.TempDir;

class SslSocketsTest {

    @TempDir
    static Path folder;

    /** A key store with one self-signed key pair, made with the JDK's keytool. */
    static String keyStore(String name) throws Exception {
        // keytool comes from the running JDK, and both passwords match the ones withKeyStore
        // passes. A nonzero exit code fails the test straight away.
        String path = folder.resolve(name + ".jks").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
                "-validity", "30", "-keystore", path, "-storetype", "JKS", "-storepass", "testpass", "-keypass", "testpass")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return path;
    }

    static SSLConfiguration.Builder withKeyStore(String path) {
        return SSLConfiguration.builder().useKeystoreFile(true).keyStoreFilePath(path)
                .keyStoreFilePassword("testpass").keyStoreKeyPassword("testpass");
    }

    static CompletableFuture<SSLSocket> acceptOne(ServerWebsocket server) {
        // Accepting and handshaking block, so they run in the common pool while the test thread
        // connects. An IOException is wrapped, so it surfaces from the future's get.
        return CompletableFuture.supplyAsync(() -> {
            try {
                SSLSocket socket = server.accept();
                socket.startHandshake();
                return socket;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @org.junit.jupiter.api.Test
    void theTestProgramsServerAndClientShakeHands() throws Exception {
        // The server and the client get the same configuration, including the key store.
        SSLConfiguration configuration = withKeyStore(keyStore("program")).trustAllCerts(false).needClientAuth(true).build();
        Test.startServer(configuration);
        Test.startClient(configuration);
    }

    @org.junit.jupiter.api.Test
    void handshakeWithWantedClientAuthTrustAllTimeoutAndBindAddress() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerWebsocket server = new ServerWebsocket(loopback, 0,
                withKeyStore(keyStore("server")).trustAllCerts(false).wantClientAuth(true).build());
        server.bind();
        // Port 0 lets the system choose a free port, which is read back after bind.
        int port = ((InetSocketAddress) server.getLocalSocketAddress()).getPort();
        CompletableFuture<SSLSocket> accepted = acceptOne(server);

        ClientWebsocket client = new ClientWebsocket(loopback, port, SSLConfiguration.builder().trustAllCerts(true).build());
        client.setBindAddress(loopback);
        client.connect(5000);
        // The timeout given to connect also stays on the socket as its read timeout.
        assertEquals(5000, client.getSocket().getSoTimeout());
        assertEquals(loopback, client.getSocket().getLocalAddress());
        // The name comes from keytool's -dname, which shows that the handshake completed against
        // the server's key.
        assertEquals("CN=server", ((SSLSocket) client.getSocket()).getSession().getPeerPrincipal().getName());
        accepted.get(10, TimeUnit.SECONDS).close();
        client.getSocket().close();
        server.close();
    }

    @org.junit.jupiter.api.Test
    void untrustedClientCertificateFailsTheHandshake() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String serverStore = keyStore("trusted");
        ServerWebsocket server = new ServerWebsocket(loopback, 0,
                withKeyStore(serverStore).trustAllCerts(false).needClientAuth(true).build());
        server.bind();
        int port = ((InetSocketAddress) server.getLocalSocketAddress()).getPort();
        CompletableFuture<SSLSocket> accepted = acceptOne(server);

        ClientWebsocket client = new ClientWebsocket(loopback, port,
                withKeyStore(keyStore("stranger")).trustAllCerts(true).build());
        // The read is inside the same lambda, so the test passes whether the rejection appears
        // during connect or on the first read.
        assertThrows(IOException.class, () -> {
            client.connect(5000);
            client.getSocket().getInputStream().read();
        });
        // The server side fails too, through the exception wrapped in the future.
        assertThrows(Exception.class, () -> accepted.get(10, TimeUnit.SECONDS));
        server.close();

        // Without a configuration the client checks the server's certificate against the platform's trust store
        ServerWebsocket selfSigned = new ServerWebsocket(loopback, 0, withKeyStore(serverStore).build());
        selfSigned.bind();
        // The future is ignored, because the accept only has to keep the server answering the
        // handshake.
        acceptOne(selfSigned);
        ClientWebsocket defaultClient = new ClientWebsocket(loopback,
                ((InetSocketAddress) selfSigned.getLocalSocketAddress()).getPort(), null);
        assertThrows(SSLHandshakeException.class, () -> defaultClient.connect(5000));
        selfSigned.close();
    }
}
