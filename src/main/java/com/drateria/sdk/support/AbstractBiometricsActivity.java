/*
 * Runs one biometric capture session inside an activity. It creates a decentralized engine, lets
 * the subclass configure it and supply samplers, and then acts as the engine listener, turning
 * each outcome into an activity result and finishing. The engine sits in one volatile field:
 * onPause and onResume pause and resume it, and leaving the screen cancels it. Sampling starts
 * only through a one-shot control that the engine hands over in onSamplingReady. On completion,
 * outputs go to DataHolder and to a static field of the aggregate activity, and authentication
 * requests that carry signing metadata also get the transaction text signed.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBiometricsActivity <InputType, SubjectType> extends BiometricBaseActivity implements IBiometricsEngineListener<InputType>, IBiometricSamplerFactory<InputType, SubjectType> {

    private static final String LOG_TAG = AbstractBiometricsActivity.class.getName();

    /**
     * Name of the static field in BiometricsAggregateActivity that exportToAggregateActivity
     * writes by reflection; if that field is renamed there, the export only prints a stack trace.
     */
    private static final String AGGREGATE_ACTIVITY_FIELD = "currentResults";

    /**
     * One-shot control from the engine, non-null only between onSamplingReady and the next
     * startPreviewProcessing.
     */
    private ICallback takePreviewSampleControl;

    /**
     * Set true once preview processing starts; nothing in this class resets it.
     */
    private boolean isProcessRunning = false;

    /**
     * Replaced on start and cleared by cancel, while lifecycle callbacks and the posted bootstrap
     * runnable read it.
     */
    protected volatile IBiometricsEngine<InputType, SubjectType> mBiometricsEngine;

    @Deprecated
    public synchronized void kickOffBiometricsProcess() {
        // Passes the activity itself as listener, so outcomes land in onComplete, onFailure,
        // onTimeout, onCancelled and onError below.
        startBiometricsProcess(this);
    }

    public synchronized void startBiometricsProcess(IBiometricsEngineListener<InputType> engineListener) {
        // A new engine is refused only while the current one is READY or STARTED; with no engine,
        // or in any other state, the field is replaced.
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.READY, BiometricsEngineState.STARTED)) {
            throw new IllegalStateException("The process is already ongoing.");
        } else {
            mBiometricsEngine = new DecentralizedBiometricsEngineImpl<>();
            // Setup is posted to the UI handler, so this method returns before configure and start
            // run.
            mUiHandler.post(bootstrapEngine(engineListener));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only a PAUSED engine is resumed; a resume failure is only logged and the activity
            // stays open.
            if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.PAUSED)) {
                mBiometricsEngine.resume();
            }
        } catch (BiometricsException e) {
            Log.e(LOG_TAG, "Engine resumption error", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a STARTED engine is paused, which pairs with the PAUSED check in onResume.
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.STARTED)) {
            mBiometricsEngine.pause();
        }
    }

    private Runnable bootstrapEngine(final IBiometricsEngineListener<InputType> engineListener) {
        return new Runnable() {
            @Override
            public void run() {
                // Configuration must come before start so that subclass settings are in place when
                // sampling begins; the field is read when the runnable runs, not when it is
                // posted.
                configureBiometricEngine(mBiometricsEngine);
                try {
                    mBiometricsEngine.start(createBiometricSamplerFactory(), engineListener);
                } catch (BiometricsException e) {
                    e.printStackTrace();
                    // A failed start goes to the given listener's onError, which for this activity
                    // sets an error result and finishes.
                    engineListener.onError(e.getErrorCode(), e.getMessage());
                }
            }
        };
    }

    protected abstract void configureBiometricEngine(IBiometricsEngine<InputType, SubjectType> biometricsEngine);

    /**
     * Implement the following method to create and return the created sampler(s)
     */
    @Override
    public abstract IBiometricSampler<InputType, SubjectType> createBiometricSampler();

    /**
     * Defaults to this activity, so createBiometricSampler supplies the sampler unless a subclass
     * returns another factory.
     */
    protected IBiometricSamplerFactory<InputType, SubjectType> createBiometricSamplerFactory() {
        return this;
    }

    /**
     * When true, onSamplingReady starts preview processing at once; otherwise the subclass must
     * call startPreviewProcessing itself.
     */
    public abstract boolean isAutoStartEnabled();

    protected void startPreviewProcessing() {
        // The control is consumed on use, so a second call before the engine delivers another one
        // throws IllegalStateException.
        if(this.takePreviewSampleControl != null) {
            this.takePreviewSampleControl.call();

            this.isProcessRunning = true;
            this.takePreviewSampleControl = null;
        } else {
            throw new IllegalStateException("Not ready to start preview");
        }
    }

    public boolean isProcessRunning(){
        return isProcessRunning;
    }

    /**
     * The engine is dropped even if stop throws. With no engine, or when stop throws, cancellation
     * is reported directly through onCancelled.
     */
    protected void cancel() {
        if (mBiometricsEngine != null) {
            try {
                mBiometricsEngine.stop();
            } catch (BiometricsException e) {
                e.printStackTrace();
                onCancelled();
            } finally {
                mBiometricsEngine = null;
            }
        } else {
            onCancelled();
        }
    }

    protected void retry() {
        // Goes through kickOffBiometricsProcess, so it throws while the engine is READY or
        // STARTED, and otherwise builds a fresh engine with this activity as listener.
        kickOffBiometricsProcess();
    }

    public long getTimeout() {
        // Requires mBiometricsEngine to be set, that is, after a start and before cancel.
        return this.mBiometricsEngine.getTimeout();
    }

    @Override
    public final void onSamplingReady(final ICallback readyToSampleControl) {
        // Stored before the auto-start check because startPreviewProcessing reads and clears this
        // field.
        this.takePreviewSampleControl = readyToSampleControl;

        if(isAutoStartEnabled()) {
            startPreviewProcessing();
        }
    }

    @Override
    public void onComplete(Map<String, BiometricsResult<InputType>> resultsMap) {

        // Outputs are stored per biometric UID, and handed to the aggregate activity, before any
        // signing, so they are kept even when signing fails.
        DataHolder dataHolder = DataHolder.getInstance();
        HashMap<String, byte[][]> outputs = new HashMap<>();
        for(Map.Entry<String, BiometricsResult<InputType>> entry : resultsMap.entrySet()) {
            dataHolder.setDataForBiometricUID(entry.getKey(), entry.getValue().getOutputs());
            outputs.put(entry.getKey(), entry.getValue().getOutputs());
        }
        exportToAggregateActivity(outputs);

        // Perform signing if applicable
        Bundle signatureBundle = new Bundle();
        // Signing happens only for an AUTHENTICATE action whose extras hold a TX_SIGNING_METADATA
        // bundle; any other request returns RESULT_OK with no signature.
        Bundle rxExtras = getIntent().getExtras();
        if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction()) &&
                rxExtras != null &&
                rxExtras.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {

            Bundle signingBundle = rxExtras.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
            String uuid = signingBundle.getString("com.drateria.sdk.UUID");
            String transactionText = signingBundle.getString("com.drateria.sdk.TRANSACTION_TEXT");
            String algorithm = signingBundle.getString("com.drateria.sdk.ALGORITHM");
            try {
                // The text is encoded with the platform default charset and passed with the uuid
                // and algorithm to TransactionSigningHelper.
                byte[] signedData = TransactionSigningHelper.signData(uuid, transactionText.getBytes(), algorithm);
                signatureBundle.putByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signedData);
            } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException | CertificateException e) {
                // Any of the listed signing exceptions ends the activity with result code
                // Integer.MIN_VALUE and no extras, even though the outputs were already exported.
                setResult(Integer.MIN_VALUE);
                finish();
                return;
            }
        }

        // After signing, the bundle holds SIGNED_TRANSACTION_TEXT; otherwise it is empty and the
        // result carries just a copy of the launching intent.
        setResult(RESULT_OK, signatureBundle);
        finish();
    }

    private void exportToAggregateActivity(HashMap<String, byte[][]> resultsHashMap) {
        try {
            Field aggregateResults = BiometricsAggregateActivity.class.getDeclaredField(AGGREGATE_ACTIVITY_FIELD);
            aggregateResults.setAccessible(true);
            // The target is null because the field is static, and the map object itself is handed
            // over. A failure here is only printed, so completion continues.
            aggregateResults.set(null, resultsHashMap);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void setResult(int resultCode, Bundle extras) {
        // Copies the launching intent so the caller gets back its action and extras plus this
        // bundle; the one-argument setResult calls elsewhere use Activity's own overload and
        // attach no intent.
        Intent resultIntent = new Intent(getIntent());
        if(extras != null) {
            resultIntent.putExtras(extras);
        }
        setResult(resultCode, resultIntent);
    }

    @Override
    public void onFailure(int reason, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("com.drateria.sdk.ERRORMSG", errorMessage);

        // Failures use result code 4 with the message under ERRORMSG, while onError uses
        // Integer.MIN_VALUE with the same key.
        setResult(4, bundle);
        finish();
    }

    @Override
    public void onTimeout() {
        // Timeouts share Integer.MIN_VALUE with errors and signing failures but carry no message.
        setResult(Integer.MIN_VALUE);
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError(int errorCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.drateria.sdk.ERRORMSG", message);

        setResult(Integer.MIN_VALUE, bundle);
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves by choice, for example by pressing Home, the session is cancelled
        // rather than paused.
        cancel();
    }

}
