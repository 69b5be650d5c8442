package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

/**
 * Answer to the device registration: the signed client certificate (Base64) and the licences.
 */
public class DeviceEnrollmentResponse {
    public String clientCertificate;
    public List<String> signedLicenses;
}
