/*
 * Immutable outcome of handling a result: success flag, error flag, code and description.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling;

/**
 * What a result handler made of a result: a success, a failure, or an error.
 */
public class BiometricOutcome {

    private final boolean success;
    private final boolean isError;
    private final int code;
    private final String strDescription;

    /**
     * Sets isError to false, so only the four-argument constructor can mark an outcome as an
     * error.
     */
    public BiometricOutcome(boolean success, int code, String strDescription) {
        this(success, false, code, strDescription);
    }

    public BiometricOutcome(boolean success, boolean isError, int code, String strDescription) {
        this.success = success;
        this.isError = isError;
        this.code = code;
        this.strDescription = strDescription;
    }

    public boolean getSuccess() {
        return success;
    }

    public boolean getIsError() {
        return isError;
    }

    public int getCode() {
        return code;
    }

    public String getStrDescription() {
        return strDescription;
    }
}
