/*
 * Runs a chain of biometric processors against camera samples, one processor at a time, and
 * reports one final outcome to an engine listener on the main thread. start builds the sampler and
 * moves setup to a background thread; init activates the first processor and attaches the sampler
 * on the UI thread. Each basic sample is checked for a subject, a found subject triggers a
 * detailed sample, and that detailed sample is processed in the background. A handled result
 * advances to the next processor or completes the run. Pausing parks the sample loop on
 * mPauseMonitor. Every ending goes through updateState, uninit and a message to mUiHandler.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.time.SimpleChronometer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This implementation of IBiometricsEngine maintains a queue of processors. Camera samples are fed into
 * the active processor. Once it has handled its result, the next processor in the queue becomes active. If no further components exist in the queue, the process is declared complete.
 */
public class DecentralizedBiometricsEngineImpl<InputType, SubjectType> implements IBiometricsEngine<InputType, SubjectType>, Handler.Callback, ISamplerErrorListener {

    private static final String LOG_TAG = DecentralizedBiometricsEngineImpl.class.getSimpleName();

    /**
     * Message "what" codes that the terminal callbacks post to mUiHandler; handleMessage maps each
     * one to a single listener method.
     */
    private static final int DISPATCH_ON_COMPLETE = 1;
    private static final int DISPATCH_ON_FAILURE = 2;
    private static final int DISPATCH_ON_CANCELLED = 3;
    private static final int DISPATCH_ON_TIMEOUT = 4;
    private static final int DISPATCH_ON_ERROR = 5;

    /**
     * Bundle keys for the code and text carried by failure and error messages.
     */
    private static final String EXTRA_KEY_CODE = "code"; //int
    private static final String EXTRA_KEY_MESSAGE = "message"; //String

    /**
     * Processors that have not run yet; prepareNextPair removes them from the front, so the list
     * empties as the run advances.
     */
    private List<ModularBiometricProcessor<InputType, SubjectType>> allComponents = new ArrayList<>();
    /**
     * Created by the factory in start; it must also implement ISamplingMessageListener, because
     * prepareNextPair casts it to that type.
     */
    private IBiometricSampler<InputType, SubjectType> mBiometricSampler;
    /**
     * The active processor; it is null before init and after prepareNextPair has released the last
     * one.
     */
    private ModularBiometricProcessor<InputType, SubjectType> mProcessor;
    private IBiometricsEngineListener<InputType> mEngineListener = null;
    /**
     * Written only through updateState and kept volatile because the UI thread, the pool thread
     * and the caller's thread all read it.
     */
    private volatile BiometricsEngineState mPreviousState;
    /**
     * The sample loop waits on this lock while PAUSED; resume and a sampler ready callback
     * arriving during a pause notify it.
     */
    private final Object mPauseMonitor = new Object();
    private volatile BiometricsEngineState mCurrentState = BiometricsEngineState.INITIATED;
    //basic sample => camera sample
    //detailed sample => sample requested for a detected subject
    private ISamplingReadyListener<InputType> mSamplingReadyListener; //listener to the sampler
    /**
     * Set by the ready callback that BasicSamplingReadyListener hands out; every step that needs
     * another camera sample loops back by calling it.
     */
    private ICallback mRequestNextBasicSample;
    /**
     * -1 means no error; updateState resets it on every transition.
     */
    private volatile int mErrorCode = -1;
    private String mErrorMessage = null;
    private IBiometricSamplerFactory<InputType, SubjectType> mCameraSamplerFactory = null;
    /**
     * Stops two basic samples from being digested at once; the sample listener and the digest job
     * each check it.
     */
    private volatile boolean processing = false;
    /**
     * Sum of all processor timeouts, measured against one clock for the whole run rather than per
     * processor.
     */
    private long grandTimeout;
    /**
     * Created lazily when the first basic sample is submitted for digestion.
     */
    private SimpleChronometer mTimeoutMonitor;
    /**
     * Results keyed by UID; a repeat UID is merged into the existing entry instead of replacing
     * it.
     */
    private Map<String, BiometricsResult<InputType>> mResultsMap = new HashMap<>();

    /**
     * Processors are run one after another, each with its own target.
     * It allows clients to define how the process flow works.
     *
     * @param processors 1-Unlimited number of Biometric proccessors
     * @return this engine
     */
    @Override
    @SafeVarargs
    public final DecentralizedBiometricsEngineImpl<InputType, SubjectType> addProcessors(
            ModularBiometricProcessor<InputType, SubjectType>... processors)
    {
        // A null element throws partway through the loop, so the processors before it stay added
        // and their timeouts stay counted.
        if (processors == null || processors.length == 0) {
            throw new IllegalArgumentException("Processors are void");
        }
        for (ModularBiometricProcessor<InputType, SubjectType> proc : processors) {
            if (proc == null) {
                throw new IllegalArgumentException("Null processor.");
            }
            allComponents.add(proc);
            // For example, processors with timeouts of 10000 and 5000 give a grandTimeout of
            // 15000.
            grandTimeout += proc.getTimeout();
            Log.d(LOG_TAG, "Grand timeout: " + grandTimeout);
        }
        return this;
    }

    /**
     * Builds a new map that holds the same result objects, so later changes to mResultsMap don't
     * reach a map already handed to the listener.
     */
    public Map<String, BiometricsResult<InputType>> exportResults() {

        Map<String, BiometricsResult<InputType>> exp = new HashMap<>();
        for (Map.Entry<String, BiometricsResult<InputType>> rItem : mResultsMap.entrySet()) {
            exp.put(rItem.getKey(), rItem.getValue());
        }

        return exp;

    }

    /**
     * Bad arguments throw at once. Failures inside init arrive later through onError and the
     * listener, not as a thrown exception.
     */
    @Override
    public void start(IBiometricSamplerFactory<InputType, SubjectType> factory, IBiometricsEngineListener<InputType> stateListener) throws BiometricsException {
        if (stateListener == null) {
            throw new BiometricsException("A listener must be provided.");
        }
        if (factory == null) {
            throw new BiometricsException("The factory must not be null");
        }
        // The sampler is built before the factory and listener are stored, so a null sampler
        // aborts start before any field is assigned.
        this.mBiometricSampler = factory.createBiometricSampler();
        if (mBiometricSampler == null) {
            throw new BiometricsException("The provided factory produced a null sampler");
        }
        this.mCameraSamplerFactory = factory;
        this.mEngineListener = stateListener;
        updateState(BiometricsEngineState.READY);
        mErrorCode = -1;
        mErrorMessage = null;
        // Runs on the executor built in the field initializer; init then shuts that executor down
        // and replaces it.
        executeOnBackgroundThread(initialize());
    }

    @Override
    public void pause() {
        // Only STARTED actually pauses; in READY or any terminal state the call does nothing. The
        // state changes under the monitor so the loop's check in RequestNextSampleCallback.call
        // sees PAUSED before it requests another sample.
        if (this.isInState(BiometricsEngineState.PAUSED)) {
            throw new IllegalStateException("The process is already paused.");
        } else if (this.isInState(BiometricsEngineState.STARTED)) {
            if (mProcessor != null) {
                mProcessor.pause();
            }
            synchronized (mPauseMonitor) {
                updateState(BiometricsEngineState.PAUSED);
            }
        }
    }

    @Override
    public void resume() throws BiometricsException {
        // The state is set to STARTED before notifyAll, so the woken loop's switch takes the
        // STARTED branch and asks for the next sample.
        if (this.isInState(BiometricsEngineState.PAUSED)) {
            updateState(BiometricsEngineState.STARTED);
            if (mProcessor != null) {
                mProcessor.resume();
            }
            synchronized (mPauseMonitor) {
                mPauseMonitor.notifyAll();
            }
        }
    }

    private Runnable attachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                // Registers this engine as the sampler's error listener, so sampler failures
                // arrive at onError(int); sampling then starts in a later UI message.
                mBiometricSampler.init(DecentralizedBiometricsEngineImpl.this);
                //start sampling
                executeOnUIThread(startBasicSampling());
            }
        };
    }

    private Runnable initialize() {
        return new Runnable() {
            @Override
            public void run() {
                // Setup failures become an ERROR state and a listener callback, for example code 1
                // when no processor is left.
                try {
                    init();
                } catch (BiometricsException e) {
                    e.printStackTrace();
                    onError(e.getErrorCode(), e.getMessage());
                }
            }
        };
    }

    @Override
    public void stop() throws BiometricsException {
        // Stopping is handled as a cancellation: the state becomes CANCELLED, resources are
        // released, and onCancelled is sent on the main thread.
        onCancelled();
    }

    protected void executeOnBackgroundThread(final Runnable runnable) {
        // After safeShutdown the field is null, so late submissions are logged and dropped. The
        // wrapper prints any throwable instead of letting it reach the executor.
        if (mExecutorService != null) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } else {
            Log.w(LOG_TAG, "Attempting to submit " + runnable + " but executorService is null");
        }
    }

    protected void executeOnUIThread(final Runnable runnable) {
        // Posts to the main looper through mUiHandler; a throwable is printed rather than rethrown
        // on the main thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    private Runnable startBasicSampling() {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.startSampling(new ISamplingReadyListener<InputType>() {
                    @Override
                    public void onSamplingReady(ISampleRequest<InputType> kickoffTrigger) {
                        // A ready signal that arrives while paused resumes the engine instead of
                        // starting a new loop; the processor's resume is not called on this path.
                        if (isInState(BiometricsEngineState.PAUSED)) {
                            synchronized (mPauseMonitor) {
                                updateState(BiometricsEngineState.STARTED);
                                mPauseMonitor.notifyAll();
                            }
                        } else {
                            // Forwards to the BasicSamplingReadyListener that init created.
                            mSamplingReadyListener.onSamplingReady(kickoffTrigger);
                        }
                    }
                });
            }
        };
    }

    private Runnable detachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread as the first half of uninit.
                mBiometricSampler.uninit();
            }
        };
    }

    /**
     * Binds one sample-request trigger; each call asks it for exactly one more basic sample,
     * unless the engine is paused or has ended.
     */
    private class RequestNextSampleCallback implements ICallback {

        private final ISampleRequest<InputType> kickoffTrigger;

        //callback on basic sample available (lowest common denominator)
        private final ISampleAvailableListener<InputType> sampleAvailableListener = new ISampleAvailableListener<InputType>() {
            @Override
            public void onSampleAvailable(InputType sample) {
                // While a digest is running, the new sample is dropped and another is requested,
                // so the loop keeps running without queueing work.
                if (processing) {
                    //cannot process two or more samples at once, reiterate the loop
                    mRequestNextBasicSample.call();
                } else {
                    //attempt to process sample in background; restart the loop
                    executeOnBackgroundThread(digestBasicSample(sample));
                }
            }
        };

        private RequestNextSampleCallback(ISampleRequest<InputType> params) {
            this.kickoffTrigger = params;
        }

        @Override
        public void call() {

            //go to pause-sleep mode. will be resumed either by at the beginning of next iteration,
            //or after the next sample is ready
            if (isInState(BiometricsEngineState.PAUSED)) {
                //sleep
                synchronized (mPauseMonitor) {
                    try {
                        // There is no loop around the wait, so one notify from resume or from a
                        // sampler ready callback while paused lets the thread continue. The
                        // time-out clock is then restarted, so the budget counts again from the
                        // resumption.
                        // Checked again under the lock: a resume between the check above and
                        // this wait has already sent its notify.
                        if (isInState(BiometricsEngineState.PAUSED)) {
                            mPauseMonitor.wait();
                        }
                        //upon resumption, restart the monitor
                        mTimeoutMonitor.restart();
                    } catch (InterruptedException e) {
                        Log.d(LOG_TAG, "Unexpected resumption of biometric process", e);
                    }
                }
            }
            // The first call moves READY to STARTED. STOPPED, CANCELLED and ERROR fall to default,
            // so the loop ends once a terminal state is set. A state still PAUSED after an
            // interrupted wait also ends the loop there.
            switch (getState()) {
                case READY:
                    updateState(BiometricsEngineState.STARTED);
                    //fallthrough
                case STARTED:
                    //request the next sample
                    requestNextSample();
                    break;
                default:
                    Log.w(LOG_TAG, "Camera samples keep coming, but we know how to ignore them, haha!");
                    break;
            }
        }

        private void requestNextSample() {
            // The sample arrives asynchronously at sampleAvailableListener.
            kickoffTrigger.requestSample(sampleAvailableListener);
        }
    }

    /**
     * Runs on the thread that delivers the sample. The clock is created only once per engine, so
     * it measures from the first basic sample of the run across all processors.
     */
    private Runnable digestBasicSample(final InputType sample) {

        /*
         * Initialize the monitor upon submitting the job. The real start of the job is when the monitor was set up.
         */
        if (mTimeoutMonitor == null) {
            Log.d(LOG_TAG, "Initialize mTimeoutMonitor");
            mTimeoutMonitor = new SimpleChronometer();
            mTimeoutMonitor.start();
        }

        return new Runnable() {
            @Override
            public void run() {
                // Checked again inside the job, because the listener's check and this job run on
                // different threads.
                if (!processing) {
                    processing = true;
                    if (mProcessor != null) {
                        //can we attempt it?
                        try {
                            // With grandTimeout 15000, an elapsed time of 15000 is still
                            // processed, while 15001 times out.
                            if (mTimeoutMonitor.getElapsedMillis() <= grandTimeout) {
                                // A null subject means nothing usable was found in this frame.
                                SubjectType searchSubject = mProcessor.detectSubject(sample);
                                //did we find a one?
                                if (searchSubject != null) {
                                    //start detailed sampling
                                    executeOnUIThread(startDetailedSampling(searchSubject));
                                } else {
                                    //no interesting subject found; try again
                                    mRequestNextBasicSample.call();
                                }
                            } else {
                                Log.w(LOG_TAG, "Time-out.");
                                onTimeout();
                            }
                        } catch (BiometricsException e) {
                            e.printStackTrace();
                            // The message is built from toString, unlike initialize, which passes
                            // getMessage.
                            onError(e.getErrorCode(), e.toString());
                        }
                    }
                    // Cleared after every branch, including after onTimeout and onError, so a
                    // later job is not blocked.
                    processing = false;
                } else {
                    Log.w(LOG_TAG, "################# Concurrent processing job cancelled!");
                }
            }
        };
    }

    /**
     * Runs on the UI thread and asks the sampler for one detailed sample of the detected subject.
     */
    private Runnable startDetailedSampling(final SubjectType subjectType) {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.startDetailedSampling(new IDetailedSamplingReadyListener<InputType, SubjectType>() {
                    @Override
                    public void onSamplingReady(IDetailedSampleRequest<InputType, SubjectType> request) {
                        request.requestSample(subjectType, new IDetailedSampleAvailableListener<InputType>() {
                            @Override
                            public void onSampleAvailable(InputType detailedSample) {
                                Log.d(LOG_TAG,"onDetailedSampleAvailable "+ detailedSample);
                                // Detailed samples are digested on the single pool thread, in
                                // order after any basic job already queued.
                                executeOnBackgroundThread(digestDetailedSample(detailedSample));
                            }
                        });
                    }
                });
            }
        };
    }

    private Runnable digestDetailedSample(final InputType sample) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A false result means the processor needs more input. The loop returns to
                    // basic sampling, so the subject is detected again before the next detailed
                    // sample.
                    boolean sampleReady = mProcessor.processSample(sample);
                    if (sampleReady) {

                        BiometricsResult<InputType> result = mProcessor.getResults();
                        // The outcome has three cases: success moves on, a non-error failure ends
                        // in onFailure, and an error ends in onError.
                        BiometricOutcome outcome = mProcessor.handleResult(result);
                        if (outcome.getSuccess()) {
                            //finished processing this one successfully
                            cacheResult(mProcessor.getResults());
                            Log.d(LOG_TAG, "Well handled");
                        } else if (!outcome.getIsError()) {
                            Log.d(LOG_TAG, "Failure: " + outcome.getStrDescription());
                            onFailure(outcome.getCode(), outcome.getStrDescription());
                            return; //terminate
                        } else {
                            Log.d(LOG_TAG, "Error:" + outcome.getStrDescription());
                            // Every error outcome reaches the listener with the fixed code 9,
                            // together with the outcome's description.
                            onError(9, outcome.getStrDescription());
                            return;
                        }
                        //basic processing is ready
                        if (!prepareNextPair()) {
                            // no components remaining => process complete.
                            onComplete();
                        } else {
                            //components exist to configure a new sub-pipeline, keep going
                            mRequestNextBasicSample.call();
                        }
                    } else {
                        //not yet finished, restart
                        mRequestNextBasicSample.call();
                    }
                } catch (BiometricsException ex) { //catch any exception that might be expected
                    //stop the loop with an error
                    onError(ex.getErrorCode(), "Error digesting sample: " + ex.toString());
                } catch (Throwable mintCrazy) { //catch any exception we were too lazy to handle
                    //stop the loop with an unchecked error
                    onError(0, "Unchecked exception " + mintCrazy.toString());
                }
            }
        };
    }

    /**
     * Save the result in the internal results collection.
     *
     * @param result
     */
    private void cacheResult(BiometricsResult<InputType> result) {
        // The first result for a UID is stored as it is; later ones with that UID are merged into
        // it.
        if (this.mResultsMap.containsKey(result.getUID())) {
            this.mResultsMap.get(result.getUID()).merge(result);
        } else {
            this.mResultsMap.put(result.getUID(), result);
        }
    }

    @Override
    public BiometricsEngineState getState() {
        return this.mCurrentState;
    }

    @Override
    public void onError(int errorCode) {
        // Called by the sampler through ISamplerErrorListener; it ends the run like any other
        // error.
        onError(errorCode, "Sampler failed with code " + errorCode);
    }

    /**
     * Passes the engine listener a readiness callback; the sample loop starts only when the
     * listener invokes that callback.
     */
    private class BasicSamplingReadyListener implements ISamplingReadyListener<InputType> {
        BasicSamplingReadyListener() {
        }

        @Override
        public void onSamplingReady(final ISampleRequest<InputType> kickoffTrigger) {
            //provide the engine listener with a callback to signal readiness
            mEngineListener.onSamplingReady(new ICallback() {
                @Override
                public void call() {
                    //the engine listener is ready, the caller is notified that sampling has started,
                    // the general engine state is resumed
                    mRequestNextBasicSample = new RequestNextSampleCallback(kickoffTrigger);
                    mRequestNextBasicSample.call();
                }
            });
        }
    }

    /**
     * The order matters: the old executor is shut down, a processor is required, then the listener
     * and a fresh single-thread pool are set up before the sampler is attached.
     */
    private void init() throws BiometricsException {
        //clean up previously used resources
        safeShutdown();

        //proceed with the first processor
        prepareNextPair();
        // A false result from prepareNextPair leaves mProcessor null, which happens when no
        // processors are queued.
        if (mProcessor == null) {
            throw new BiometricsException("There are no processors available", 1);
        }
        mSamplingReadyListener = new BasicSamplingReadyListener();
        // One thread runs every background job, so basic and detailed digests never overlap.
        mExecutorService = Executors.newFixedThreadPool(1);
        executeOnUIThread(attachSampler());
    }

    /**
     * Runs only the initialize task from start; init shuts it down. A throwable reported to
     * afterExecute is rethrown as an Error.
     */
    private ExecutorService mExecutorService = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t != null) {
                t.printStackTrace();
                throw new Error("Execution exception " + t);
            }
        }
    };

    /**
     * Dispatches engine events to the listener on the main thread
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), this);

    @Override
    public long getTimeout() {
        // Returns the summed timeout of every processor added, including ones already consumed.
        return grandTimeout;
    }

    @Override
    public boolean isInState(BiometricsEngineState... states) {
        // A null or empty argument matches nothing and returns false.
        if (states != null) {
            for (BiometricsEngineState s : states) {
                if (mCurrentState == s) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public void setEngineListener(IBiometricsEngineListener<InputType> mEngineListener) {
        this.mEngineListener = mEngineListener;
    }

    /**
     * Teardown in two halves: the sampler is released on the UI thread, and the processor and pool
     * are released in the background.
     */
    public void uninit() {
        executeOnUIThread(detachSampler());
        executeOnBackgroundThread(uninitDelegate());
    }

    /**
     * Returns true only if a new processor was started. With processors A and B: init starts A,
     * A's success starts B, and B's success finds the list empty and returns false, which leads to
     * onComplete.
     */
    private boolean prepareNextPair() throws BiometricsException {
        Log.d(LOG_TAG, "prepareNextPair ");
        boolean rv = false;
        if (mProcessor != null) {
            mProcessor.uninit();
            mProcessor = null;
        }
        int len = allComponents.size();
        if (len > 0) {
            // Processors are consumed from the front of the list, so a second start finds none
            // left and fails with code 1 (once an ended run has shut the pool down, its init is
            // dropped instead). The previous processor is uninitialized above before
            // this one is initialized.
            ModularBiometricProcessor<InputType, SubjectType> nextTarget = allComponents.remove(0);
            nextTarget.init();
            //attach the sampler as a message listener of the processor
            nextTarget.addSampleListener((ISamplingMessageListener) mBiometricSampler);
            mProcessor = nextTarget;
        }
        if (mProcessor != null) {
            rv = true;
        }
        return rv;
    }

    private Runnable uninitDelegate() {
        return new Runnable() {
            @Override
            public void run() {
                if (mProcessor != null) {
                    mProcessor.uninit();
                }
                //shut down the pool on a separate thread, also after a completed run, whose
                //last processor prepareNextPair has already released
                asyncShutdown();
            }
        };
    }

    /**
     * Calls safeShutdown from a new thread, not from the pool thread that runs uninitDelegate.
     */
    private void asyncShutdown() {
        new Thread() {
            public void run() {
                safeShutdown();
            }
        }.start();
    }

    private void safeShutdown() {
        // shutdown still lets already submitted jobs run. Setting the field to null makes later
        // executeOnBackgroundThread calls log and drop their work.
        if (this.mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * The state is set before uninit and the message. The listener then receives exportResults on
     * the main thread in handleMessage.
     */
    private void onComplete() {
        updateState(BiometricsEngineState.STOPPED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_COMPLETE).sendToTarget();
    }

    private void onFailure(int code, String message) {
        // The code and text travel in the message bundle rather than in mErrorCode, which
        // updateState has just reset to -1.
        updateState(BiometricsEngineState.STOPPED);
        uninit();
        Message msg = mUiHandler.obtainMessage(DISPATCH_ON_FAILURE);
        Bundle params = new Bundle();
        params.putString(EXTRA_KEY_MESSAGE, message);
        params.putInt(EXTRA_KEY_CODE, code);
        msg.setData(params);
        msg.sendToTarget();
        Log.d(LOG_TAG, "failure: " + msg);
    }

    private void onTimeout() {
        // The error fields are assigned after updateState, because updateState clears them; in the
        // other order the timeout code -10000 would be lost.
        updateState(BiometricsEngineState.ERROR);
        mErrorCode = -10000;
        mErrorMessage = "Process timed out.";
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_TIMEOUT).sendToTarget();
    }

    private void onCancelled() {
        // Unlike onError, this leaves the error fields at their reset values.
        updateState(BiometricsEngineState.CANCELLED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_CANCELLED).sendToTarget();
    }

    /**
     * Synchronized so two callers cannot interleave the previous and current state. Every state
     * except null and INITIATED is accepted, including a move out of a terminal state.
     */
    private synchronized void updateState(BiometricsEngineState newState) {
        if (newState == null || newState == BiometricsEngineState.INITIATED) {
            throw new IllegalStateException("Illegal transition from " + mCurrentState + " to " + newState + " state");
        }
        this.mPreviousState = mCurrentState;
        this.mCurrentState = newState;
        this.mErrorCode = -1;
        this.mErrorMessage = null;
        Log.d(LOG_TAG, "State transitioned from " + mPreviousState + " to " + mCurrentState);
    }

    private void onError(int code, String message) {
        // The code and message are set after updateState has cleared them, so getErrorCode reports
        // this error.
        updateState(BiometricsEngineState.ERROR);
        mErrorCode = code;
        mErrorMessage = message;
        uninit();
        Message msg = mUiHandler.obtainMessage(DISPATCH_ON_ERROR);
        Bundle params = new Bundle();
        params.putString(EXTRA_KEY_MESSAGE, message);
        params.putInt(EXTRA_KEY_CODE, code);
        msg.setData(params);
        msg.sendToTarget();
        Log.w(LOG_TAG, "Error: " + message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case DISPATCH_ON_COMPLETE:
                    if (mEngineListener != null) {
                        mEngineListener.onComplete(exportResults());
                    }
                    break;
                case DISPATCH_ON_FAILURE:
                    if (mEngineListener != null) {
                        mEngineListener.onFailure(msg.getData().getInt(EXTRA_KEY_CODE, 245), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;
                case DISPATCH_ON_CANCELLED:
                    if (mEngineListener != null) {
                        mEngineListener.onCancelled();
                    }
                    break;
                case DISPATCH_ON_TIMEOUT:
                    if (mEngineListener != null) {
                        mEngineListener.onTimeout();
                    }
                    break;
                case DISPATCH_ON_ERROR:
                    if (mEngineListener != null) {
                        mEngineListener.onError(msg.getData().getInt(EXTRA_KEY_CODE, 0), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;
            }
        } catch (Throwable t) {
            // Exceptions thrown by the listener are logged here, so they never reach the main
            // looper.
            Log.e(LOG_TAG, "Unchecked exception on listener category " + msg.what, t);
        }
        //false => this handler is never consuming
        return false;
    }
}
