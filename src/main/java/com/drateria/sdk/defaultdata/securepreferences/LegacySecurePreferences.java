package com.drateria.sdk.defaultdata.securepreferences;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure preferences for devices without a usable Android key store (before KitKat): the AES key
 * is derived from the package name and the device id.
 */
public class LegacySecurePreferences extends SecurePreferences {

    public LegacySecurePreferences(Context context, String packageName, String preferencesName) {
        super(context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE), deriveKey(context, packageName));
    }

    private static SecretKey deriveKey(Context context, String packageName) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            PBEKeySpec spec = new PBEKeySpec(packageName.toCharArray(),
                    String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not derive the preferences key", e);
        }
    }
}
