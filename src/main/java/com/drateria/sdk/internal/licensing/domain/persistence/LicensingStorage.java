/*
 * Keeps licensing data in an IKVStore as UTF-8 bytes under four fixed keys. The biometric licences
 * are stored as one JSON map through the Gson passed in. The getters return null when a key is
 * absent, except getBiometricLicenses, which returns an empty map. clear removes all four keys in
 * one delete call.
 */
package com.drateria.sdk.internal.licensing.domain.persistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.model.data.persistence.IKVStore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The licensing state of the device in a key/value store: licence id, client certificate, SDK
 * licence and biometric licences.
 */
public class LicensingStorage {
    private static final String KEY_LICENSE_ID = "key_license_id";
    private static final String KEY_DEVICE_CERTIFICATE = "key_device_certificate";
    private static final String KEY_SDK_LICENSE = "key_sdk_license";
    private static final String KEY_BIOMETRIC_LICENSES = "key_biometric_licenses";

    private final IKVStore mStore;
    private final Gson mGson;

    public LicensingStorage(IKVStore store, Gson gson) {
        mStore = store;
        mGson = gson;
    }

    /**
     * A missing key (read returns null) yields null, not an empty string.
     */
    private String get(String key) {
        byte[] value = mStore.read(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * value must not be null, since getBytes is called on it.
     */
    private void put(String key, String value) {
        mStore.update(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public String getLicenseId() {
        return get(KEY_LICENSE_ID);
    }

    public void setLicenseId(String licenseId) {
        put(KEY_LICENSE_ID, licenseId);
    }

    public void clear() {
        mStore.delete(KEY_LICENSE_ID, KEY_DEVICE_CERTIFICATE, KEY_SDK_LICENSE, KEY_BIOMETRIC_LICENSES);
    }

    public String getCertificate() {
        return get(KEY_DEVICE_CERTIFICATE);
    }

    public void putCertificate(String certificate) {
        put(KEY_DEVICE_CERTIFICATE, certificate);
    }

    public String getSdkLicense() {
        return get(KEY_SDK_LICENSE);
    }

    public void putSdkLicense(String sdkLicense) {
        put(KEY_SDK_LICENSE, sdkLicense);
    }

    public void removeSdkLicense() {
        mStore.delete(KEY_SDK_LICENSE);
    }

    /**
     * The TypeToken keeps the generic types, so Gson builds BiometricLicense values rather than
     * plain maps.
     */
    public Map<String, BiometricLicense> getBiometricLicenses() {
        String json = get(KEY_BIOMETRIC_LICENSES);
        Map<String, BiometricLicense> licenses = json == null ? null
                : mGson.<Map<String, BiometricLicense>>fromJson(json, new TypeToken<Map<String, BiometricLicense>>() {
        }.getType());
        // Gives a new empty HashMap when nothing is stored or the JSON decodes to null, so callers
        // can iterate without a null check.
        return licenses == null ? new HashMap<String, BiometricLicense>() : licenses;
    }

    public void putBiometricLicenses(Map<String, BiometricLicense> licenses) {
        // Overwrites the whole stored map, so any licence missing from licenses is dropped from
        // storage.
        put(KEY_BIOMETRIC_LICENSES, mGson.toJson(licenses));
    }

    public void removeBiometricLicenses() {
        mStore.delete(KEY_BIOMETRIC_LICENSES);
    }
}
