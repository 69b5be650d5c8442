/*
 * Each test configures ModularBiometricProcessor instances through processor(), starts the engine,
 * and waits for listener events or frame counts. Frames are posted to the main looper while the
 * engine works on its own threads, so the helpers alternate idling the looper with short sleeps,
 * each loop capped at 10 s of wall time. Events records every callback as a string, and the
 * assertions compare those strings together with the engine's state and error code.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.biometrics.results.handling.CacheResultsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine over a camera-like sampler: frames are numbered and arrive on the main thread; a
 * subject ("hand") is seen in even frames; a frame digests to its number.
 */
@RunWith(RobolectricTestRunner.class)
public class DecentralizedBiometricsEngineImplTest {

    private final FrameSampler sampler = new FrameSampler();
    private final Events events = new Events();
    /**
     * JUnit makes a new test instance for each test, so every test gets a new sampler, listener
     * and engine.
     */
    private final DecentralizedBiometricsEngineImpl<Integer, String> engine = new DecentralizedBiometricsEngineImpl<>();

    @Test
    public void runsEachProcessorInTurnAndCompletesWithTheirResults() throws Exception {
        // A one-element array lets the detector lambda record the thread it runs on.
        final Thread[] worker = new Thread[1];
        ModularBiometricProcessor<Integer, String> face = processor("VFACE", 1, 3);
        face.setSubjectDetector(sample -> {
            worker[0] = Thread.currentThread();
            return sample % 2 == 0 ? "face" : null;
        });
        // 4F needs 2 samples and VFACE 1, which gives result arrays of length 2 and 1 on
        // completion.
        engine.addProcessors(processor("4F", 2, 3), face);
        engine.start(() -> sampler, events);
        runUntilEvents(1);

        assertEquals(Collections.singletonList("complete"), events.list);
        assertEquals(2, events.results.get("4F").length);
        assertEquals(1, events.results.get("VFACE").length);
        assertEquals(BiometricsEngineState.STOPPED, engine.getState());
        // the engine's worker thread ends with the run
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
    }

    @Test
    public void anAsyncProcessorAsksForMoreInputWhileADigestStillRuns() throws Exception {
        final CountDownLatch digestMayEnd = new CountDownLatch(1);
        final AtomicInteger digested = new AtomicInteger();
        // The arguments are id, a 5000 ms timeout, 2 samples, 3 retries, and true for asynchronous
        // digests.
        ModularBiometricProcessor<Integer, String> p = new ModularBiometricProcessor<>("4F", 5000, 2, 3, true);
        p.setSampleDigest(sample -> {
            try {
                digestMayEnd.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new BiometricsException("interrupted", e, 5);
            }
            digested.incrementAndGet();
            return new byte[]{sample.byteValue()};
        });
        p.init();
        // The digest is still blocked on the latch, so processSample returns false before any
        // digest has finished.
        assertFalse(p.processSample(2));
        assertEquals(0, digested.get());
        digestMayEnd.countDown();
        // enough samples are counted, so it waits for both digests
        assertTrue(p.processSample(4));
        assertEquals(2, p.getResults().count());
        p.uninit();
    }

    @Test
    public void aFailedOutcomeStopsTheRunWithItsCode() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 1, 3);
        // A non-error failed outcome reaches onFailure with the handler's code and message, and
        // the run stops.
        p.setResultHandler(result -> new BiometricOutcome(false, 42, "no match"));
        engine.addProcessors(p, processor("VFACE", 1, 3));
        engine.start(() -> sampler, events);
        runUntilEvents(1);

        assertEquals(Collections.singletonList("failure 42 no match"), events.list);
        assertEquals(BiometricsEngineState.STOPPED, engine.getState());
    }

    @Test
    public void anErrorOutcomeEndsTheRunInErrorOnly() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 1, 3);
        // This outcome is marked as an error. The listener and getErrorCode report 9, not the
        // handler's 13, and the state becomes ERROR.
        p.setResultHandler(result -> new BiometricOutcome(false, true, 13, "handler broke"));
        engine.addProcessors(p);
        engine.start(() -> sampler, events);
        runUntilEvents(1);

        assertEquals(Collections.singletonList("error 9 handler broke"), events.list);
        assertEquals(BiometricsEngineState.ERROR, engine.getState());
        assertEquals(9, engine.getErrorCode());
    }

    @Test
    public void aDigestErrorEndsTheRunWithItsCode() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 2, 3);
        p.setSampleDigest(sample -> {
            throw new BiometricsException("sensor unplugged", 21);
        });
        engine.addProcessors(p);
        engine.start(() -> sampler, events);
        runUntilEvents(1);

        assertEquals(1, events.list.size());
        // Only the prefix is compared, so the exception's message text is not pinned down.
        assertEquals("error 21", events.list.get(0).substring(0, 8));
    }

    @Test
    public void samplesThatDigestToNothingEndTheRunAtTheRetryLimit() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 1, 2);
        // A null digest counts as a failed attempt, and with 2 retries the run ends with code 7.
        p.setSampleDigest(sample -> null);
        engine.addProcessors(p);
        engine.start(() -> sampler, events);
        runUntilEvents(1);

        assertEquals(1, events.list.size());
        assertEquals("error 7", events.list.get(0).substring(0, 7));
        // 3 detailed samples digested to nothing (attempts 1..3 > 2 retries) before the check
        assertEquals(3, sampler.detailed.get());
    }

    @Test
    public void timesOutWhenNoSubjectIsFoundWithinTheSumOfTheProcessorTimeouts() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 1, 3);
        p.setSubjectDetector(sample -> null);
        // The timeout is the sum of both processors' timeouts, 10000 ms.
        engine.addProcessors(p, processor("VFACE", 1, 3)); // 5000 + 5000 ms
        engine.start(() -> sampler, events);
        // Waiting for frames confirms that sampling has started before the clock is advanced.
        runUntilFrames(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        // After 9000 ms, frames still arrive and no event has fired, so the run is still going.
        runUntilFrames(6);
        assertEquals(Collections.emptyList(), events.list);

        // Another 1500 ms brings the total to 10500, which passes 10000 ms; the run ends with a
        // timeout and error code -10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        runUntilEvents(1);
        assertEquals(Collections.singletonList("timeout"), events.list);
        assertEquals(BiometricsEngineState.ERROR, engine.getState());
        assertEquals(-10000, engine.getErrorCode());
    }

    @Test
    public void stopCancelsARunningProcess() throws Exception {
        ModularBiometricProcessor<Integer, String> p = processor("4F", 1, 3);
        p.setSubjectDetector(sample -> null);
        engine.addProcessors(p);
        engine.start(() -> sampler, events);
        runUntilFrames(3);

        // A stop during sampling gives a single cancelled event and the CANCELLED state.
        // runUntilUninit then checks that the sampler was uninitialised.
        engine.stop();
        runUntilEvents(1);
        assertEquals(Collections.singletonList("cancelled"), events.list);
        assertEquals(BiometricsEngineState.CANCELLED, engine.getState());
        runUntilUninit();
    }

    private static ModularBiometricProcessor<Integer, String> processor(String uid, int samples, int retries) {
        // Synchronous digests; only even frames show a subject, and each frame digests to its own
        // number as one byte.
        ModularBiometricProcessor<Integer, String> p = new ModularBiometricProcessor<>(uid, 5000, samples, retries, false);
        p.setSubjectDetector(sample -> sample % 2 == 0 ? "hand" : null);
        p.setSampleDigest(sample -> new byte[]{sample.byteValue()});
        p.setResultHandler(new CacheResultsHandler<Integer>());
        return p;
    }

    /** Lets the main looper and the engine's threads run until the listener heard n events, then a little longer. */
    private void runUntilEvents(int n) throws InterruptedException {
        // The 10-second cap makes a missing event fail on the assertion rather than loop forever.
        long end = System.currentTimeMillis() + 10000;
        while (events.list.size() < n && System.currentTimeMillis() < end) {
            step();
        }
        // The extra 50 steps let any further events arrive, so that tests asserting exactly one
        // event would catch a second one.
        for (int i = 0; i < 50; i++) {
            step();
        }
    }

    private void runUntilFrames(int n) throws InterruptedException {
        // The target is relative to the current count, so the wait covers n new frames.
        int target = sampler.frame.get() + n;
        long end = System.currentTimeMillis() + 10000;
        while (sampler.frame.get() < target && System.currentTimeMillis() < end) {
            step();
        }
    }

    private void runUntilUninit() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!sampler.uninit && System.currentTimeMillis() < end) {
            step();
        }
        assertEquals(true, sampler.uninit);
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives the engine's threads time to run between looper idles.
        Thread.sleep(2);
    }

    /** Hands out numbered frames, each on the main thread after it was asked for. */
    static class FrameSampler implements IBiometricSampler<Integer, String>, ISamplingMessageListener {
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Plain and detailed sampling share this counter, so frame numbers keep rising across
         * both.
         */
        final AtomicInteger frame = new AtomicInteger();
        /**
         * Counts only detailed samples; the retry-limit test expects exactly 3 of them.
         */
        final AtomicInteger detailed = new AtomicInteger();
        /**
         * Volatile, so the test thread's polling loop sees the write whichever thread calls
         * uninit.
         */
        volatile boolean uninit;

        @Override
        public void init(ISamplerErrorListener errorListener) {
        }

        @Override
        public void uninit() {
            uninit = true;
        }

        @Override
        public void startSampling(ISamplingReadyListener<Integer> listener) {
            // Every request for a sample posts the next frame number to the main looper, rather
            // than delivering it synchronously.
            listener.onSamplingReady(l -> main.post(() -> l.onSampleAvailable(frame.incrementAndGet())));
        }

        @Override
        public void startDetailedSampling(IDetailedSamplingReadyListener<Integer, String> listener) {
            listener.onSamplingReady((subject, l) -> main.post(() -> {
                detailed.incrementAndGet();
                l.onSampleAvailable(frame.incrementAndGet());
            }));
        }
    }

    /** Starts sampling as soon as it is ready and records what the engine reports. */
    static class Events implements IBiometricsEngineListener<Integer> {
        /**
         * Synchronised because callbacks may arrive off the test thread while the test reads the
         * list.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A TreeMap keyed by processor id holds each processor's outputs from onComplete.
         */
        final Map<String, byte[][]> results = new TreeMap<>();

        @Override
        public void onSamplingReady(ICallback readyToSample) {
            // Answers readiness immediately, so sampling starts without any user step.
            readyToSample.call();
        }

        @Override
        public void onComplete(Map<String, BiometricsResult<Integer>> r) {
            for (Map.Entry<String, BiometricsResult<Integer>> e : r.entrySet()) {
                results.put(e.getKey(), e.getValue().getOutputs());
            }
            list.add("complete");
        }

        @Override
        public void onFailure(int code, String message) {
            list.add("failure " + code + " " + message);
        }

        @Override
        public void onCancelled() {
            list.add("cancelled");
        }

        @Override
        public void onTimeout() {
            list.add("timeout");
        }

        @Override
        public void onError(int code, String message) {
            list.add("error " + code + " " + message);
        }
    }
}
