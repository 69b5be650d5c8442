/*
 * Opens a PKCS12 key store from a stream. KeyStore.load throws IOException on a wrong password or
 * malformed data, and a null stream gives an empty store.
 */
package com.drateria.sdk.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class SecurityUtils {

    public static KeyStore loadPKCS12Keystore(InputStream inputStream, char[] password) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(inputStream, password);
        return keyStore;
    }
}
