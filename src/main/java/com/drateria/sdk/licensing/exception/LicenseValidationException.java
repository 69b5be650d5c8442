package com.drateria.sdk.licensing.exception;

/**
 * A licence the verifier refused, with the verifier's code.
 */
public class LicenseValidationException extends LicenseException {

    private final int code;

    public LicenseValidationException(String message, int code) {
        super(message + " (code " + code + ")");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
