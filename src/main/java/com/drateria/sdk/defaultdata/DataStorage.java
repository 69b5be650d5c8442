/*
 * Keeps one SecureKVStore per storage name in a static concurrent map, created lazily by
 * openStorage from the Context that init saves. init must run before any store is opened, because
 * each store is built with that saved context. init also opens the default store, writes a marker
 * entry into it, reads the marker back and logs once it is present.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStorage {
    private final static String LOG_TAG = DataStorage.class.getName();

    private static final String DEFAULT_STORAGE = "defaultStorage";
    private static Context context;
    private static Map<String, SecureKVStore> storeMap = new ConcurrentHashMap<>();

    public static void init(Context applicationContext) {
        context = applicationContext;
        IKVStore store = openStorage(DEFAULT_STORAGE);
        if (store != null) {
            store.update(DEFAULT_STORAGE, String.valueOf(true).getBytes());
            store.commit(true);
        }
        if (store != null && store.contains(DEFAULT_STORAGE)) {
            byte[] bytes = store.read(DEFAULT_STORAGE);
            if (bytes != null && bytes.length > 0) {
                Log.d(LOG_TAG, "Initialized");
            }
        }
    }

    public static IKVStore getDefaultStorage() {
        return openStorage(DEFAULT_STORAGE);
    }

    public static IKVStore openStorage(String storageName) {
        if (storeMap.containsKey(storageName)) {
            return storeMap.get(storageName);
        }

        // The containsKey check is repeated inside the class lock so that two threads racing past
        // the unlocked check still create only one store for a name.
        synchronized (DataStorage.class) {
            if (!storeMap.containsKey(storageName)) {
                storeMap.put(storageName, new SecureKVStore(context, storageName));
            }
        }

        return storeMap.get(storageName);
    }
}
