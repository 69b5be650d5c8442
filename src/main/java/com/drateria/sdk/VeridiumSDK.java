/*
 * Records a model factory, initializes and registers feature modules, checks the SDK license, and
 * hands out lazily built IVeridiumSDK instances. init does this synchronously. initAsync first
 * migrates stored online licenses and prepares the licensing manager's enforcer, then loads
 * licenses asynchronously and reports the outcome through a callback. Both paths write the static
 * license status and model factory. getSingleton and getMultiton later use that factory to build
 * VeridiumSDKImpl objects, so they depend on a successful init path having set sModelFactory
 * first. Otherwise createModel is called on null.
 */
package com.drateria.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.drateria.sdk.core.Callback;
import com.drateria.sdk.defaultdata.SecureKVStore;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.licensing.ILicensingListener;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.security.MasterKeys;
import com.drateria.sdk.security.SimpleAndroidKeyStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class VeridiumSDK {

    private static final String LOG_TAG = VeridiumSDK.class.getName();
    /**
     * Tag-keyed instance cache filled by getMultiton. The synchronized wrapper makes single reads
     * and writes atomic, but getMultiton still locks on the class so its check-then-put cannot
     * build two instances for one tag.
     */
    private static final Map<String, IVeridiumSDK> instancesMap = Collections.synchronizedMap(new HashMap<String, IVeridiumSDK>());
    /**
     * Registered modules keyed by getId(). A second module with the same id replaces the first,
     * and getModules hands out copies of this map.
     */
    private static final Map<String, IVeridiumSDKModuleInitializer> sModules = Collections.synchronizedMap(new HashMap<String, IVeridiumSDKModuleInitializer>());
    /**
     * Volatile so the double-checked locking in getSingleton publishes a fully constructed
     * instance to other threads.
     */
    private static volatile IVeridiumSDK singletonInstance;
    /**
     * init sets this to the caller's factory right away. initAsync sets it to a license-enforcing
     * wrapper only after the loaded SDK license passes.
     */
    private static IVeridiumSDKModelFactory sModelFactory;
    private static LicensingManager sLicensingManager;
    /**
     * Stays NOT_VERIFIED as long as every license passed to validateLicence is null or blank,
     * because that method returns before writing it.
     */
    private static volatile LicenseStatus licenseStatus = LicenseStatus.NOT_VERIFIED;

    /**
     * Initialize the SDK.
     *
     * @param appContext    The application context object. Cannot be null.
     * @param modelFactory  Your custom factory implementation.
     * @param modules       The {@link IVeridiumSDKModuleInitializer} list, separated by commas or an array
     * @throws SDKInitializationException in case the initialization is not successful.
     */
    public static void init(Context appContext, IVeridiumSDKModelFactory modelFactory, IVeridiumSDKModuleInitializer... modules) throws SDKInitializationException {
        if (appContext == null) {
            throw new IllegalArgumentException("appContext is null");
        }
        if (modelFactory == null) {
            throw new IllegalArgumentException("model factory is null");
        }

        // Stored before any module runs or the license is checked, so the factory stays set even
        // if init later throws.
        sModelFactory = modelFactory;

        sLicensingManager = LicensingManager.getInstance(appContext);

        final long t = System.nanoTime();
        if (modules != null) {
            for (IVeridiumSDKModuleInitializer module : modules) {
                try {
                    final long t2 = System.nanoTime();
                    // A module is put into the registry only after initializeModule returns. Any
                    // Throwable, including Errors, aborts the loop as an
                    // SDKInitializationException, while modules registered earlier stay
                    // registered.
                    module.initializeModule(appContext);
                    sModules.put(module.getId(), module);
                    Log.d(LOG_TAG, "Initialized " + module.toString() + " in " + ((System.nanoTime() - t2) / 1000000) + "ms");
                } catch (Throwable e) {
                    throw new SDKInitializationException(e);
                }
            }
        }
        // validate licence
        IVeridiumSDKModel model = modelFactory.createModel("license_check");
        // The license comes from a model built with the tag "license_check". init only records the
        // resulting status here and returns normally whatever it is; getLicenceStatus exposes it.
        validateLicence(appContext, model.getLicense());
        // Nanoseconds are turned into milliseconds by integer division, so 2,500,000 ns logs as
        // 2ms.
        Log.d(LOG_TAG, "Total SDK initializeModule time: " + ((System.nanoTime() - t) / 1000000) + "ms");
    }

    public static void initAsync(final Context appContext, final IVeridiumSDKModelFactory modelFactory,
                                 final IVeridiumSDKInitializerCallback callback,
                                 final IVeridiumSDKModuleInitializer... initializers) {
        if (appContext == null) {
            throw new IllegalArgumentException("appContext must not be null");
        }
        if (modelFactory == null) {
            throw new IllegalArgumentException("modelFactory must not be null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        // Runs before the licensing manager and the new store are opened, so legacy values are
        // already in the "com.drateria.sdk.online-license" preferences when the enforcer is
        // initialized.
        migrateOnlineLicenses(appContext);
        sLicensingManager = LicensingManager.getInstance(appContext);

        IVeridiumSDKModel onlineLicenseModel = modelFactory.createModel("com.drateria.sdk.online-license");
        // Uses the same name as the preferences that migrateOnlineLicenses fills.
        SecureKVStore secureKVstore = new SecureKVStore(appContext, "com.drateria.sdk.online-license");
        String onlineLicense = onlineLicenseModel.getLicense();

        try {
            // A failure here goes to the callback and returns before any asynchronous work starts;
            // nothing is thrown to the caller.
            sLicensingManager.initializeLicenseEnforcer(secureKVstore, onlineLicense);
        } catch (SDKInitializationException e) {
            callback.onInitFailed(e);
            return;
        }
        // The loaded map goes from license name to license string. An "SDK" entry is mandatory,
        // and other keys are matched against module ids below.
        sLicensingManager.loadLicenses().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                if (!result.containsKey("SDK")) {
                    callback.onInitFailed(new SDKInitializationException("SDK license not found!"));
                    return;
                }
                try {
                    String sdkLicense = result.get("SDK");

                    // An empty or blank "SDK" value makes validateLicence return early and leaves
                    // the previous status. For example NOT_VERIFIED then reaches the failure
                    // branch below.
                    validateLicence(appContext, sdkLicense);
                    // Only SUCCESS_WITH_GRACE, SUCCESS and ALREADY_INITIALIZED go on to module
                    // setup. Any other status fails with its numeric code.
                    if (licenseStatus == LicenseStatus.SUCCESS_WITH_GRACE) {
                        Log.i(LOG_TAG, "VeridiumSDK Init with grace period");
                    } else if (licenseStatus != LicenseStatus.SUCCESS &&
                            licenseStatus != LicenseStatus.ALREADY_INITIALIZED) {
                        callback.onInitFailed(new SDKInitializationException("VeridiumSDK failed to init. Code:" + licenseStatus.getCode()));
                        return;
                    } else {
                        Log.d(LOG_TAG, "VeridiumSDK Successful init");
                    }

                    // From here on every model built for getSingleton or getMultiton reports this
                    // SDK license, whatever the caller's own models return.
                    sModelFactory = createLicenseEnforcerModelFactory(modelFactory, sdkLicense);
                    // A null initializer array counts as success with no modules. Modules set up
                    // on this path are never added to sModules.
                    if (initializers == null) {
                        callback.onInitSuccessful();
                        return;
                    }
                    for (IVeridiumSDKModuleInitializer initializer : initializers) {
                        String id = initializer.getId();
                        // A module whose id has a loaded license receives it before initializing.
                        // Others initialize with whatever license they already hold.
                        if (id != null && result.containsKey(id)) {
                            initializer.setLicense(result.get(id));
                            initializer.initializeModule(appContext);
                        } else {
                            initializer.initializeModule(appContext);
                        }
                    }
                    callback.onInitSuccessful();
                } catch (Exception e) {
                    if (e instanceof SDKInitializationException) {
                        callback.onInitFailed((SDKInitializationException) e);
                    } else {
                        callback.onInitFailed(new SDKInitializationException(e));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (e instanceof SDKInitializationException) {
                    callback.onInitFailed((SDKInitializationException) e);
                } else {
                    callback.onInitFailed(new SDKInitializationException(e));
                }
            }
        });
    }

    /**
     * Blank or null licenses leave the static status untouched. Otherwise the wrapper's integer
     * result is mapped through LicenseStatus.resolve, and the listener only logs the returned
     * specs.
     */
    private static void validateLicence(Context context, String licence) {
        if (licence == null || "".equals(licence.trim())) {
            return;
        }
        // validate the license
        int licenseStatus = LicensingWrapper.validateLicence(context, licence, new ILicensingListener() {
            @Override
            public void onSuccess(String specs) {
                Log.d(LOG_TAG, "Received license validation data=" + specs);
            }
        });
        // Qualified with the class name because the local int shadows the static field.
        VeridiumSDK.licenseStatus = LicenseStatus.resolve(licenseStatus);
    }

    public static LicenseStatus getLicenceStatus() {
        return licenseStatus;
    }

    /**
     * Get the singleton {@link IVeridiumSDK} object.
     *
     * @return The {@link IVeridiumSDK} instance.
     * @throws LicenseException in case there's a problem with the licence restrictions.
     */
    public static IVeridiumSDK getSingleton() throws LicenseException {
        // Double-checked locking, with the model built under a null tag. A LicenseException from
        // the VeridiumSDKImpl constructor leaves the field null, so the next call tries again.
        if (singletonInstance == null) {
            synchronized (VeridiumSDK.class) {
                if (singletonInstance == null) {
                    singletonInstance = new VeridiumSDKImpl(sModelFactory.createModel(null));
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Get an instance of {@link IVeridiumSDK} for the specific tag.
     *
     * @param tag The tag that identifies the instance.
     * @return The instance requested or a singleton instance if the tag is null.
     * @throws LicenseException in case there's a problem with the licence restrictions.
     */
    public static IVeridiumSDK getMultiton(String tag) throws LicenseException {
        // Null or blank tags fall back to the singleton. Tags are trimmed, so " a " and "a" share
        // one instance.
        if (tag == null || "".equals(tag.trim())) {
            return getSingleton();
        }
        tag = tag.trim();
        // The re-check under the class lock stops two threads from each building an instance for
        // the same tag. A constructor that throws stores nothing.
        if (!instancesMap.containsKey(tag)) {
            synchronized (VeridiumSDK.class) {
                if (!instancesMap.containsKey(tag)) {
                    IVeridiumSDK instance = new VeridiumSDKImpl(sModelFactory.createModel(tag));
                    instancesMap.put(tag, instance);
                }
            }
        }
        return instancesMap.get(tag);
    }

    /**
     * Each createModel call builds a fresh model from the caller's factory and keeps its tag,
     * context, store factory and configuration. Only getLicense is replaced, and it always returns
     * sdkLicense.
     */
    private static IVeridiumSDKModelFactory createLicenseEnforcerModelFactory(final IVeridiumSDKModelFactory originalFactory, final String sdkLicense) {
        IVeridiumSDKModelFactory licenseEnforcerModelFactory = new IVeridiumSDKModelFactory() {
            @Override
            public IVeridiumSDKModel createModel(String tag) {
                final IVeridiumSDKModel originalModel = originalFactory.createModel(tag);
                return new BaseVeridiumSDKModel(originalModel.getTag(), originalModel.getContext(), originalModel.getStoreFactory()) {
                    @Override
                    public String getLicense() {
                        return sdkLicense;
                    }

                    @Override
                    public IConfiguration getConfiguration() {
                        return originalModel.getConfiguration();
                    }
                };
            }
        };
        return licenseEnforcerModelFactory;
    }

    /**
     * Add modules to the list of registered modules.
     */
    public static void addModules(IVeridiumSDKModuleInitializer... modules) {
        // Only a null array is rejected. A null element fails on getId() with a
        // NullPointerException.
        if (modules == null) {
            throw new IllegalArgumentException("Module list cannot be null");
        }
        for(IVeridiumSDKModuleInitializer module : modules) {
            sModules.put(module.getId(), module);
        }
    }

    /**
     * Removes a module from the list of registered modules.
     */
    public static void removeModule(IVeridiumSDKModuleInitializer module) {
        // Removes whatever module is registered under this id, even if it is a different object
        // than the one passed.
        sModules.remove(module.getId());
    }

    public static Map<String, IVeridiumSDKModuleInitializer> getModules() {
        // Returns a copy, so callers cannot change the registry through the result.
        return new HashMap<>(sModules);
    }

    /**
     * Moves up to four known entries from the older "license-enforcer" store into the
     * "com.drateria.sdk.online-license" store, then clears the old store. Any other keys are
     * dropped with the clear.
     */
    private static void migrateOnlineLicenses(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        try {
            SimpleAndroidKeyStore keyStore;
            // API 23 and above use the no-argument key store, while older levels need a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyStore = SimpleAndroidKeyStore.Impl.newInstance();
            } else {
                keyStore = SimpleAndroidKeyStore.Impl.newInstance(context);
            }
            String[] keys = new String[]{"key_version", "key_device_certificate",
                    "key_sdk_license", "key_biometric_licenses"};
            // Without the old store's key there is nothing readable to migrate.
            SecretKey encryptionKey = (SecretKey) keyStore.getKey("crypto_key_license-enforcer");
            if (encryptionKey == null) {
                return;
            }
            SharedPreferences previousPreferences = new SecurePreferences(context.getSharedPreferences("license-enforcer",
                    Context.MODE_PRIVATE), encryptionKey);
            // Returning here also skips creating the new master key when the old store is empty.
            if (previousPreferences.getAll().isEmpty()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The master key is created first so that SecurePreferences.create can find it by
                // the same alias.
                MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec("com.drateria.sdk.online-license__prefs_master_key__"));
            } else {
                MasterKeys.getOrCreate(MasterKeys.createRSAMasterKeySpec(context, "com.drateria.sdk.online-license__prefs_master_key__"));
            }
            SharedPreferences newPrefs = SecurePreferences.create(context.getSharedPreferences("com.drateria.sdk.online-license", Context.MODE_PRIVATE), "com.drateria.sdk.online-license__prefs_master_key__");
            SharedPreferences.Editor newPrefsEditor = newPrefs.edit();
            // Only these four keys are copied, and any that are absent are skipped.
            for (String key : keys) {
                String value = previousPreferences.getString(key, null);
                if (value != null) {
                    newPrefsEditor.putString(key, value);
                }
            }
            // New values are written before the old store is cleared. apply() updates memory at
            // once and writes to disk asynchronously.
            newPrefsEditor.apply();
            previousPreferences.edit().clear().apply();
        } catch (Exception x) {
            // migration is best-effort; failures are ignored
        }
    }
}
