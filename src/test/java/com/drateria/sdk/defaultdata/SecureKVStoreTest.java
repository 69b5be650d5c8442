/*
 * Tests SecureKVStore, an encrypted key-value store kept in SharedPreferences under the store's
 * name, and DataStorage, which hands out stores by name. The tests check the rules for create,
 * update, read, delete and purge. They check that a stored value shows neither its plaintext nor
 * its Base64 form, and that a second store on the same name reads the same values. They also check
 * that a value copied into another store reads as null instead of throwing.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.drateria.sdk.model.data.persistence.IKVStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.AndroidKeyStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SecureKVStoreTest {

    private Context context;

    @Before
    public void setUp() {
        // Installed before any store is built, in every test.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storesValuesEncryptedAndReadsThemBack() {
        SecureKVStore store = new SecureKVStore(context, "vault");
        byte[] secret = "card=4111".getBytes(StandardCharsets.UTF_8);
        // create adds a new key, while update writes whether or not the key exists; pin is written
        // by update alone.
        store.create("token", secret);
        store.update("pin", new byte[]{1, 2, 3});

        assertTrue(store.contains("token"));
        assertArrayEquals(secret, store.read("token"));
        assertArrayEquals(new byte[]{1, 2, 3}, store.read("pin"));
        // A missing key reads as null instead of throwing.
        assertNull(store.read("missing"));

        // the preferences file holds neither the value nor its Base64 form
        SharedPreferences raw = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
        String stored = raw.getString("token", null);
        assertFalse(stored.contains(Base64.encodeToString(secret, Base64.NO_WRAP)));
        // The stored string is Base64 of the sealed bytes. ISO-8859-1 maps each byte to one
        // character, so any plaintext left in those bytes would show up as a substring.
        assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains("card=4111"));

        // a second store on the same name (as after a restart) reads the same values
        assertArrayEquals(secret, new SecureKVStore(context, "vault").read("token"));

        store.delete("pin");
        assertFalse(store.contains("pin"));
        List<String> ids = new ArrayList<>();
        // allIds iterates the keys that are still present, here only token now that pin is
        // deleted.
        for (Iterator<String> it = store.allIds(); it.hasNext(); ) {
            ids.add(it.next());
        }
        assertEquals(List.of("token"), ids);
    }

    @Test
    public void createRefusesAnExistingKeyAndPurgeEmptiesTheStore() {
        SecureKVStore store = new SecureKVStore(context, "purged");
        store.create("a", new byte[]{1});
        try {
            // create on an existing key throws IllegalStateException and keeps the first value.
            store.create("a", new byte[]{2});
            fail("create overwrote an existing key");
        } catch (IllegalStateException expected) {
        }
        assertArrayEquals(new byte[]{1}, store.read("a"));

        store.update("b", new byte[]{3});
        // purge removes every key, whether create or update wrote it.
        store.purge();
        assertFalse(store.contains("a"));
        assertFalse(store.allIds().hasNext());
    }

    @Test
    public void aStoreWhoseValuesWereSealedUnderAnotherKeyReadsNull() {
        new SecureKVStore(context, "first").update("k", new byte[]{9});
        // copy the sealed value into a store with another master key
        String sealed = context.getSharedPreferences("first", Context.MODE_PRIVATE).getString("k", null);
        context.getSharedPreferences("second", Context.MODE_PRIVATE).edit().putString("k", sealed).commit();

        // The failure to open the value is not passed to the caller: read returns null.
        assertNull(new SecureKVStore(context, "second").read("k"));
    }

    @Test
    public void dataStorageOpensOneStorePerNameAndADefaultOne() {
        // After init, the default store already contains a key named defaultStorage, and opening
        // that name returns the same object.
        DataStorage.init(context);
        IKVStore defaultStorage = DataStorage.getDefaultStorage();
        assertTrue(defaultStorage.contains("defaultStorage"));
        assertSame(defaultStorage, DataStorage.openStorage("defaultStorage"));

        IKVStore named = DataStorage.openStorage("named");
        // openStorage returns the same instance for the same name, and stores with different names
        // share no keys.
        assertSame(named, DataStorage.openStorage("named"));
        named.update("x", new byte[]{7});
        assertFalse(defaultStorage.contains("x"));
        assertArrayEquals(new byte[]{7}, named.read("x"));
    }
}
