package com.drateria.sdk.licensing;

import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.licensing.exception.LicenseValidationException;

/**
 * Checks licences and signed messages through the licence verifier.
 */
public interface LicensingService {

    /**
     * @return what the verifier hands back for a valid licence
     * @throws LicenseException when the verifier refuses the licence
     */
    String validateLicence(String license) throws LicenseException;

    String verifyMessage(String message) throws LicenseValidationException;

    /**
     * @return the licence's features as JSON, or null when it cannot be decoded
     */
    String extractLicenceFeatures(String licence);
}
