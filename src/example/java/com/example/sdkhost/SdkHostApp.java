package com.example.sdkhost;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;

/**
 * The host app's part in using the SDK: its model factory (with the licence string the app was
 * given) and a biometric module. The examples of this package share it.
 */
public final class SdkHostApp {

    /** The licence string the host app ships with; the licence verifier decides on it. */
    public static final String LICENCE = "HOST-APP-LICENCE-1";

    private SdkHostApp() {
    }

    /**
     * Every model carries {@link #LICENCE} and offers the given components.
     */
    public static IVeridiumSDKModelFactory modelFactory(final Context context, final MetaBiometricComponent... components) {
        return new IVeridiumSDKModelFactory() {
            @Override
            public IVeridiumSDKModel createModel(String tag) {
                return new BaseVeridiumSDKModel(tag, context, null) {
                    @Override
                    public String getLicense() {
                        return LICENCE;
                    }

                    @Override
                    public IConfiguration getConfiguration() {
                        return new IConfiguration() {
                            @Override
                            public MetaBiometricComponent[] detectComponents() {
                                return components;
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * A module of the host; one built with failing=true cannot start (its initializeModule throws).
     */
    public static class HostModule implements IVeridiumSDKModuleInitializer {
        private final String id;
        private final boolean failing;
        private String license;
        public int initCount;

        public HostModule(String id, boolean failing) {
            this.id = id;
            this.failing = failing;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void initializeModule(Context context) throws SDKInitializationException {
            initCount++;
            if (failing) {
                throw new SDKInitializationException("module " + id + " cannot start on this device");
            }
            Log.d("SdkHostApp", "module " + id + " initialized, licence " + license);
        }

        @Override
        public void setLicense(String license) {
            this.license = license;
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public String toString() {
            return "HostModule{" + id + "}";
        }
    }
}
