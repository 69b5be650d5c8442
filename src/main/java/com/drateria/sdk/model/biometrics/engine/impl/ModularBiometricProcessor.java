/*
 * Drives the processing of biometric samples through detectors, digesters and result handlers that
 * are plugged in through the setters. detectSubject passes each frame to the subject detector, and
 * a chronometer times how long a subject has stayed detected without a break. processSample hands
 * each frame to a single worker thread, which digests it and stores non-null digests in the shared
 * BiometricsResult. State crosses threads through attempts, pips and unrecoverableError: a digest
 * failure on the worker is raised by the caller's next detectSubject. init must run before
 * processSample and uninit, because the executors are created there.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.processing.IBiometricDigestTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricSubjectDetectorTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.time.SimpleChronometer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ModularBiometricProcessor<InputType, SubjectType> implements IBiometricProcessor<InputType, SubjectType>, IBiometricDigestTemplateMethod<InputType>, IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType>, IBiometricResultHandler<InputType> {

    private static final String LOG_TAG = ModularBiometricProcessor.class.getName();
    /**
     * The constructor rejects any timeout below this value.
     */
    public static final long MIN_ALLOWED_TIMEOUT_MILLIS = 5000; /// 5 sec
    private final String uid;

    private final AtomicInteger fpsCounter;
    private final long mTimeoutMillis;
    private final int mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    private final boolean mIsAsyncMode;
    private final BiometricsResult<InputType> mResults;
    /**
     * Once attempts exceeds this, detectSubject throws code 7. For example, with 2 allowed, the
     * third submission without a successful digest makes attempts 3, and the next detection fails.
     */
    private final int allowedRetries;

    private IBiometricDigestTemplateMethod<InputType> mSampleDigest;

    private ExecutorService mDetailedSampleExecutorService;

    private ExecutorService mBasicSampleExecutorService;
    private IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> mSubjectDetector;
    private IBiometricResultHandler<InputType> resultsHandler;
    /**
     * Incremented on the caller thread for each submitted sample and reset to 0 on the worker when
     * a digest returns non-null.
     */
    private volatile int attempts = 0;
    private long requiredSteadyTime = 0L;
    private SimpleChronometer mStillTimeMonitor;
    /**
     * Counts digests that are submitted but not yet finished, so in-flight samples count toward
     * the required total.
     */
    private volatile int pips = 0;
    /**
     * Written by the worker when a digest throws, and raised by the next detectSubject call.
     */
    private Throwable unrecoverableError;


    public ModularBiometricProcessor(final String uid, final long timeout,  final int requiredNumberOfSuccessfullyProcessedDetailedSamples, int allowedRetries, final boolean isAsyncMode) {
        fpsCounter = new AtomicInteger(0);

        // For example, a timeout of 4999 or a required count of 0 throws. allowedRetries is not
        // checked.
        if (requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < MIN_ALLOWED_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException("requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < 5s");
        }
        this.uid = uid;
        this.mTimeoutMillis = timeout;
        this.mRequiredNumberOfSuccessfullyProcessedDetailedSamples = requiredNumberOfSuccessfullyProcessedDetailedSamples;
        this.mIsAsyncMode = isAsyncMode;
        this.mResults = new BiometricsResult<InputType>(uid);
        this.allowedRetries = allowedRetries;

        // Measures how long a subject has stayed detected across consecutive frames.
        this.mStillTimeMonitor = new SimpleChronometer();
    }

    public void setSubjectDetector(IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> detector) {
        mSubjectDetector = detector;
        // Stops the still-time chronometer. The next non-null detection starts it again.
        this.mStillTimeMonitor.stop();
    }

    public void setSampleDigest(IBiometricDigestTemplateMethod<InputType> sampleDigest) {
        this.mSampleDigest = sampleDigest;
    }

    public void setResultHandler(IBiometricResultHandler<InputType> handler) {
        this.resultsHandler = handler;
    }

    @Override
    public long getTimeout() {
        return mTimeoutMillis;
    }

    public void setRequiredSteadyTime(long millis) {
        requiredSteadyTime = millis;
    }

    @Override
    public void init() throws BiometricsException {
        // Each pool has a single thread, so digests run one at a time in submission order.
        mDetailedSampleExecutorService = Executors.newFixedThreadPool(1);
        mBasicSampleExecutorService = Executors.newFixedThreadPool(1);
        fpsCounter.set(0);
        this.mStillTimeMonitor.stop();
    }

    @Override
    public void pause() {
        //empty impl
    }

    @Override
    public void resume() throws BiometricsException {
        //empty impl
    }

    @Override
    public final String getUID() {
        return uid;
    }

    @Override
    public final SubjectType detectSubject(final InputType sample) throws BiometricsException {
        // A stored digest error takes priority over the retry limit. Anything other than a
        // BiometricsException is wrapped with code 2.
        if (unrecoverableError != null) {
            if (unrecoverableError instanceof BiometricsException) {
                throw (BiometricsException)unrecoverableError; //rethrow just as it was caught
            } else { //sanitize/wrap
                throw new BiometricsException("Unexpected exception",unrecoverableError, 2);
            }
        } else if (attempts > allowedRetries) {
            throw new BiometricsException("Digesting retries exceeded", 7);
        }
        SubjectType result = detectSubjectTemplateMethod(sample);
        // A miss stops the chronometer. A hit starts it only if it is not already running, so
        // timing runs from the first hit of an unbroken streak.
        if (result == null) {
            this.mStillTimeMonitor.stop();
        } else if (!this.mStillTimeMonitor.isRunning()) {
            this.mStillTimeMonitor.start();
        }
        return result;
    }


    @Override
    public final boolean processSample(final InputType sample) throws BiometricsException {
    // Handing a frame off for processing ends the current still-time streak.
    this.mStillTimeMonitor.stop();
        // Both counters are raised before the submit, so the count checked below already includes
        // this sample.
        pips++;//processing in progress
        attempts++; //dirty counter

        Future<byte[]> future = mDetailedSampleExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                long start = System.nanoTime();
                try {
                    byte[] digested = digestTemplateMethod(sample);
                    if (digested != null) {
                        mResults.addResult(sample, digested);
                        // Attempts are reset only by a digest that produces data. A null digest
                        // leaves the count raised.
                        attempts = 0;
                    }
                    return digested;
                } catch (BiometricsException e) {
                    Log.w(LOG_TAG, "Failed digesting input", e);
                    // The error is stored rather than thrown, so the future yields null and the
                    // caller sees the error at the next detectSubject.
                    unrecoverableError = e;
                    return null;
                } finally {
                    Log.d(LOG_TAG, ("Processed in " + (System.nanoTime() - start)/1000/1000 + "ms"));
                    // The in-flight count drops whether the digest succeeded, returned null or
                    // failed. A lost sample can therefore make needMoreInputSamples true again.
                    pips--;//done processing this one
                }
            }
        });

        // In sync mode this waits for the digest. In async mode it returns right after submitting,
        // and it waits only once the counted total is reached. Example: 3 required, 2 stored,
        // async mode. The third sample makes pips 1 and the count 3, so the method waits. A null
        // digest drops the count to 2 and returns false, and a non-null digest returns true.
        boolean done = checkAndWaitForExecution(future, !mIsAsyncMode);
        if (needMoreInputSamples()) {
            return false;

        } else if (!done) {
            checkAndWaitForExecution(future, true);
        }

        return !needMoreInputSamples();
    }

    private boolean needMoreInputSamples() {
        return getCurrentlyAcquiredSamplesCount() < mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    /**
     * Waits for the digest only when forceSync is set (sync mode, or enough samples counted).
     * Returns whether the digest finished. Exceptions from the digest are printed and swallowed.
     */
    private boolean checkAndWaitForExecution(Future<byte[]> f, boolean forceSync) {
        if (forceSync) {
            try {
                f.get(); //blocking wait
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When an interrupted wait ends in an exception, the future may still be running, and this
        // then reports false.
        return f.isDone();
    }

    public int getCurrentlyAcquiredSamplesCount() {
        // The sum counts stored digests plus those still running.
        return mResults.count() + pips;
    }

    public int getRequiredDetailedSamplesCount() {
        return mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    @Override
    public BiometricsResult<InputType> getResults() {
        // Builds a new result with the same uid, filled through merge, instead of handing out the
        // internal result.
        return new BiometricsResult<InputType>(uid).merge(mResults);
    }

    @Override
    public void uninit() {
        // shutdownNow interrupts a digest that is still running. This needs init to have created
        // both pools.
        if (!mDetailedSampleExecutorService.isShutdown()) {
            mDetailedSampleExecutorService.shutdownNow();
        }
        if (!mBasicSampleExecutorService.isShutdown()) {
            mBasicSampleExecutorService.shutdownNow();
        }
    }

    @Override
    public byte[] digestTemplateMethod(InputType sample) throws BiometricsException {
        // A missing digest gives code 6. Any other Throwable, Errors included, is wrapped with
        // code 5, so the worker's catch in processSample sees only BiometricsException.
        if (mSampleDigest == null) {
            throw new BiometricsException("Digest Tempplate Method impl not found", 6);
        }
        try {
            return mSampleDigest.digestTemplateMethod(sample);
        } catch (Throwable e) {
            if (e instanceof BiometricsException) {
                throw e;
            } else {
                throw new BiometricsException("Unchecked exception when digesting input", e, 5);
            }
        }
    }

    @Override
    public SubjectType detectSubjectTemplateMethod(InputType sample) throws BiometricsException {
        // A missing detector gives code 4, and unchecked failures are wrapped with code 3.
        if (mSubjectDetector == null) {
            throw new BiometricsException("Detect Template Method impl not found", 4);
        }
        try {
            return mSubjectDetector.detectSubjectTemplateMethod(sample);
        } catch (Throwable e) {
            if (e instanceof BiometricsException) {
                throw e;
            } else {
                throw new BiometricsException("Unchecked exception when detecting subject ", e, 3);
            }
        }
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> result) {
        // A missing handler and a handler that throws both produce the same failed outcome, code
        // 187.
        if (resultsHandler != null) {
            try {
                return resultsHandler.handleResult(result);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Handler delegate {" + resultsHandler + "} failed miserably. Gently ignoring & recovering.." +
                        " This will be a failed OP.", e);
            }
        }
        return new BiometricOutcome(false, 187, "Failed biometric handle result operation");
    }

    @Override
    public void addSampleListener(ISamplingMessageListener samplingMessageListener) {
        //empty impl
    }
}
