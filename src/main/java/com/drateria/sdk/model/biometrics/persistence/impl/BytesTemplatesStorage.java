/*
 * Keeps a set of biometric templates, a byte[][], as one serialized entry in a key-value store
 * under the key "enrollment_" plus a biometric uid. Storing serializes the templates with
 * BytesHelper, creates or updates the entry and then commits, while restoring reads the entry back
 * and deserializes it. Enrollment counts as present whenever the key exists. After changeStoreKey,
 * every later call addresses the new uid's entry.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.help.BytesHelper;

import java.io.IOException;
import java.security.InvalidParameterException;

public class BytesTemplatesStorage implements ITemplatesStorage {
    private static final String LOG_TAG = BytesTemplatesStorage.class.getName();
    private static final String PREFIX_ENROLLMENT = "enrollment_";
    private final IKVStore store;
    /**
     * Not final, because changeStoreKey rebuilds it so that later calls read and write another
     * uid's entry.
     */
    private String storeKey;

    public BytesTemplatesStorage(String biometricUid, IKVStore store) {
        this.storeKey = PREFIX_ENROLLMENT + biometricUid;
        this.store = store;
    }

    public void changeStoreKey(String biometricUid) {
        this.storeKey = PREFIX_ENROLLMENT + biometricUid;
    }

    @Override
    public boolean isEnrolled() {
        return store.contains(storeKey);
    }

    @Override
    public void store(byte[][] templateData) throws IOException {
        if(templateData == null) {
            throw new InvalidParameterException("templateData is null!");
        }
        byte[] serialized = BytesHelper.serialize(templateData);
        // Chooses update or create by whether the key already exists, so a second store for the
        // same uid goes through update.
        if(store.contains(storeKey)) {
            store.update(storeKey, serialized);
        } else {
            store.create(storeKey, serialized);
        }
        store.commit(false);
        Log.d(LOG_TAG, "Stored " + templateData.length + " enrollment templates under " + storeKey);
    }

    @Override
    public byte[][] restore() throws IOException {
        if(store.contains(storeKey)) {
            byte[][] templates = BytesHelper.deserialize(store.read(storeKey));
            Log.d(LOG_TAG, "Restored " + templates.length + " enrollment templates from " + storeKey);
            return templates;
        }
        Log.w(LOG_TAG, "Didn't find any enrollment templates under " + storeKey);
        // A missing entry yields null, not an empty array.
        return null;
    }

    @Override
    public void clear() throws IOException {
        if(store.contains(storeKey)) {
            store.delete(storeKey);
        }
    }
}
