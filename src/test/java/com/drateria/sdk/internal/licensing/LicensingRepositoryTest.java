/*
 * These tests run LicensingRepository against a local HTTP server from LicensingFixtures, whose
 * lambda scripts a reply for each request and records each request. Storage is a LicensingStorage
 * over an in-memory store, and it outlives each repository, so tests can seed it and inspect it
 * afterwards. load() runs loadLicenses asynchronously and folds the success map or the failure
 * throwable into one value. The cases cover registration when no licence id is stored, the usage
 * report when one is due, a refresh otherwise, and what 401, 403 and other failures leave in
 * storage.
 */
package com.drateria.sdk.internal.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.drateria.sdk.LicensingFixtures;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.help.BytesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicensingRepositoryTest {

    private static final String LICENCE_ID = "lic1";
    /**
     * One Gson instance is shared by the storage and by each repository and service API built
     * here.
     */
    private final Gson gson = LicensingGsonFactory.getGson();
    private Context context;
    private LicensingStorage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes deviceId and the headerId hash below predictable.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        storage = new LicensingStorage(new InMemoryKVStore(), gson);
    }

    /**
     * Each call builds a new repository over the same storage, so a second load sees what the
     * first one stored.
     */
    private LicensingRepository repository(LicensingFixtures.Server server) {
        return new LicensingRepository(context, gson, LICENCE_ID,
                new LicensingServiceApi(server.url(), new OkHttpClient(), gson), storage);
    }

    /**
     * Returns either the licence map or the Throwable; callers cast the result as the case
     * requires.
     */
    private static Object load(LicensingRepository repository) throws Exception {
        final CompletableFuture<Object> outcome = new CompletableFuture<>();
        repository.loadLicenses().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                outcome.complete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                outcome.complete(t);
            }
        });
        // The 30-second bound turns a callback that never fires into a TimeoutException instead of
        // a hung test.
        return outcome.get(30, TimeUnit.SECONDS);
    }

    /** A registered device with a cached SDK licence and a biometric licence reported at the given time. */
    private void registeredWithCache(long lastReport) {
        // The BiometricLicense numbers are 1000 ms between reports and counts of enroll 2, match 3
        // and export 1. A lastReport of 0 makes a report due, while the current time does not.
        storage.setLicenseId(LICENCE_ID);
        storage.putCertificate("stored-p12");
        storage.putSdkLicense("cached-sdk");
        storage.putBiometricLicenses(Map.of("4F", new BiometricLicense("4F", "cached-4f", 1000, 2, 3, 1, lastReport)));
    }

    @Test
    public void registersTheDeviceThenRefreshes() throws Exception {
        final KeyPair ca = LicensingFixtures.rsaKeyPair();
        try (LicensingFixtures.Server server = new LicensingFixtures.Server(request -> {
            // Only the registration POST gets a signed certificate; every other request gets an
            // empty JSON array.
            if (!request.line.startsWith("POST")) {
                return new LicensingFixtures.Reply(200, "[]");
            }
            try {
                // the service signs the device's CSR
                String csrPem = new String(Base64.decode(new Gson().fromJson(request.body, JsonObject.class)
                        .get("csr").getAsString(), Base64.NO_WRAP));
                // The CSR is read from its PEM text, and its public key is certified by the test
                // CA with the subject CN=device.
                JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                        (PKCS10CertificationRequest) new PEMParser(new StringReader(csrPem)).readObject());
                X509Certificate cert = LicensingFixtures.certificate("CN=device", csr.getPublicKey(), ca.getPrivate());
                String certificate = Base64.encodeToString(LicensingFixtures.pem(cert).getBytes(), Base64.NO_WRAP);
                return new LicensingFixtures.Reply(200, "{\"clientCertificate\":\"" + certificate
                        + "\",\"signedLicenses\":[\"signed-sdk\"]}");
            } catch (Exception e) {
                // Any failure to parse or sign the CSR answers 400.
                return new LicensingFixtures.Reply(400, "");
            }
        })) {
            // A stale SDK licence is seeded so the test can show that registration replaces it
            // rather than keeping it.
            storage.putSdkLicense("stale");
            // No licence id is stored, so this first load takes the registration path.
            Object result = load(repository(server));

            LicensingFixtures.Request register = server.requests.get(0);
            assertEquals("POST /api/devices/licenses", register.line);
            assertEquals("application/com.drateria.licensing-mobile+json", register.accept);
            JsonObject body = new Gson().fromJson(register.body, JsonObject.class);
            String packageName = context.getPackageName();
            // headerId is the hex SHA-256 of packageName + "lic1" + "a1b2c3d4", in that order.
            assertEquals(BytesHelper.toHex(MessageDigest.getInstance("SHA-256")
                    .digest((packageName + LICENCE_ID + "a1b2c3d4").getBytes())), body.get("headerId").getAsString());
            assertEquals("a1b2c3d4", body.get("deviceId").getAsString());
            assertEquals(packageName, body.get("packageName").getAsString());
            assertEquals(LICENCE_ID, body.get("parentLicenseId").getAsString());

            // the signed certificate is kept with the CSR's private key as the device's PKCS12
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            // The stored certificate is Base64 text of a PKCS12 store whose password is the
            // package name.
            p12.load(new ByteArrayInputStream(Base64.decode(storage.getCertificate(), Base64.NO_WRAP)), packageName.toCharArray());
            String alias = p12.aliases().nextElement();
            assertNotNull(p12.getKey(alias, packageName.toCharArray()));
            assertEquals("CN=device", ((X509Certificate) p12.getCertificate(alias)).getSubjectX500Principal().getName());
            // the answer's licence does not decode through the licence verifier: nothing is kept
            assertEquals(Map.of(), result);
            assertNull(storage.getSdkLicense());

            // registered and no report due: a refresh
            load(repository(server));
            // The second request refreshes by licence id with version=1.
            assertEquals("GET /api/devices/licenses/lic1?version=1", server.requests.get(1).line);
        }
    }

    @Test
    public void reportsUsageWhenAReportIsDue() throws Exception {
        // Every request gets 200 with one signed licence, so the report's reply decides the
        // outcome.
        try (LicensingFixtures.Server server = new LicensingFixtures.Server(request -> new LicensingFixtures.Reply(200, "[\"signed-4f\"]"))) {
            // With lastReport 0 and a 1000 ms interval, the report is overdue, so a quota PUT goes
            // out first.
            registeredWithCache(0);
            Object result = load(repository(server));

            LicensingFixtures.Request report = server.requests.get(0);
            assertEquals("PUT /api/devices/licenses/lic1/quota", report.line);
            JsonObject product = new Gson().fromJson(report.body, JsonObject.class).getAsJsonArray("products").get(0).getAsJsonObject();
            assertEquals("4F", product.get("name").getAsString());
            JsonObject operations = product.getAsJsonObject("operations");
            // The counts seeded in registeredWithCache come back in the report by name: export 1,
            // enroll 2, match 3.
            assertEquals(1, operations.get("export").getAsLong());
            assertEquals(2, operations.get("enroll").getAsLong());
            assertEquals(3, operations.get("match").getAsLong());
            // the returned licence fails the verifier, so it is dropped with the stored ones
            assertEquals(Map.of(), result);
            assertTrue(storage.getBiometricLicenses().isEmpty());
        }
    }

    @Test
    public void unauthorizedClearsTheStorage() throws Exception {
        try (LicensingFixtures.Server server = new LicensingFixtures.Server(request -> new LicensingFixtures.Reply(401, ""))) {
            // Last reported now, so no report is due and the 401 answers a refresh. It wipes the
            // licence id, the certificate and all licences.
            registeredWithCache(System.currentTimeMillis());
            Object failure = load(repository(server));

            assertEquals(401, ((HttpException) failure).getCode());
            assertNull(storage.getLicenseId());
            assertNull(storage.getCertificate());
            assertNull(storage.getSdkLicense());
            assertTrue(storage.getBiometricLicenses().isEmpty());
        }
    }

    @Test
    public void forbiddenDropsTheLicencesOnly() throws Exception {
        try (LicensingFixtures.Server server = new LicensingFixtures.Server(request -> new LicensingFixtures.Reply(403, ""))) {
            // The report is overdue, so the 403 answers the quota PUT. The id and certificate
            // survive, but both kinds of licence are removed.
            registeredWithCache(0);
            Object failure = load(repository(server));

            assertTrue(server.requests.get(0).line.startsWith("PUT "));
            assertEquals(403, ((HttpException) failure).getCode());
            assertNull(storage.getSdkLicense());
            assertTrue(storage.getBiometricLicenses().isEmpty());
            assertEquals(LICENCE_ID, storage.getLicenseId());
            assertEquals("stored-p12", storage.getCertificate());
        }
    }

    @Test
    public void otherFailuresFallBackToTheCachedLicences() throws Exception {
        Map<String, String> cached = Map.of("SDK", "cached-sdk", "4F", "cached-4f");
        // The server is not held in try-with-resources because the last check runs after it has
        // been closed.
        LicensingFixtures.Server server = new LicensingFixtures.Server(request -> new LicensingFixtures.Reply(500, ""));
        try {
            registeredWithCache(System.currentTimeMillis());
            // A 500 on a refresh GET falls back to the cached SDK and 4F licences, under the keys
            // "SDK" and "4F".
            assertEquals(cached, load(repository(server)));
            assertTrue(server.requests.get(0).line.startsWith("GET "));

            registeredWithCache(0);
            // A 500 on the quota PUT also yields the cache, and it is the second request the
            // server saw.
            assertEquals(cached, load(repository(server)));
            assertTrue(server.requests.get(1).line.startsWith("PUT "));
        } finally {
            server.close();
        }
        // the service out of reach: the synchronous refresh returns the cache as well
        registeredWithCache(System.currentTimeMillis());
        // execute() runs the load synchronously against the closed server, so the connection fails
        // and the cache is returned.
        assertEquals(cached, repository(server).loadLicenses().execute());
        assertEquals("cached-sdk", storage.getSdkLicense());
    }

}
