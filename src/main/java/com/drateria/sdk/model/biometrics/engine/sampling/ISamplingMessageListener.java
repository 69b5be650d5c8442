package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * Marks a sampler that processors may send messages to; the engine hands every processor its
 * sampler as this type, so a sampler must implement it.
 */
public interface ISamplingMessageListener {
}
