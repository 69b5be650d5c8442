/*
 * Manages device licensing for the SDK. On first use it registers the device by sending a
 * certificate signing request built from the Android ID and package name, then stores the returned
 * client certificate as a PKCS12 string together with the signed licenses. After that,
 * loadLicenses either reports the usage counters kept in storage, when any biometric license's
 * reporting window has passed, or refreshes the licenses from the service. Successful responses go
 * through storeLicense, which validates each signed license and rewrites storage. All results are
 * maps from "SDK" or a license name to the signed license text.
 */
package com.drateria.sdk.internal.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.google.gson.Gson;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpCallback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.domain.model.License;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.help.BytesHelper;
import com.drateria.sdk.util.VeridiumCSRUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no mutable state of its own. The certificate, the SDK license and the biometric licenses
 * with their counters all live in LicensingStorage, which every method reads or rewrites.
 */
public class LicensingRepository {
    private static final String TAG = LicensingRepository.class.getSimpleName();

    private final Context mContext;
    /**
     * Used in three places: in the registration hash, in the enrollment request, and as the
     * identifier passed to both the license fetch and the usage report calls.
     */
    private final String mParentLicenseId;
    private final Gson mGson;
    private final LicensingServiceApi mLicensingServiceApi;
    private final LicensingStorage mLicensingStorage;

    public LicensingRepository(Context context,
                               Gson gson,
                               String parentLicenseId,
                               LicensingServiceApi licensingServiceApi,
                               LicensingStorage licensingStorage) {
        mContext = context;
        mGson = gson;
        mParentLicenseId = parentLicenseId;
        mLicensingServiceApi = licensingServiceApi;
        mLicensingStorage = licensingStorage;
    }

    /**
     * The branch is chosen from storage state when this method runs, not when the returned Call is
     * executed. The Call does no work until the caller invokes execute or enqueue.
     */
    public Call<Map<String, String>> loadLicenses() {
        if (!isDeviceRegistered()) {
            Log.d(TAG, "Device is not register. Attempting to register device...");
            return registerDevice();
        } else {
            // The report body is built from this snapshot as soon as reportLicense is called, so
            // operations counted later are not part of that report.
            Map<String, BiometricLicense> biometricLicenses =
                    new HashMap<>(mLicensingStorage.getBiometricLicenses());

            if (isReportingRequired(biometricLicenses)) {
                Log.d(TAG, "Reporting is required. Attempting to report license usage...");
                return reportLicense(biometricLicenses);
            }
            Log.d(TAG, "Attempting to refresh licenses...");
            return getLicenses();
        }
    }

    /**
     * Returns false only when licenseName has no stored entry. Otherwise it returns true whether
     * or not reporting is needed or succeeds. An unrecognised action still rewrites the license
     * with unchanged counters.
     */
    public boolean reportOperation(String action, String licenseName) {

        // Works on a copy because the put below changes it; the whole copy is then written back to
        // storage.
        Map<String, BiometricLicense> biometricLicenses =
                new HashMap<>(mLicensingStorage.getBiometricLicenses());

        if (!biometricLicenses.containsKey(licenseName)) {
            Log.w(TAG, "License not available for reporting");
            return false;
        }

        BiometricLicense license = biometricLicenses.get(licenseName);

        long exportCount = license.exportCount;
        long enrollCount = license.enrollCount;
        long matchCount = license.matchCount;

        // Each action raises exactly one counter. For example, "com.drateria.sdk.ENROLL_EXPORT"
        // raises only exportCount and leaves enrollCount alone.
        if ("com.drateria.sdk.EXPORT".equals(action)
                || "com.drateria.sdk.ENROLL_EXPORT".equals(action)
                || "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(action)) {
            exportCount++;
        } else if ("com.drateria.sdk.ENROLL".equals(action)) {
            enrollCount++;
        } else if ("com.drateria.sdk.AUTHENTICATE".equals(action)) {
            matchCount++;
        }

        // The signed license, threshold and last report timestamp are carried over unchanged. Only
        // storeLicense resets them, after a report response arrives.
        BiometricLicense updatedLicense = new BiometricLicense(
                license.name,
                license.signedLicense,
                license.reportingThreshold,
                enrollCount,
                matchCount,
                exportCount,
                license.lastReportTimestamp
        );
        biometricLicenses.put(license.name, updatedLicense);
        // Counters are persisted before any report is attempted, so a failed or skipped report
        // leaves them in storage for the next one.
        mLicensingStorage.putBiometricLicenses(biometricLicenses);

        //attempt to report usage
        if (isReportingRequired(biometricLicenses)) {
            // The report runs in the background and its outcome is only logged. The caller's true
            // result does not depend on it, and storage is updated by storeLicense when the
            // response arrives.
            reportLicense(biometricLicenses).enqueue(new Callback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    Log.d(TAG, "License usage reporting was successful");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "License usage reporting failed", t);
                }
            });
        }

        return true;
    }

    /**
     * The certificate argument is a Base64 (no wrap) encoding of PKCS12 bytes, decoded as a stream
     * while the keystore loads. The app package name serves as the keystore password both for
     * loading and for handing the keystore to the service API, so the same name must have been
     * used when the bundle was generated.
     */
    public void setupServiceClientCertificate(String certificate) throws
            CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream is = new Base64InputStream(new ByteArrayInputStream(certificate.getBytes()), Base64.NO_WRAP);
        keyStore.load(
                is,
                mContext.getPackageName().toCharArray()
        );
        mLicensingServiceApi.setCertificate(keyStore, mContext.getPackageName().toCharArray());
    }

    /**
     * headerId is the hex form of the SHA-256 of the three strings joined. For example, "com.app"
     * + "P1" + "abc" is hashed as "com.appP1abc". A null device id is joined as the text "null".
     * The CSR and key pair are made right away, not when the Call runs.
     */
    private Call<Map<String, String>> registerDevice() {
        String packageName = mContext.getApplicationContext().getPackageName();
        String deviceId = getDeviceId();
        String headerId;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((packageName + mParentLicenseId + deviceId).getBytes());
            headerId = BytesHelper.toHex(hash);
        } catch (final NoSuchAlgorithmException e) {
            // Without SHA-256 no request can be built, so this Call fails the same way in both
            // modes, wrapping the cause in LicenseException.
            return new Call<Map<String, String>>() {
                @Override
                public Map<String, String> execute() throws Exception {
                    throw new LicenseException(e);
                }

                @Override
                public void enqueue(final Callback<Map<String, String>> callback) {
                    callback.onFailure(new LicenseException(e));
                }
            };
        }

        // Element 0 of the result is treated as the CSR text, which is Base64-encoded again before
        // sending. Element 1 is the matching private key, held only in memory until the response
        // is handled.
        String[] array = VeridiumCSRUtil.generateCSR(deviceId,
                "CLIENT-DEVICE",
                packageName);
        String csr = Base64.encodeToString(array[0].getBytes(), Base64.NO_WRAP);
        final String privateKey = array[1];
        final DeviceEnrollmentRequest deviceEnrollmentRequest = new DeviceEnrollmentRequest(headerId,csr, deviceId, packageName, mParentLicenseId);

        // Any failure other than a LicenseException is wrapped in one, so callers handle a single
        // exception type.
        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                try {
                    DeviceEnrollmentResponse deviceEnrollmentResponse = mLicensingServiceApi.createLicense(deviceEnrollmentRequest).execute();
                    return handleDeviceRegistrationResponse(deviceEnrollmentResponse, privateKey);
                } catch (Exception e) {
                    if (e instanceof LicenseException) {
                        throw e;
                    } else {
                        throw new LicenseException(e);
                    }
                }
            }

            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                // Each enqueue or execute sends a fresh enrollment request that reuses the same
                // CSR and private key.
                mLicensingServiceApi.createLicense(deviceEnrollmentRequest).enqueue(new HttpCallback<DeviceEnrollmentResponse>() {
                    @Override
                    public void onSuccess(DeviceEnrollmentResponse output) {
                        try {
                            Map<String, String> response = handleDeviceRegistrationResponse(output, privateKey);
                            callback.onSuccess(response);
                        } catch (Exception e) {
                            if (e instanceof LicenseException) {
                                callback.onFailure(e);
                            } else {
                                callback.onFailure(new LicenseException(e));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onFailure(new LicenseException(throwable));
                    }
                });
            }
        };
    }

    /**
     * The two modes treat errors differently. execute falls back to cached licenses on any
     * HttpException or IOException, whatever the status code. enqueue wipes storage on 401, drops
     * only the licenses on 403, and answers every other failure with the cache as a success.
     */
    private Call<Map<String, String>> getLicenses() {
        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                try {
                    List<String> licenses = mLicensingServiceApi.getLicenses(mParentLicenseId).execute();
                    // isReport is false here, so stored usage counters survive the refresh for
                    // licenses that are still returned.
                    return storeLicense(licenses, false);
                } catch (Exception e) {
                    if (e instanceof HttpException || e instanceof IOException) {
                        Log.w(TAG, "Failed to retrieve remote licenses. Restoring licenses from cache", e);
                        return normalizeResponse(
                                mLicensingStorage.getSdkLicense(),
                                mLicensingStorage.getBiometricLicenses()
                        );
                    } else {
                        throw e;
                    }
                }
            }

            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                mLicensingServiceApi.getLicenses(mParentLicenseId).enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> licenses) {
                        callback.onSuccess(storeLicense(licenses, false));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof HttpException) {
                            HttpException e = (HttpException) t;
                            // A 401 calls clear on storage. A 403 removes only the SDK and
                            // biometric licenses. Both outcomes reach the caller as failures.
                            if (e.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (e.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        // Other HTTP codes and non-HTTP errors, such as a lost connection, still
                        // yield success with cached values. The caller therefore cannot tell fresh
                        // licenses from cached ones.
                        callback.onSuccess(normalizeResponse(
                                mLicensingStorage.getSdkLicense(),
                                mLicensingStorage.getBiometricLicenses()
                        ));
                    }
                });
            }
        };
    }

    /**
     * Builds one product report per stored license, passing counters in the order export, enroll,
     * match. Every license is reported, not only those whose window has passed.
     */
    private Call<Map<String, String>> reportLicense(Map<String, BiometricLicense> licenses) {
        final List<LicenseReportRequest.LicenseProductReport> productsReport =
                new ArrayList<>(licenses.size());
        for (BiometricLicense license : licenses.values()) {
            LicenseReportRequest.LicenseProductReport.OperationsReport operationsReport =
                    new LicenseReportRequest.LicenseProductReport.OperationsReport(
                            license.exportCount,
                            license.enrollCount,
                            license.matchCount
                    );
            LicenseReportRequest.LicenseProductReport productReport =
                    new LicenseReportRequest.LicenseProductReport(license.name, operationsReport);
            productsReport.add(productReport);
        }

        return new Call<Map<String, String>>() {
            @Override
            public Map<String, String> execute() throws Exception {
                // Unlike the enqueue path, this has no cache fallback, so any failure is thrown to
                // the caller.
                List<String> licenses = mLicensingServiceApi.submitLicenseReport(mParentLicenseId, new LicenseReportRequest(productsReport)).execute();
                // isReport is true, so every returned license restarts with zero counters and a
                // timestamp equal to its start date.
                return storeLicense(licenses, true);
            }

            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                mLicensingServiceApi.submitLicenseReport(mParentLicenseId, new LicenseReportRequest(productsReport)).enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> licenses) {
                        // Catches runtime errors from storeLicense, such as a license entry
                        // missing from the map, and reports them as failures instead of letting
                        // them escape the HTTP callback.
                        try {
                            callback.onSuccess(storeLicense(licenses, true));
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to handle license reporting response", e);
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.w(TAG, "Failed to submit license report", t);
                        // Uses the same 401 and 403 handling as getLicenses. Any other failure is
                        // answered with cached licenses as a success, so counters stay in storage
                        // for a later report.
                        if (t instanceof HttpException) {
                            HttpException e = (HttpException) t;
                            if (e.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (e.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        callback.onSuccess(normalizeResponse(
                                mLicensingStorage.getSdkLicense(),
                                mLicensingStorage.getBiometricLicenses()
                        ));
                    }
                });
            }
        };
    }

    /**
     * The certificate is stored before it is installed. If installing it then throws, storage
     * already holds it, and isDeviceRegistered will report the device as registered on the next
     * load. The licenses are stored as a report, so all counters start at zero.
     */
    private Map<String, String> handleDeviceRegistrationResponse(DeviceEnrollmentResponse deviceEnrollmentResponse, String privateKey) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, LicenseValidationException {
        String certificateBase64 = new String(Base64.decode(deviceEnrollmentResponse.clientCertificate, Base64.NO_WRAP));
        String p12 = VeridiumCSRUtil.generateP12(privateKey, certificateBase64, mContext.getPackageName());
        mLicensingStorage.putCertificate(p12);
        setupServiceClientCertificate(p12);
        return storeLicense(deviceEnrollmentResponse.signedLicenses, true);
    }

    /**
     * Registration depends only on a stored certificate. Removing it makes the next loadLicenses
     * register the device again.
     */
    private boolean isDeviceRegistered() {
        return mLicensingStorage.getCertificate() != null;
    }

    /**
     * Returns true as soon as any license's window has strictly passed. For example, with
     * lastReportTimestamp 1,000,000 and reportingThreshold 250,000, reporting is needed once the
     * clock passes 1,250,000 ms. An empty map gives false.
     */
    private boolean isReportingRequired(Map<String, BiometricLicense> biometricLicenses) {

        long currentTimeStamp = new Date().getTime();
        for (String key : biometricLicenses.keySet()) {

            BiometricLicense biometricLicense = biometricLicenses.get(key);

            if (biometricLicense.lastReportTimestamp + biometricLicense.reportingThreshold < currentTimeStamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the stored biometric set with only the licenses in this response. A license missing
     * from the response is dropped along with its counters. Entries that fail validation or have a
     * type other than SDK or BIOLIBS are skipped. If several SDK entries arrive, the last one
     * wins.
     */
    private Map<String, String> storeLicense(List<String> licenses, boolean isReport) {
        Map<String, BiometricLicense> storedBiometricLicenses = new HashMap<>();

        Map<String, BiometricLicense> biometricLicensesMap = mLicensingStorage.getBiometricLicenses();
        String sdkLicense = null;
        for (String signedLicense : licenses) {
            String validSignedLicense = signedLicense;
            try {
                License license = extractLicense(validSignedLicense);
                if ("SDK".equals(license.type)) {
                    sdkLicense = validSignedLicense;
                } else if ("BIOLIBS".equals(license.type)) {
                    // Counters are kept only on a plain refresh of a license already in storage. A
                    // report response, or a license not seen before, starts from zero.
                    if (biometricLicensesMap.containsKey(license.name) && !isReport) {
                        BiometricLicense biometricLicenseFromStorage = biometricLicensesMap.get(license.name);
                        BiometricLicense biometricLicense = new BiometricLicense(
                                license.name,
                                validSignedLicense,
                                biometricLicenseFromStorage.reportingThreshold,
                                biometricLicenseFromStorage.enrollCount,
                                biometricLicenseFromStorage.matchCount,
                                biometricLicenseFromStorage.exportCount,
                                biometricLicenseFromStorage.lastReportTimestamp
                        );
                        storedBiometricLicenses.put(license.name, biometricLicense);
                    } else {
                        // A quarter of the validity span, using integer division. For example,
                        // start 0 and expiration 400,000,000 give 100,000,000. This value is
                        // compared with milliseconds from Date.getTime() in isReportingRequired.
                        long reportingThreshold = (license.expirationDate - license.startDate) / 4;
                        BiometricLicense biometricLicense = new BiometricLicense(
                                license.name,
                                validSignedLicense,
                                reportingThreshold,
                                0,
                                0,
                                0,
                                license.startDate
                        );
                        storedBiometricLicenses.put(license.name, biometricLicense);
                    }
                }
            } catch (LicenseValidationException e) {
                Log.w(TAG, "Validation failed for license=" + validSignedLicense, e);
                continue;
            }
        }
        // With no valid SDK license in the response, any previously stored one is removed, not
        // kept.
        if (sdkLicense == null) {
            mLicensingStorage.removeSdkLicense();
        } else {
            mLicensingStorage.putSdkLicense(sdkLicense);
        }
        mLicensingStorage.putBiometricLicenses(storedBiometricLicenses);

        return normalizeResponse(
                sdkLicense,
                storedBiometricLicenses
        );
    }

    /**
     * The SDK license goes in first, so a biometric license named "SDK" would overwrite it. A null
     * map is treated as empty.
     */
    private Map<String, String> normalizeResponse(String sdkLicense, Map<String, BiometricLicense> biometricLicensesMap) {
        Map<String, String> licenses = new HashMap<>();
        if (sdkLicense != null) {
            licenses.put("SDK", sdkLicense);
        }
        if (biometricLicensesMap != null) {
            for (String key : biometricLicensesMap.keySet()) {
                BiometricLicense biometricLicense = biometricLicensesMap.get(key);
                licenses.put(key, biometricLicense.signedLicense);
            }
        }
        return licenses;
    }


    /**
     * Gson yields null for null input, and that case is reported as a cryptographic failure.
     * Callers such as storeLicense skip the entry instead of failing the whole response.
     */
    License extractLicense(String signedLicense) throws LicenseValidationException {
        String licenseFeaturesJson = LicensingWrapper.extractLicenceFeatures(signedLicense);
        License license = mGson.fromJson(licenseFeaturesJson, License.class);
        if (license == null) {
            throw new LicenseValidationException(
                    "License was corrupted",
                    LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode()
            );
        }
        return license;
    }

    /**
     * The Android ID feeds the registration hash, the CSR subject argument and the enrollment
     * request.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(
                mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

}
