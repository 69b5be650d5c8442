/*
 * Wraps the Android Keystore provider so AES keys can be generated under an alias, looked up by
 * alias, and checked for storage in secure hardware. The constructor loads the store once, and
 * every method works through that instance and its provider, so keys made by createSecretKey are
 * the ones getKey and containsAlias later find.
 */
package com.drateria.sdk.security;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * The annotation only silences lint, so callers must ensure the device runs API 23 or later, where
 * KeyGenParameterSpec and KeyInfo exist.
 */
@TargetApi(Build.VERSION_CODES.M)
class SimpleAndroidKeyStoreMImpl implements SimpleAndroidKeyStore {

    private final KeyStore mKeyStore;

    SimpleAndroidKeyStoreMImpl() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore needs no stream or password, but it must be loaded before use or
        // later calls throw KeyStoreException.
        mKeyStore.load(null);
    }

    @Override
    public SecretKey createSecretKey(String alias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Passing the store's provider makes the key live inside the Android Keystore under the
        // alias instead of only in memory.
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, mKeyStore.getProvider());
        // The key can be used only for AES in GCM mode with no padding; turning off the
        // randomized-encryption requirement lets callers supply their own IV.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
        return keyGenerator.generateKey();
    }

    @Override
    public KeyPair createKeyPair(String alias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Key getKey(String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        // Keystore entries carry no password, hence null; an unknown alias yields null.
        return mKeyStore.getKey(alias, null);
    }

    @Override
    public boolean containsAlias(String alias) throws KeyStoreException {
        return mKeyStore.containsAlias(alias);
    }

    @Override
    public boolean isKeyInsideHardware(SecretKey secretKey) {
        try {
            // KeyInfo comes only from the Keystore provider's factory; a key from elsewhere throws
            // InvalidKeySpecException, reported as false.
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), mKeyStore.getProvider());
            final KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    @Override
    public boolean isKeyInsideHardware(PrivateKey privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), mKeyStore.getProvider());
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
