/*
 * Builds Android key store specs for a master key and creates the key at most once per alias.
 * createAESGCMSpec describes a 256-bit AES key for encryption and decryption in GCM mode without
 * padding. createRSAMasterKeySpec describes the older key pair spec with a self-signed subject
 * named after the alias. getOrCreate reads the alias from whichever spec it gets and generates a
 * key with the matching generator only when the store lacks that alias. Repeated calls therefore
 * return the same alias without replacing the key.
 */
package com.drateria.sdk.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

/**
 * Master keys of the secure preferences, kept in the Android key store: an AES-GCM secret key
 * from M, an RSA key pair before.
 */
public final class MasterKeys {

    /**
     * Names both the key store type and the provider, so the lookup and the generators all use the
     * platform key store.
     */
    static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    private MasterKeys() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static KeyGenParameterSpec createAESGCMSpec(String alias) {
        return new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
    }

    @SuppressWarnings("deprecation")
    public static KeyPairGeneratorSpec createRSAMasterKeySpec(Context context, String alias) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The pair's certificate is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    /**
     * Creates the key the spec describes unless its alias already holds one.
     *
     * @return the alias
     */
    @SuppressWarnings("deprecation")
    public static String getOrCreate(AlgorithmParameterSpec spec) throws GeneralSecurityException, IOException {
        // Any spec that is not a KeyGenParameterSpec is cast to KeyPairGeneratorSpec, so any other
        // spec type ends in a ClassCastException.
        final boolean secretKey = spec instanceof KeyGenParameterSpec;
        final String alias = secretKey ? ((KeyGenParameterSpec) spec).getKeystoreAlias()
                : ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The platform key store must be loaded with null before aliases can be queried.
        keyStore.load(null);
        // An existing entry under the alias is kept as it is, even if it was made from a different
        // spec.
        if (!keyStore.containsAlias(alias)) {
            if (secretKey) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
                generator.init(spec);
                generator.generateKey();
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        }
        return alias;
    }
}
