/*
 * Immutable request body that pairs the device's CSR with a header id, device id, app package name
 * and parent licence id, all set once in the constructor.
 */
package com.drateria.sdk.internal.licensing.ws.model;

/**
 * Body of the device registration: the device's CSR for its client certificate.
 */
public class DeviceEnrollmentRequest {
    public final String headerId;
    public final String csr;
    public final String deviceId;
    public final String packageName;
    public final String parentLicenseId;

    public DeviceEnrollmentRequest(String headerId, String csr, String deviceId, String packageName,
                                   String parentLicenseId) {
        this.headerId = headerId;
        this.csr = csr;
        this.deviceId = deviceId;
        this.packageName = packageName;
        this.parentLicenseId = parentLicenseId;
    }
}
