/*
 * Carries the TLS settings that SSLContextFactory reads and that the client and server wrappers
 * fall back to when given null. Instances come only from the builder, whose methods write straight
 * into one object that starts with the defaults set in the private constructor; the setters allow
 * later changes. build returns that same object rather than a copy, so builder calls made after
 * build still alter it.
 */
package com.solnetro.websocket.ssl;

public class SSLConfiguration {

    private String keyStoreType;
    /**
     * Read only when useKeystoreFile is true, and then it must be set, since it is passed to
     * Paths.get.
     */
    private String keyStoreFilePath;
    /**
     * A null value is passed on to KeyStore.load as a null password.
     */
    private String keyStoreFilePassword;
    private String keyStoreKeyPassword;
    /**
     * SSLContextFactory uses this one name for both the KeyManagerFactory and the
     * TrustManagerFactory, so it must be valid for both.
     */
    private String keyType;
    private String sslVersion;
    /**
     * When true, SSLContextFactory uses TrustAllCertsManager in place of any keystore-based trust
     * managers.
     */
    private boolean trustAllCerts;
    /**
     * Gates all keystore loading; when false, the path and passwords are ignored and the context
     * gets no key managers of its own.
     */
    private boolean useKeystoreFile;
    /**
     * Only the server reads these two flags, and needClientAuth wins when both are true.
     */
    private boolean wantClientAuth;
    private boolean needClientAuth;


    /**
     * Defaults: JKS keystore type, SunX509 managers, the TLS protocol, no keystore file, platform
     * trust and no client authentication.
     */
    private SSLConfiguration() {
        this.keyStoreType = KeyStoreType.JKS;
        this.keyStoreFilePath = null;
        this.keyStoreFilePassword = null;
        this.keyStoreKeyPassword = null;
        this.keyType = KeyType.SunX509;
        this.sslVersion = SSLVersion.TLS;
        this.trustAllCerts = false;
        this.useKeystoreFile = false;
        this.wantClientAuth = false;
        this.needClientAuth = false;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public void setKeyStoreFilePath(String keyStoreFilePath) {
        this.keyStoreFilePath = keyStoreFilePath;
    }

    public String getKeyStoreFilePassword() {
        return keyStoreFilePassword;
    }

    public void setKeyStoreFilePassword(String keyStoreFilePassword) {
        this.keyStoreFilePassword = keyStoreFilePassword;
    }

    public String getKeyStoreKeyPassword() {
        return keyStoreKeyPassword;
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getSslVersion() {
        return sslVersion;
    }

    public void setSslVersion(String sslVersion) {
        this.sslVersion = sslVersion;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public boolean isUseKeystoreFile() {
        return useKeystoreFile;
    }

    public void setUseKeystoreFile(boolean useKeystoreFile) {
        this.useKeystoreFile = useKeystoreFile;
    }

    public boolean isWantClientAuth() {
        return wantClientAuth;
    }

    public void setWantClientAuth(boolean wantClientAuth) {
        this.wantClientAuth = wantClientAuth;
    }

    public boolean isNeedClientAuth() {
        return needClientAuth;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final SSLConfiguration sslConfiguration;

        private Builder() {
            this.sslConfiguration = new SSLConfiguration();
        }

        public Builder keyStoreType(final String keyStoreType) {
            this.sslConfiguration.keyStoreType = keyStoreType;
            return this;
        }

        public Builder keyStoreFilePath(final String keyStoreFilePath) {
            this.sslConfiguration.keyStoreFilePath = keyStoreFilePath;
            return this;
        }

        public Builder keyStoreFilePassword(final String keyStoreFilePass) {
            this.sslConfiguration.keyStoreFilePassword = keyStoreFilePass;
            return this;
        }

        public Builder keyStoreKeyPassword(final String keyStoreKeyPass) {
            this.sslConfiguration.keyStoreKeyPassword = keyStoreKeyPass;
            return this;
        }

        /**
         * Sets the same field as setKeyType, despite the different method name.
         */
        public Builder keyStoreKeyType(final String keyStoreKeyType) {
            this.sslConfiguration.keyType = keyStoreKeyType;
            return this;
        }

        public Builder sslVersion(final String sslVersion) {
            this.sslConfiguration.sslVersion = sslVersion;
            return this;
        }

        public Builder trustAllCerts(final boolean trustAllCerts) {
            this.sslConfiguration.trustAllCerts = trustAllCerts;
            return this;
        }

        public Builder useKeystoreFile(final boolean useKeystoreFile) {
            this.sslConfiguration.useKeystoreFile = useKeystoreFile;
            return this;
        }

        public Builder wantClientAuth(final boolean wantClientAuth) {
            this.sslConfiguration.wantClientAuth = wantClientAuth;
            return this;
        }

        public Builder needClientAuth(final boolean needClientAuth) {
            this.sslConfiguration.needClientAuth = needClientAuth;
            return this;
        }

        /**
         * Returns the builder's single instance, so repeated build calls yield the same object.
         */
        public SSLConfiguration build() {
            return this.sslConfiguration;
        }
    }
}
