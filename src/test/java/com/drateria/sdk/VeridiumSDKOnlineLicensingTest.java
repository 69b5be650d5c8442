/*
 * Runs asynchronous SDK initialisation under Robolectric against a local LicensingServer whose
 * address is passed in through a system property. The tests check the requests the server receives
 * and what ends up in the encrypted online-licence store. setUp installs the key store provider
 * before anything needs keys. tearDown clears the property and stops the server, so one test never
 * sees another's host. initAsync turns the callback pair into one value, either the string
 * "success" or the SDKInitializationException, and waits at most 30 seconds for it.
 */
package com.drateria.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.defaultdata.SecureKVStore;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.security.SimpleAndroidKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import standin.AndroidKeyStoreProvider;
import standin.LicensingServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VeridiumSDKOnlineLicensingTest {

    /**
     * The name of the encrypted store that holds online-licence data; both tests open it directly
     * to read what init wrote.
     */
    private static final String ONLINE = "com.drateria.sdk.online-license";

    private Context context;
    private LicensingServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        server = new LicensingServer();
        System.setProperty(LicensingServer.HOST_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty(LicensingServer.HOST_PROPERTY);
        server.stop();
    }

    private IVeridiumSDKModelFactory factory(final String licence) {
        // Every tag gets a model that returns the fixed licence.
        return tag -> new BaseVeridiumSDKModel(tag, context, null) {
            @Override
            public String getLicense() {
                return licence;
            }

            @Override
            public IConfiguration getConfiguration() {
                // An empty component array, so there are no biometric components to find.
                return () -> new com.drateria.sdk.model.domain.MetaBiometricComponent[0];
            }
        };
    }

    private Object initAsync(String licence) throws Exception {
        // The future turns the callbacks into a return value; whichever callback fires first
        // completes it.
        final CompletableFuture<Object> outcome = new CompletableFuture<>();
        VeridiumSDK.initAsync(context, factory(licence), new IVeridiumSDKInitializerCallback() {
            @Override
            public void onInitSuccessful() {
                outcome.complete("success");
            }

            @Override
            public void onInitFailed(SDKInitializationException e) {
                outcome.complete(e);
            }
        });
        // Throws TimeoutException after 30 seconds if neither callback fires, so a hung init fails
        // the test instead of blocking it.
        return outcome.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void initAsyncRegistersWithTheLicensingServiceAndFailsOnItsRefusal() throws Exception {
        Object outcome = initAsync(LicensingFixtures.onlineLicence("lic1"));

        // Exactly one request, the device-licence POST. The cause chain runs from
        // SDKInitializationException to LicenseException to HttpException, which carries the
        // server's status 403.
        assertEquals(List.of("POST /api/devices/licenses"), server.requests());
        assertTrue(outcome instanceof SDKInitializationException);
        Throwable cause = ((Throwable) outcome).getCause();
        assertTrue(cause instanceof LicenseException);
        assertEquals(403, ((HttpException) cause.getCause()).getCode());
        // the licence id went to the online-licence store
        assertArrayEquals("lic1".getBytes(StandardCharsets.UTF_8), new SecureKVStore(context, ONLINE).read("key_license_id"));
    }

    @Test
    public void initAsyncMovesTheOlderLicenceStoreIntoTheOnlineOne() throws Exception {
        // Writes a preferences file named license-enforcer, encrypted with a secret key under the
        // alias crypto_key_license-enforcer; this is the older store that init migrates.
        SecretKey oldKey = SimpleAndroidKeyStore.Impl.newInstance().createSecretKey("crypto_key_license-enforcer");
        SharedPreferences old = new SecurePreferences(context.getSharedPreferences("license-enforcer", Context.MODE_PRIVATE), oldKey);
        String sdkLicence = Base64.encodeToString("old-sdk".getBytes(), Base64.DEFAULT);
        // The values are stored as Base64 and committed synchronously, so they are on disk before
        // init starts.
        old.edit().putString("key_sdk_license", sdkLicence).putString("key_version", "MQ==").putString("unrelated", "eA==").commit();

        // a licence that is not PKCS12 fails right after the migration
        assertTrue(initAsync("HOST-APP-LICENCE-1") instanceof SDKInitializationException);

        // The old store is emptied, and the new store holds the decoded bytes of the known keys
        // only: "unrelated" is dropped. No request reaches the server because init fails before
        // registration.
        assertTrue(old.getAll().isEmpty());
        SecureKVStore online = new SecureKVStore(context, ONLINE);
        assertArrayEquals("old-sdk".getBytes(), online.read("key_sdk_license"));
        assertArrayEquals("1".getBytes(), online.read("key_version"));
        assertFalse(online.contains("unrelated"));
        assertTrue(server.requests().isEmpty());
    }
}
