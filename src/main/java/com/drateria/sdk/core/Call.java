package com.drateria.sdk.core;

/**
 * A request that can be run on the calling thread or in the background.
 */
public interface Call<T> {

    T execute() throws Exception;

    void enqueue(Callback<T> callback);
}
