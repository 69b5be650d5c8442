/*
 * STAND-IN for the maker's closed licence verifier (it decodes and checks signed licences and
 * messages). This replacement cannot verify anything: it refuses every licence and every message
 * (never a success code, whatever the input), calls no listener, and decodes no licence features.
 */
package com.drateria.sdk.licensing;

import android.content.Context;

import com.drateria.sdk.model.domain.LicenseStatus;

public final class LicensingWrapper {

    private LicensingWrapper() {
    }

    /**
     * @return the verifier's code: never 0 (valid) here, always a cryptographic failure
     */
    public static int validateLicence(Context context, String licence, ILicensingListener listener) {
        return LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode();
    }

    public static int decryptMessage(Context context, String message, ILicensingListener listener) {
        return LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode();
    }

    /**
     * @return the licence's features as JSON; null, as for a licence that cannot be decoded
     */
    public static String extractLicenceFeatures(String licence) {
        return null;
    }
}
