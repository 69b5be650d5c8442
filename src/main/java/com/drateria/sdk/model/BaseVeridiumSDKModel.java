/*
 * Abstract model that keeps the tag, context and store factory given to its constructor. The
 * getters return them unchanged. Subclasses must implement getLicense and getConfiguration.
 */
package com.drateria.sdk.model;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;

/**
 * Holds the tag, context and store factory of a model; subclasses supply the licence and the
 * component configuration.
 */
public abstract class BaseVeridiumSDKModel implements IVeridiumSDKModel {

    private final String tag;
    private final Context context;
    /**
     * Kept as a plain Object; this class only stores and returns it.
     */
    private final Object storeFactory;

    public BaseVeridiumSDKModel(String tag, Context context, Object storeFactory) {
        this.tag = tag;
        this.context = context;
        this.storeFactory = storeFactory;
    }

    @Override
    public abstract String getLicense();

    @Override
    public abstract IConfiguration getConfiguration();

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Object getStoreFactory() {
        return storeFactory;
    }
}
