/*
 * Adapts a SharedPreferences object to the IKVStore byte-array interface by storing each entry as
 * a Base64 string under its id. The backing preferences are chosen once in the constructor by API
 * level, and every later call goes through that object. Writes use apply, so they reach disk
 * asynchronously. read returns null both for a missing id and when retrieval throws.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.drateria.sdk.defaultdata.securepreferences.LegacySecurePreferences;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.security.MasterKeys;

import java.util.Iterator;

/**
 * Internal KV Store implementation. This implementation doesn't encrypt values in itself,
 * as the SecurePreferences library takes care of that.
 *
 * @see SecurePreferences
 */
public class SecureKVStore implements IKVStore {

    private final SharedPreferences securePreferences;

    public SecureKVStore(Context context, String storageName) {
        securePreferences = initializeSecurePreferences(context, storageName);
    }

    // IKVStore
    @Override
    public boolean contains(String id) {
        return securePreferences.contains(id);
    }

    @Override
    public void create(String id, byte[] entry) {
        // Rejects an id that is already present, so create never overwrites an entry; update is
        // the method that replaces existing entries.
        if (contains(id)) {
            throw new IllegalStateException("Key " + id + " already exists.");
        }
        securePreferences.edit()
                .putString(id, Base64.encodeToString(entry, Base64.DEFAULT))
                .apply(); // apply() commits asynchronously
    }

    @Override
    public byte[] read(String id) {
        String base64encodedValue = null;
        try {
            base64encodedValue = securePreferences.getString(id, null);
        } catch (Exception e) {
            Timber.w(e, "Failed to retrieve key" + id + "from storage");
            return null;
        }
        if (base64encodedValue == null) {
            return null;
        } else {
            // Decoding uses Base64.DEFAULT, the same flag used when encoding, so the bytes written
            // by create or update come back unchanged.
            return Base64.decode(base64encodedValue, Base64.DEFAULT);
        }
    }

    @Override
    public void update(String id, byte[] entry) {
        securePreferences.edit()
                .putString(id, Base64.encodeToString(entry, Base64.DEFAULT))
                .apply(); // apply() commits asynchronously
    }

    @Override
    public void delete(String... ids) {
        // A null or empty id list returns before an editor is opened, so nothing is applied.
        if (ids == null || ids.length <= 0) {
            return;
        }
        final SharedPreferences.Editor editor = securePreferences.edit();
        for (String id : ids) {
            editor.remove(id);
        }
        editor.apply(); // apply() commits asynchronously
    }

    @Override
    public void commit(boolean force) {
        // Applies an empty editor without consulting force; edits from earlier calls were already
        // applied by those calls.
        securePreferences.edit().apply();
    }

    @Override
    public void purge() {
        securePreferences.edit().clear().apply();
    }

    @Override
    public Iterator<String> allIds() {
        // Ids come from the keys of getAll, which covers every entry in this preferences file.
        return securePreferences.getAll().keySet().iterator();
    }

    /**
     * Creates an instance of SecurePreferences shared preferences, or LegacySecurePreferences
     * on devices before KitKat.
     */
    private SharedPreferences initializeSecurePreferences(Context context, String storageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The master key alias is derived from the storage name, so each store gets its own
            // key; for example, defaultStorage gives defaultStorage__prefs_master_key__.
            String masterKeyAlias = storageName + "__prefs_master_key__";
            try {
                // AES-GCM master key on M and later, RSA master key before that
                String masterKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec(masterKeyAlias)) :
                        MasterKeys.getOrCreate(MasterKeys.createRSAMasterKeySpec(context, masterKeyAlias));
                return SecurePreferences.create(context.getSharedPreferences(storageName, Context.MODE_PRIVATE), masterKey);
            } catch (Exception e) {
                // Any failure while creating the key or the preferences surfaces as an unchecked
                // IllegalStateException, so the constructor fails instead of returning a store
                // without preferences.
                throw new IllegalStateException("Could not create secure storage", e);
            }
        } else {
            // pre-Kitkat, use a LegacySecurePreferences instance
            return new LegacySecurePreferences(context, context.getPackageName(), storageName);
        }
    }
}
