package com.drateria.sdk.model.biometrics.validation;

/**
 * Tells whether the device supports a biometric component. Implementations are loaded by class
 * name and need a public no-arg constructor.
 */
public interface IBiometricsValidator {

    boolean isAvailable();

    boolean isEnrollmentSupported();
}
