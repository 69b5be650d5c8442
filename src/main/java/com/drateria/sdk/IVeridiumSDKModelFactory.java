package com.drateria.sdk;

/**
 * Supplied by the host app: creates the model of the SDK instance with the given tag.
 */
public interface IVeridiumSDKModelFactory {

    IVeridiumSDKModel createModel(String tag);
}
