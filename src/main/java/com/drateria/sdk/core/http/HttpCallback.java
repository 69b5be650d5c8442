package com.drateria.sdk.core.http;

import com.drateria.sdk.core.Callback;

/**
 * The outcome of an {@link HttpCall}; an HTTP error status arrives as an {@link HttpException}.
 */
public interface HttpCallback<T> extends Callback<T> {
}
