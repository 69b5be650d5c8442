package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * The source of samples (e.g. camera frames): basic samples to look for a subject in, then
 * detailed samples of a found subject.
 */
public interface IBiometricSampler<InputType, SubjectType> {

    void init(ISamplerErrorListener errorListener);

    void uninit();

    void startSampling(ISamplingReadyListener<InputType> listener);

    void startDetailedSampling(IDetailedSamplingReadyListener<InputType, SubjectType> listener);
}
