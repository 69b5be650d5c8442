package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.biometrics.config.IConfiguration;

/**
 * What one SDK instance is built from: its tag, context, licence and component configuration.
 */
public interface IVeridiumSDKModel {

    String getLicense();

    String getTag();

    Context getContext();

    Object getStoreFactory();

    IConfiguration getConfiguration();
}
