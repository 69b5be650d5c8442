package com.drateria.sdk.licensing;

/**
 * Receives the decoded data of a licence or message the verifier accepted.
 */
public interface ILicensingListener {

    void onSuccess(String specs);
}
