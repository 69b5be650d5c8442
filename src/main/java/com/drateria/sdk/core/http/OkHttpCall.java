package com.drateria.sdk.core.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs a request with OkHttp and parses a 2xx body with Gson; any other status is an
 * {@link HttpException} with that code.
 */
public class OkHttpCall<T> implements HttpCall<T> {

    private final OkHttpClient mClient;
    private final Gson mGson;
    private final Request mRequest;
    private final Type mType;

    public OkHttpCall(OkHttpClient client, Gson gson, Request request, Type type) {
        mClient = client;
        mGson = gson;
        mRequest = request;
        mType = type;
    }

    @Override
    public T execute() throws IOException {
        try (Response response = mClient.newCall(mRequest).execute()) {
            return parse(response);
        }
    }

    @Override
    public void enqueue(final HttpCallback<T> callback) {
        mClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try {
                    result = parse(response);
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                } finally {
                    response.close();
                }
                callback.onSuccess(result);
            }
        });
    }

    private T parse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), response.message());
        }
        ResponseBody body = response.body();
        try {
            return mGson.fromJson(body.charStream(), mType);
        } catch (JsonParseException e) {
            throw new IOException("Malformed response body", e);
        }
    }
}
