package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * One step of the engine: finds a subject in basic samples and digests detailed samples of it.
 */
public interface IBiometricProcessor<InputType, SubjectType> {

    long getTimeout();

    void init() throws BiometricsException;

    void pause();

    void resume() throws BiometricsException;

    String getUID();

    SubjectType detectSubject(InputType sample) throws BiometricsException;

    boolean processSample(InputType sample) throws BiometricsException;

    BiometricsResult<InputType> getResults();

    void uninit();

    void addSampleListener(ISamplingMessageListener listener);
}
