package com.drateria.sdk.core.http;

import java.io.IOException;

/**
 * An HTTP answer outside 2xx, with its status code.
 */
public class HttpException extends IOException {

    private final int code;

    public HttpException(int code, String message) {
        super("HTTP " + code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
