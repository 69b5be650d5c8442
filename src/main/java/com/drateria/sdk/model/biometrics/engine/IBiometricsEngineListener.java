package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Map;

/**
 * Engine events, called on the main thread.
 */
public interface IBiometricsEngineListener<InputType> {

    /**
     * The sampler is ready; sampling starts when the listener calls readyToSample.
     */
    void onSamplingReady(ICallback readyToSample);

    void onComplete(Map<String, BiometricsResult<InputType>> results);

    void onFailure(int code, String message);

    void onCancelled();

    void onTimeout();

    void onError(int code, String message);
}
