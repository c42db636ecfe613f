/*
 * Builds the TLS server socket factory from a JKS key store named on the command line. It throws a
 * RuntimeException unless both the store path and its password are given.
 */
package com.alneren.frontend;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class FrontendSecurity {

    private static final String HTTPS_KEY_STORE = "httpsKeyStore";
    private static final String HTTPS_KEY_STORE_PASSWORD = "httpsKeyStorePassword";

    public static SSLServerSocketFactory makeSocketFactory(String[] args) throws GeneralSecurityException, IOException {

        File keyStoreFile = null;
        String keyStorePassword = null;
        for (String arg : args) {
            if (arg.startsWith("--" + HTTPS_KEY_STORE + "=")) {
                // The offset skips the two dashes and the equals sign: "--httpsKeyStore=keys.jks"
                // starts the value at 13 + 3 = 16, giving "keys.jks". The password option does not
                // match this prefix, because "Password" follows the name instead of "=". A
                // repeated option keeps its last value.
                keyStoreFile = new File(arg.substring(HTTPS_KEY_STORE.length() + 3));
            }
            if (arg.startsWith("--" + HTTPS_KEY_STORE_PASSWORD + "=")) {
                keyStorePassword = arg.substring(HTTPS_KEY_STORE_PASSWORD.length() + 3);
            }
        }

        KeyStore loadedKeyStore = KeyStore.getInstance("JKS");
        if (keyStoreFile != null && keyStorePassword != null) {
            try (InputStream keyStoreFileStream = new FileInputStream(keyStoreFile)) {
                loadedKeyStore.load(keyStoreFileStream, keyStorePassword.toCharArray());
            }
            KeyManagerFactory loadedKeyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store's password also unlocks the keys inside it.
            loadedKeyFactory.init(loadedKeyStore, keyStorePassword.toCharArray());
            return NanoHTTPD.makeSSLSocketFactory(loadedKeyStore, loadedKeyFactory);
        }

        throw new RuntimeException(String.format("Please set --%s and --%s", HTTPS_KEY_STORE, HTTPS_KEY_STORE_PASSWORD));
    }
}
