/*
 * Turns an SSLConfiguration into an initialised SSLContext. Key managers come from the keystore
 * file only when useKeystoreFile is set. Trust managers come from TrustAllCertsManager when
 * trustAllCerts is set, otherwise from that same keystore if one was loaded, otherwise from the
 * platform default. The context is created for the configured protocol name and seeded with a new
 * SecureRandom.
 */
package com.solnetro.websocket.ssl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextFactory {

    public static SSLContext createSSLContext(SSLConfiguration sslConfiguration) throws Exception {
        KeyManager[] keyManagers = null;
        KeyStore keyStore = null;

        if (sslConfiguration.isUseKeystoreFile()) {
            keyStore = KeyStore.getInstance(sslConfiguration.getKeyStoreType());
            // try-with-resources closes the file stream after loading, whether load succeeds or
            // throws.
            try (InputStream keyStoreStream =
                         Files.newInputStream(Paths.get(sslConfiguration.getKeyStoreFilePath()))) {
                keyStore.load(keyStoreStream,
                        sslConfiguration.getKeyStoreFilePassword() == null ? null :
                                sslConfiguration.getKeyStoreFilePassword().toCharArray());
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(sslConfiguration.getKeyType());
            // The key password can differ from the store password, because it unlocks the private
            // key entries rather than the file.
            keyManagerFactory.init(keyStore, sslConfiguration.getKeyStoreKeyPassword() == null ? null :
                    sslConfiguration.getKeyStoreKeyPassword().toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        // Without a keystore and with verification on, null selects the platform's default trust managers
        TrustManager[] trustManagers = null;
        if (sslConfiguration.isTrustAllCerts()) {
            trustManagers = new TrustAllCertsManager[]{new TrustAllCertsManager()};
        } else if (keyStore != null) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(sslConfiguration.getKeyType());
            trustManagerFactory.init(keyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        }

        // An unknown protocol name raises NoSuchAlgorithmException here.
        SSLContext sslContext = SSLContext.getInstance(sslConfiguration.getSslVersion());
        sslContext.init(keyManagers, trustManagers, new SecureRandom());
        return sslContext;
    }
}
