/*
 * Sets up license enforcement from a Base64-encoded PKCS12 license and then routes license loading
 * and operation reporting through a LicensingRepository, and validation through LicensingWrapper.
 * initializeLicenseEnforcer must run before loadLicenses, since only it creates the repository;
 * reportOperation checks for that and returns quietly otherwise. Initialization reads the license
 * id from the certificate subject, builds the HTTP client, API and storage, resets stored state
 * when the stored license id differs, and picks which client certificate to use. The validation
 * methods return the value a listener callback stored in a one-element array.
 */
package com.drateria.sdk.licensing;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.google.gson.Gson;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.LicensingRepository;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Entry point for handling SDK license logic
 */
public class LicensingManager implements LicensingService {

    private static final String TAG = "LicensingManager";
    /**
     * Used unless the JVM system property read in initializeLicenseEnforcer overrides it.
     */
    private static final String LICENSING_HOST_URL = "https://api.service.example/";

    /**
     * Passed to the repository and to every LicensingWrapper call.
     */
    private final Context mContext;

    private LicensingRepository mLicensingRepository;
    private static LicensingManager sInstance;

    /**
     * Double-checked locking creates one instance; only the first context is kept, and later calls
     * get the same instance whatever context they pass.
     */
    public static LicensingManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LicensingManager.class) {
                if (sInstance == null) {
                    sInstance = new LicensingManager(context);
                }
            }
        }
        return sInstance;
    }

    private LicensingManager(Context context) {
        mContext = context;
    }

    /**
     * Initialize Licensing enforcer functionality and performs following operations:
     * <ul>
     *     <li>Extract licence id from given license.</li>
     *     <li>Given valid licence id detect if device is already enrolled to other licensing ecosystem. If yes - reset current enrollment status.</li>
     *     <li>Assign client certificate if present</li>
     * </ul>
     *
     * @param keyValueStore storage that will be used to store data
     * @param licence       to be validated
     * @throws SDKInitializationException thrown if license is not in valid format or initialization of licensing has failed
     */
    public void initializeLicenseEnforcer(IKVStore keyValueStore, String licence) throws SDKInitializationException {
        try {
            // The license string is decoded from Base64 as the keystore loader reads the stream,
            // so no decoded copy is built up front.
            final InputStream keystoreInputStream = new Base64InputStream(new ByteArrayInputStream(licence.getBytes()), Base64.NO_PADDING);
            final KeyStore licenseKeyStore = SecurityUtils.loadPKCS12Keystore(keystoreInputStream, "<keystore-password>".toCharArray());

            //-- extract licence id from certificate
            String licenceId = extractLicenseId(licenseKeyStore);

            //-- initialize storage for licensing specifics
            Gson gson = LicensingGsonFactory.getGson();
            // Each call builds a new client with its own cached thread pool and 30 second connect,
            // read and write timeouts.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            // A JVM system property, when set, replaces the built-in host URL.
            LicensingServiceApi licensingApi = new LicensingServiceApi(System.getProperty("com.drateria.sdk.licensing.host", LICENSING_HOST_URL), httpClient, gson);

            LicensingStorage licensingStorage = new LicensingStorage(keyValueStore, gson);

            mLicensingRepository = new LicensingRepository(mContext, gson, licenceId, licensingApi, licensingStorage);

            // Stored id absent: store the new one; stored id different: clear, then store; equal:
            // keep everything. For example stored "A" with new "B" clears all state and leaves
            // "B".
            String cachedLicenseId = licensingStorage.getLicenseId();
            if (cachedLicenseId == null) {
                licensingStorage.setLicenseId(licenceId);
            } else if (!licenceId.equals(cachedLicenseId)) {
                //license has changed resetting local state
                Log.d(TAG, "Device is registered to a different license");
                // Clearing must come before setLicenseId, or the freshly written id would be
                // wiped.
                licensingStorage.clear();
                licensingStorage.setLicenseId(licenceId);
            }

            //-- initialise client certificate
            String existingCertificate = licensingStorage.getCertificate();
            // Without a stored certificate, TLS uses the key from the license keystore; otherwise
            // the repository sets up the client with the stored certificate string.
            if (existingCertificate == null) {
                licensingApi.setCertificate(licenseKeyStore, "<keystore-password>".toCharArray());
            } else {
                mLicensingRepository.setupServiceClientCertificate(existingCertificate);
            }

            Log.d(TAG, "Successfully initialized with parentLicenseId=" + licenceId);
        } catch (Exception e) {
            // Every failure, including a malformed license, a missing id or a network setup error,
            // surfaces as this one exception type with the cause attached.
            throw new SDKInitializationException("Failed to initialize licensing manager", e);
        }
    }

    /**
     * Load data needed to perform license enforcement checks.
     *
     * @return the loaded licenses
     */
    public Call<Map<String, String>> loadLicenses() {
        return mLicensingRepository.loadLicenses();
    }

    /**
     * Report transaction details to licencing server
     *
     * @param txId        transaction id
     * @param operationId - currently only supporting 4F and VFACE
     */
    public void reportOperation(String txId, String operationId) {
        // Stays null until initializeLicenseEnforcer succeeds, so reports made before that are
        // dropped with a debug log.
        if (mLicensingRepository == null) {
            Log.d(TAG, "License enforcer not configured, skipping transaction reporting");
            return;
        }

        // 4E operations are reported as 4F
        if (operationId.equals("4E")) {
            operationId = "4F";
        }
        // After the mapping only two ids remain reportable; for example "4E" is sent as "4F",
        // while "XX" returns without any report.
        if (!operationId.equals("4F") && !operationId.equals("VFACE")) {
            return;
        }
        mLicensingRepository.reportOperation(txId, operationId);
    }

    /**
     * Reads the certificate under the first alias, treats it as X509 and searches its subject DN;
     * a subject containing "UID=abc123" yields "abc123". An empty keystore makes nextElement throw
     * NoSuchElementException, and a subject without a match ends in IllegalStateException.
     */
    static String extractLicenseId(KeyStore licenseKeyStore) throws KeyStoreException {
        Certificate cert = licenseKeyStore.getCertificate(licenseKeyStore.aliases().nextElement());
        String subjectDN = ((X509Certificate) cert).getSubjectDN().getName();
        Matcher matcher = LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN.matcher(subjectDN);
        if (matcher.find()) {
            String licenceId = matcher.group(1);
            if (licenceId != null) {
                return licenceId;
            }
        }
        throw new IllegalStateException("License id not found");
    }

    /**
     * \w+ stops at the first non-word character, so "UID=ab-12" yields only "ab".
     */
    private static final Pattern LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN = Pattern.compile("UID=(\\w+)");

    @Override
    public String validateLicence(String license) throws LicenseException {
        final String[] validLicenseReference = new String[1];
        // The listener stores the validated license in the array; if it never calls onSuccess, a
        // zero result returns null.
        int result = LicensingWrapper.validateLicence(mContext, license, new ILicensingListener() {
            @Override
            public void onSuccess(String licence) {
                validLicenseReference[0] = licence;
            }
        });
        // Any non-zero code from the wrapper is carried inside the thrown exception.
        if (result != 0) {
            throw new LicenseValidationException("License is not valid", result);
        } else {
            return validLicenseReference[0];
        }
    }

    @Override
    public String verifyMessage(String message) throws LicenseValidationException {
        final String[] validLicenseReference = new String[1];
        // Same pattern as validateLicence, but the wrapper decrypts the message and the listener
        // receives its plain text.
        int result = LicensingWrapper.decryptMessage(mContext, message, new ILicensingListener() {
            @Override
            public void onSuccess(String licence) {
                validLicenseReference[0] = licence;
            }

        });
        if (result != 0) {
            throw new LicenseValidationException("License is not valid", result);
        } else {
            return validLicenseReference[0];
        }
    }

    @Override
    public String extractLicenceFeatures(String someMessage) {
        // Passed straight through to the wrapper, without the context and without any error-code
        // check.
        return LicensingWrapper.extractLicenceFeatures(someMessage);
    }
}
