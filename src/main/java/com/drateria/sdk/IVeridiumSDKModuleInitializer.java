package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.exception.SDKInitializationException;

/**
 * A biometric module the SDK initializes and registers under its id.
 */
public interface IVeridiumSDKModuleInitializer {

    String getId();

    void initializeModule(Context context) throws SDKInitializationException;

    void setLicense(String license);

    String getVersion();
}
