package com.drateria.sdk.security;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

/**
 * Keys by alias in the Android key store.
 */
public interface SimpleAndroidKeyStore {

    SecretKey createSecretKey(String alias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    KeyPair createKeyPair(String alias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    /**
     * @return the key, or null when there is none under the alias
     */
    Key getKey(String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException;

    boolean containsAlias(String alias) throws KeyStoreException;

    boolean isKeyInsideHardware(SecretKey secretKey);

    boolean isKeyInsideHardware(PrivateKey privateKey);

    /**
     * Picks the implementation for the platform level: the key store's own secret keys from M,
     * software keys wrapped by a key store pair on KitKat.
     */
    final class Impl {

        private Impl() {
        }

        public static SimpleAndroidKeyStore newInstance() throws CertificateException,
                NoSuchAlgorithmException, IOException, KeyStoreException {
            return new SimpleAndroidKeyStoreMImpl();
        }

        public static SimpleAndroidKeyStore newInstance(Context context) throws CertificateException,
                NoSuchAlgorithmException, IOException, KeyStoreException {
            return new SimpleAndroidKeyStoreKImpl(context);
        }
    }
}
