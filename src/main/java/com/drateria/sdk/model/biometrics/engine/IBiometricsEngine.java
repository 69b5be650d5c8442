/*
 * Contract for an engine that runs processors over a sampler's samples. Processors are added
 * first. start then takes a sampler factory and a listener, may throw BiometricsException, and
 * leads through pause, resume and stop. getState, getErrorCode and getErrorMessage expose the
 * engine's status to callers.
 */
package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;

/**
 * Runs biometric processors over the samples of a sampler and reports to a listener.
 */
public interface IBiometricsEngine<InputType, SubjectType> {

    /**
     * Varargs, so several processors can be added in one call.
     */
    IBiometricsEngine<InputType, SubjectType> addProcessors(ModularBiometricProcessor<InputType, SubjectType>... processors);

    void start(IBiometricSamplerFactory<InputType, SubjectType> factory, IBiometricsEngineListener<InputType> listener) throws BiometricsException;

    void pause();

    void resume() throws BiometricsException;

    void stop() throws BiometricsException;

    BiometricsEngineState getState();

    long getTimeout();

    /**
     * Varargs, so several states can be passed in one call.
     */
    boolean isInState(BiometricsEngineState... states);

    int getErrorCode();

    String getErrorMessage();

    void setEngineListener(IBiometricsEngineListener<InputType> listener);
}
