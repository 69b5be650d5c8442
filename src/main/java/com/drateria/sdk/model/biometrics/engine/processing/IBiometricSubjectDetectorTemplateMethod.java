package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;

public interface IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> {

    /**
     * @return the subject found in the sample, or null when there is none
     */
    SubjectType detectSubjectTemplateMethod(InputType sample) throws BiometricsException;
}
