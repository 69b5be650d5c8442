/*
 * Exercises both SimpleAndroidKeyStore.Impl variants and MasterKeys against an AndroidKeyStore
 * provider installed for the JVM. The variant made without a context keeps secret keys by alias
 * directly. The one made with a context keeps each software key in shared preferences, wrapped by
 * a key-store key pair, and unwraps it on read. MasterKeys.getOrCreate is checked for returning
 * the alias and for keeping an existing key.
 */
package com.drateria.sdk.security;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import standin.AndroidKeyStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimpleAndroidKeyStoreTest {

    private Context context;

    @Before
    public void setUp() {
        // The provider must be installed before any code asks for the AndroidKeyStore type, which
        // a plain JVM does not offer.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mImplKeepsSecretKeysByAlias() throws Exception {
        // The variant made without a context keeps keys only by alias; a missing alias gives false
        // and null, not an exception.
        SimpleAndroidKeyStore keyStore = SimpleAndroidKeyStore.Impl.newInstance();
        SecretKey key = keyStore.createSecretKey("m-key");

        assertTrue(keyStore.containsAlias("m-key"));
        assertArrayEquals(key.getEncoded(), keyStore.getKey("m-key").getEncoded());
        assertFalse(keyStore.containsAlias("m-missing"));
        assertNull(keyStore.getKey("m-missing"));
    }

    @Test
    public void kImplWrapsSoftwareKeysWithAKeyStorePair() throws Exception {
        // The context gives this variant the app's shared preferences, where its wrapped keys are
        // kept.
        SimpleAndroidKeyStore keyStore = SimpleAndroidKeyStore.Impl.newInstance(context);
        SecretKey key = keyStore.createSecretKey("k-key");

        // a fresh instance unwraps the stored key with the pair's private key
        SimpleAndroidKeyStore reopened = SimpleAndroidKeyStore.Impl.newInstance(context);
        // The new instance shares no state with the first except the key store and the
        // preferences, so finding the key proves it was persisted.
        assertTrue(reopened.containsAlias("k-key"));
        assertArrayEquals(key.getEncoded(), reopened.getKey("k-key").getEncoded());
        assertFalse(reopened.containsAlias("k-missing"));
        assertNull(reopened.getKey("k-missing"));

        // the pair alone (its wrapped key gone from the preferences) counts as absent
        context.getSharedPreferences("com.drateria.sdk.secret-keys-vault", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared the pair is still in the key store, yet both calls treat
        // the alias as gone, so they depend on the preferences entry.
        assertFalse(reopened.containsAlias("k-key"));
        assertNull(reopened.getKey("k-key"));
    }

    @Test
    public void masterKeysAreCreatedOnceAndKeptByAlias() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; AndroidKeyStore takes null as its
        // load parameter.
        keyStore.load(null);

        // getOrCreate hands back the spec's alias, and the AES-GCM key it creates encodes to 32
        // bytes, a 256-bit key.
        assertEquals("master", MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec("master")));
        byte[] first = keyStore.getKey("master", null).getEncoded();
        assertEquals(32, first.length);
        // A second call with the same alias keeps the existing key, as the unchanged bytes show.
        MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec("master"));
        assertArrayEquals(first, keyStore.getKey("master", null).getEncoded());

        // The RSA spec needs a context and puts an RSA key under the given alias.
        assertEquals("rsa-master", MasterKeys.getOrCreate(MasterKeys.createRSAMasterKeySpec(context, "rsa-master")));
        assertEquals("RSA", keyStore.getKey("rsa-master", null).getAlgorithm());
    }
}
