package com.drateria.sdk.core.http;

import java.io.IOException;

/**
 * One HTTP request whose answer is parsed into T.
 */
public interface HttpCall<T> {

    /**
     * @throws HttpException for an answer outside 2xx; IOException when the request fails
     */
    T execute() throws IOException;

    void enqueue(HttpCallback<T> callback);
}
