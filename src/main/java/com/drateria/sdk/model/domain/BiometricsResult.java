/*
 * Pairs each sample of one uid with the output digested from it. addResult appends both under the
 * object's lock, so index i in the two lists always belongs to the same capture, and count and
 * getOutputs read under that same lock.
 */
package com.drateria.sdk.model.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The samples of one biometric component and the outputs digested from them, in order.
 */
public class BiometricsResult<InputType> {

    private final String uid;
    private final List<InputType> samples = new ArrayList<>();
    private final List<byte[]> outputs = new ArrayList<>();

    public BiometricsResult(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public synchronized void addResult(InputType sample, byte[] output) {
        samples.add(sample);
        outputs.add(output);
    }

    public synchronized int count() {
        return outputs.size();
    }

    /**
     * Returns a fresh outer array, but the inner byte arrays are the stored ones.
     */
    public synchronized byte[][] getOutputs() {
        return outputs.toArray(new byte[outputs.size()][]);
    }

    /**
     * Appends the entries of other and returns this result.
     */
    public BiometricsResult<InputType> merge(BiometricsResult<InputType> other) {
        List<InputType> otherSamples;
        List<byte[]> otherOutputs;
        // Copies other's lists under other's lock, then appends them under this lock. Holding one
        // lock at a time means two results merging into each other cannot deadlock.
        synchronized (other) {
            otherSamples = new ArrayList<>(other.samples);
            otherOutputs = new ArrayList<>(other.outputs);
        }
        synchronized (this) {
            samples.addAll(otherSamples);
            outputs.addAll(otherOutputs);
        }
        return this;
    }
}
