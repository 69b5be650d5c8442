package com.drateria.sdk.model.biometrics.exception;

/**
 * A failure of the biometric engine or of one of its processors, with its error code.
 */
public class BiometricsException extends Exception {

    private final int errorCode;

    public BiometricsException(String message) {
        this(message, 0);
    }

    public BiometricsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public BiometricsException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
