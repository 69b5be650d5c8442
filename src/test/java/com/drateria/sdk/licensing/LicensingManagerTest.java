/*
 * These tests exercise LicensingManager against a LicensingServer whose URL is published through a
 * system property before the manager is obtained. Each test builds a fresh in-memory store and
 * wraps it in a LicensingStorage so it can read what the manager writes there. The cases cover how
 * the licence enforcer takes and replaces a licence id, how operations are counted per biometric
 * licence until a report is due, and how the verifier's refusals surface as exception codes.
 */
package com.drateria.sdk.licensing;

import com.drateria.sdk.LicensingFixtures;
import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.exception.SDKInitializationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.LicensingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LicensingManagerTest {

    private LicensingServer server;
    private LicensingManager manager;
    private InMemoryKVStore store;
    private LicensingStorage storage;

    @Before
    public void setUp() throws Exception {
        server = new LicensingServer();
        // The property must be set before the manager is created from the application context, and
        // tearDown clears it.
        System.setProperty(LicensingServer.HOST_PROPERTY, server.url());
        manager = LicensingManager.getInstance(RuntimeEnvironment.getApplication());
        store = new InMemoryKVStore();
        storage = new LicensingStorage(store, LicensingGsonFactory.getGson());
    }

    @After
    public void tearDown() {
        System.clearProperty(LicensingServer.HOST_PROPERTY);
        server.stop();
    }

    @Test
    public void enforcerTakesTheLicenceIdAndResetsStateForAnotherLicence() throws Exception {
        try {
            // A string that is not a PKCS12 licence is rejected with SDKInitializationException.
            manager.initializeLicenseEnforcer(store, "not a licence");
            fail("a licence that is no PKCS12 was taken");
        } catch (SDKInitializationException expected) {
        }

        manager.initializeLicenseEnforcer(store, LicensingFixtures.onlineLicence("lic1"));
        assertEquals("lic1", storage.getLicenseId());
        storage.putSdkLicense("sdk-of-lic1");

        // Initialising with another licence id clears the SDK licence stored under the previous
        // one.
        manager.initializeLicenseEnforcer(store, LicensingFixtures.onlineLicence("lic2"));
        assertEquals("lic2", storage.getLicenseId());
        assertNull(storage.getSdkLicense());
    }

    @Test
    public void reportOperationCountsPerLicenceAndReportsWhenDue() throws Exception {
        manager.initializeLicenseEnforcer(store, LicensingFixtures.onlineLicence("lic1"));
        long now = System.currentTimeMillis();
        // A one-hour interval counted from now means that no report is due during these calls.
        storage.putBiometricLicenses(Map.of("4F", new BiometricLicense("4F", "signed-4f", 3600000, 0, 0, 0, now)));

        // Only the 4F licence exists, so the 4E, VFACE and OTHER operations add no entries.
        // ENROLL_EXPORT on 4F counts both an enroll and an export, and together with AUTHENTICATE
        // that gives 1 for each count.
        manager.reportOperation("com.drateria.sdk.ENROLL", "4E");
        manager.reportOperation("com.drateria.sdk.AUTHENTICATE", "4F");
        manager.reportOperation("com.drateria.sdk.ENROLL_EXPORT", "4F");
        manager.reportOperation("com.drateria.sdk.ENROLL", "VFACE");
        manager.reportOperation("com.drateria.sdk.ENROLL", "OTHER");
        BiometricLicense counted = storage.getBiometricLicenses().get("4F");
        assertEquals(1, counted.enrollCount);
        assertEquals(1, counted.matchCount);
        assertEquals(1, counted.exportCount);
        assertEquals(1, storage.getBiometricLicenses().size());
        // No request was sent, because nothing was due.
        assertTrue(server.requests().isEmpty());

        // overdue: the operation sends the usage report, which the licensing service refuses (403)
        storage.putBiometricLicenses(Map.of("4F", new BiometricLicense("4F", "signed-4f", 1, 5, 0, 0, 0)));
        // With a 1 ms interval and lastReport 0, this operation triggers the report. The report
        // completes asynchronously, so the loop polls storage every 50 ms for up to 20 s.
        manager.reportOperation("com.drateria.sdk.AUTHENTICATE", "4F");
        long deadline = System.currentTimeMillis() + 20000;
        while (!storage.getBiometricLicenses().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("PUT /api/devices/licenses/lic1/quota", server.requests().get(0));
        assertTrue(storage.getBiometricLicenses().isEmpty());
    }

    @Test
    public void refusedLicencesAndMessagesCarryTheVerifiersCode() {
        try {
            manager.validateLicence("signed-sdk");
            fail("the verifier's refusal was not reported");
        } catch (LicenseValidationException e) {
            // A licence string the verifier refuses is reported with the code of
            // CRYPTOGRAPHIC_FAILURE.
            assertEquals(LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode(), e.getCode());
        } catch (Exception e) {
            fail(e.toString());
        }
        try {
            manager.verifyMessage("signed-message");
            fail("the verifier's refusal was not reported");
        } catch (LicenseValidationException e) {
            assertEquals(LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode(), e.getCode());
        }
        // Feature extraction from a licence the verifier refuses returns null rather than
        // throwing.
        assertNull(manager.extractLicenceFeatures("signed-sdk"));
    }
}
