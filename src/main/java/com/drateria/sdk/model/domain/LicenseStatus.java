package com.drateria.sdk.model.domain;

/**
 * Result of a licence validation; the codes are those of the licence verifier (0 = valid).
 */
public enum LicenseStatus {
    NOT_VERIFIED(-1),
    SUCCESS(0),
    SUCCESS_WITH_GRACE(1),
    ALREADY_INITIALIZED(2),
    CRYPTOGRAPHIC_FAILURE(3);

    private final int code;

    LicenseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A code the verifier does not define counts as not verified.
     */
    public static LicenseStatus resolve(int code) {
        for (LicenseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return NOT_VERIFIED;
    }
}
