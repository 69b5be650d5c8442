/*
 * Turns one sample into a byte array, signalling failure with BiometricsException.
 */
package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;

public interface IBiometricDigestTemplateMethod<InputType> {

    byte[] digestTemplateMethod(InputType sample) throws BiometricsException;
}
