/*
 * Runs one capture session through FourFIntegrationWrapper for enrollment, export, authentication
 * or enrollment plus export, depending on the mode flags inherited from BiometricBaseActivity.
 * onCreate sets up analytics, the main-thread handler and the key-value store. It may first ask
 * the user which hand to capture, then calls kickOffFourF, which attaches the subclass fragment.
 * Once the fragment is ready, it checks device support, the camera and the license, then starts
 * the session with a JSON config and a FourFCallbacks pairing one success command with
 * FailedCommand. The commands store templates under "4F", publish results through DataHolder, set
 * the activity result and dismiss the UI through mFourFUI, which must already be set before any
 * finish(reason) call.
 */
package com.drateria.sdk.fourf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.fourf.FourFIntegrationWrapper.BioMatchRes;
import com.drateria.sdk.fourf.FourFUIInterface.FourFFinishReason;
import com.drateria.sdk.fourf.ResponseCallbacks.FailureCallbackReason;
import com.drateria.sdk.fourf.camera.FourFCameraException;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.support.BiometricBaseActivity;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * Activity running a FourF capture session for enrollment, authentication or export.
 */
public abstract class FourFBiometricsActivity extends BiometricBaseActivity {

    /**
     * Appended to "4F" to form the key under which a stored liveness flag is read from
     * mPersistence.
     */
    private static final String SUFFIX_USE_FOURF_LIVENESS = "_useFourFLiveness";
    /**
     * Reassigned from openTemplateStore on each use, so it always wraps the current mPersistence.
     */
    private ITemplatesStorage mStorage;
    /**
     * Chosen by SupportDefinition only after the fragment reports ready; it is null before that.
     */
    private IFourFCamera mCamera;
    /**
     * Opened once in onCreate; it backs both the template store and the stored liveness flag.
     */
    private IKVStore mPersistence;
    private ResponseCallbacks mCallbacks;
    /**
     * Wraps the shown fragment; finish(reason) dismisses through it, so it must be assigned before
     * any failure path calls finish(reason).
     */
    private FourFUIWrapper mFourFUI;
    /**
     * Bound to the main looper so that callback results, which may arrive on another thread, touch
     * the activity and UI on the main thread.
     */
    private Handler mMainHandler;

    /**
     * Templates live in whatever store openStorage returned, so a subclass overriding openStorage
     * also decides where enrolled templates persist.
     */
    private ITemplatesStorage openTemplateStore() {
        return new BytesTemplatesStorage("4F", mPersistence);
    }

    /**
     * Default returns a new store on each call; onCreate calls it once, and subclasses override it
     * to supply a lasting store.
     */
    protected IKVStore openStorage(){
        return new InMemoryKVStore();
    }

    /**
     * ExportConfig's liveness setting takes precedence; otherwise the stored bytes are parsed with
     * Boolean.parseBoolean, which yields true only for "true" in any letter case. For example,
     * stored "TRUE" gives true, "yes" gives false, and a missing key or empty value gives false.
     */
    protected boolean isUsingFourFLiveness() {
        if(ExportConfig.getUseLiveness()){
            return true;
        }
        if(mPersistence != null && mPersistence.contains("4F"+ SUFFIX_USE_FOURF_LIVENESS)) {
            byte[] res = mPersistence.read("4F"+ SUFFIX_USE_FOURF_LIVENESS);
            if (res != null && res.length > 0) {
                return Boolean.parseBoolean(new String(res));
            }
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Analytics is initialised before super.onCreate so that anything the base class logs
        // already has a configured sink.
        Analytics.init(this);
        Analytics.setVerbosity(Analytics.Verbosity.INFO);
        Analytics.sendDeviceInfo("4FF");

        // Keeps the display on for the capture, since the session can run without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_main);
        // The handler and the store are created before any session starts, because the success
        // commands and isUsingFourFLiveness rely on both.
        mMainHandler = new Handler(Looper.getMainLooper());
        mPersistence = openStorage();

        // Only the two enrollment modes may show the hand selector. When it is shown, the session
        // starts only after a hand is picked, so the chosen finger mode is already in ExportConfig
        // when the config string is built. Cancelling finishes with RESULT_CANCELED and no
        // session.
        if (isEnrollment() || isEnrollExport()) {
            if (ExportConfig.isEnrollmentHandSelectionEnabled()) {
                showEnrollmentHandSection(new Runnable() {
                    public void run() {
                        kickOffFourF();
                    }
                });
            } else {
                kickOffFourF();
            }
        } else {
            kickOffFourF();
        }
    }


    /**
     * Subclasses may override this; the default is true for enrollment, enrollment plus export and
     * export.
     */
    protected boolean showInstructionScreen(){
        return isEnrollment() || isEnrollExport() || isExport();
    }

    /**
     * The intersection bound ensures the fragment can be attached as a Fragment and also driven
     * through FourFUIInterface by the wrapper.
     */
    private <FourFFragmentInterfaceUnion extends Fragment & FourFUIInterface> void kickOffFourF() {

        final FourFFragmentInterfaceUnion fragment = fragmentToShow();
        mFourFUI = new FourFUIWrapper(fragment);

        fragment.setShowInstructionScreen(showInstructionScreen());

        // All hardware, license and session work waits for this callback, so the preview holder
        // taken from the fragment exists before the camera uses it.
        mFourFUI.onReady(new onFourFFragmentReadyListener() {
            @Override
            public void onFourFFragmentReady() {
                final Context appc = getApplicationContext();
                AspectRatioSafeFrameLayout previewContainer = mFourFUI.getPreviewHolder();

                // The support check runs before camera selection; a camera exception ends the
                // activity with its message and the ERROR reason.
                if (!SupportDefinition.queryDeviceSupported()) {
                    finishActivityWithError("FourF is not supported on this device", FourFFinishReason.ERROR);
                    return;
                } else {
                    try {
                        mCamera = SupportDefinition.selectCamera(appc);
                    } catch (FourFCameraException e) {
                        e.printStackTrace();
                        Analytics.e("4FF", "exception", "camera", e.getLocalizedMessage());
                        finishActivityWithError(e.getMessage(), FourFFinishReason.ERROR);
                        return;
                    }
                }

                // The preview is attached before the camera is registered and the session begins.
                mCamera.setPreviewHolder(previewContainer);


                // Proceed only if the library is loaded and the license is valid

                FourFLoader fourFLoader = FourFLoader.getInstance();
                // A null loader means the library was never initialised, so no license status can
                // be checked.
                if (fourFLoader == null) {
                    finishActivityWithError("FourF library not initialized", FourFFinishReason.ERROR);
                    return;
                }

                // Only the three success statuses start a session; any other status ends the
                // activity with "Invalid Licence".
                switch (fourFLoader.getFourFLicenseStatus()) {
                    case Success:
                    case SuccessWithGrace:
                    case SuccessAlreadyInitted:
                        // register camera and UI with the integration layer
                        FourFIntegrationWrapper.registerCamera(mCamera);
                        FourFIntegrationWrapper.registerGui(mFourFUI);
                        // Modes are tested in the order enrollment, export, authentication,
                        // enrollment plus export, and the first true flag wins. Config values are
                        // concatenated raw, so each ExportConfig getter must yield a valid JSON
                        // fragment. For example, with liveness off and a factor of 0.5 the string
                        // begins {"liveness" : false, "liveness_factor" : 0.5, ...
                        if(isEnrollment()){
                            mCallbacks = new FourFCallbacks(new EnrollmentSuccessCommand(), new FailedCommand());
                            String enrollConfig = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") + ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() + ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                                    ", \"isEnroll\" : true , \"isAuth\" : false , \"isExport\" : false, \"features\": " + ExportConfig.getFeatureConfig() + ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() + " }";
                            Analytics.i("4FF", "info", "config", enrollConfig);
                            FourFIntegrationWrapper.enroll(enrollConfig, mCallbacks);
                        } else if(isExport()) {
                            mCallbacks = new FourFCallbacks(new ExportSuccessCommand(), new FailedCommand());
                            String exportConfig = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") + ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() + ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                                    ", \"isEnroll\" : false , \"isAuth\" : false , \"isExport\" : true, \"features\": " + ExportConfig.getFeatureConfig() + ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() + ", \"exportFormat\" : " + ExportConfig.getFormat().getCode() + ", \"exportConfig\": " + ExportConfig.getConfig() + " }";
                            Analytics.i("4FF", "info", "config", exportConfig);
                            FourFIntegrationWrapper.doExport(exportConfig, mCallbacks);
                        } else if (isAuthentication()) {
                            mCallbacks = new FourFCallbacks(new AuthenticationSuccessCommand(), new FailedCommand());
                            String authConfig = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") + ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() + ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                                    ", \"isEnroll\" : false , \"isAuth\" : true , \"isExport\" : false, \"features\": " + ExportConfig.getFeatureConfig() + ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() + " }";
                            Analytics.i("4FF", "info", "config", authConfig);
                            FourFIntegrationWrapper.authenticate(authConfig, mCallbacks);
                        } else if (isEnrollExport()) {
                            mCallbacks = new FourFCallbacks(new EnrollmentExportSuccessCommand(), new FailedCommand());
                            String enrollAndExportConfig = "{\"liveness\" : " + (isUsingFourFLiveness() ? "true" : "false") + ", \"liveness_factor\" : " + ExportConfig.getLivenessFactor() + ", \"fingerSelection\" : " + ExportConfig.getFingersConfig() +
                                    ", \"isEnroll\" : true , \"isAuth\" : false , \"isExport\" : true, \"features\": " + ExportConfig.getFeatureConfig() + ", \"timeoutConfig\": " + ExportConfig.getTimeoutConfig() + ", \"exportFormat\" : " + ExportConfig.getFormat().getCode() + ", \"exportConfig\": " + ExportConfig.getConfig() + " }";
                            Analytics.i("4FF", "info", "config", enrollAndExportConfig);
                            FourFIntegrationWrapper.enroll(enrollAndExportConfig, mCallbacks);
                        } else {
                            // Reached when no mode flag is set; the UI is dismissed with ERROR but
                            // no activity result is set.
                            finish(FourFFinishReason.ERROR);
                        }
                        break;
                    default:
                        finishActivityWithError("Invalid Licence", FourFFinishReason.ERROR);
                }
            }
        });

        // Attaching the fragment is what later triggers the ready listener above. If showFragment
        // throws a RuntimeException, the activity ends with ERROR.
        try {
            //swapFragment and show instruction.
            showFragment(fragment);

        } catch (RuntimeException re) {
            re.printStackTrace();
            finish(FourFFinishReason.ERROR);
        }

    }

    /**
     * The error code Integer.MIN_VALUE and the message extra are set before dismissal, so the
     * caller receives them once the activity closes.
     */
    private void finishActivityWithError(String message, FourFFinishReason reason) {
        Intent intent = new Intent();
        intent.putExtra("com.drateria.sdk.ERRORMSG", message);
        setResult(Integer.MIN_VALUE, intent);
        Analytics.e("4FF", "error", "sequence", message);
        finish(reason);
    }

    /**
     * Does not call Activity.finish itself; it passes the reason to the UI wrapper's dismiss.
     */
    public void finish(FourFFinishReason reason) {
        mFourFUI.dismiss(reason);
    }


    /**
     * Uses the SDK's matcher when one is set. Otherwise it matches the first output against the
     * first stored template, so at least one template must already be stored. On success, a
     * non-empty updatedGallery replaces the stored template. A failed match leaves storage and
     * DataHolder unchanged.
     */
    protected boolean matchAuthentication(BiometricsResult<?> biometric) throws IOException {
        if (mBiometricSDK.getBiometricMatcher() != null) {
            return mBiometricSDK.getBiometricMatcher().matchBiometrics(biometric);
        } else {
            final byte[] resultImage = biometric.getOutputs()[0];

            mStorage = openTemplateStore();
            final byte[][] inputTemplates = mStorage.restore();

            BioMatchRes res = FourFIntegrationWrapper.bioMatch(resultImage, inputTemplates[0]);
            if (res.authorized) {
                if (res.updatedGallery.length > 0) {
                    // DataHolder receives three entries, the new gallery followed by two empty
                    // arrays, while storage keeps only the gallery.
                    byte[][] replaceThesePlease = new byte[][]{res.updatedGallery, new byte[0], new byte[0]};
                    mStorage.store(new byte[][]{replaceThesePlease[0]});
                    DataHolder.getInstance().setDataForBiometricUID("4F", replaceThesePlease);
                } else {
                    // empty gallery means "no adaptation done, keep original gallery.
                    DataHolder.getInstance().setDataForBiometricUID("4F", inputTemplates);
                }
            }
            return res.authorized;
        }
    }

    /**
     * The back key does not close the activity directly; it only asks the integration layer to
     * cancel the session.
     */
    @Override
    public void onBackPressed() {
        FourFUIIntegrationWrapper.requestCancel();
    }

    @Override
    public void onPause() {
        // The cancel request is issued before super.onPause, so leaving the screen also stops the
        // session.
        FourFUIIntegrationWrapper.requestCancel();
        super.onPause();
    }


    /**
     * The dialog cannot be dismissed by tapping outside it, so it closes only through Cancel or
     * one of the three hand choices. Each choice writes the finger mode before running the
     * handler, so the config built afterwards reflects that choice.
     */
    protected void showEnrollmentHandSection(final Runnable handler) {

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.drateria_fourf_dialog_content_hand_selector)
                .setNegativeButton(R.string.drateria_fourf_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setCancelable(false)
                .show();

        dialog.findViewById(R.id.rl_leftHandOnly).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.FOUR_F_LEFT_ENFORCED);
                handler.run();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.rl_rightHandOnly).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.FOUR_F_RIGHT_ENFORCED);
                handler.run();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.rl_bothHands).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportConfig.setFingersToCapture(ExportConfig.ExportMode.EIGHT_F);
                handler.run();
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the {@link Fragment} that should be attached to the Activity.
     * It should implement the {@link FourFUIInterface} interface.
     */
    protected abstract <FourFFragmentInterfaceUnion extends Fragment & FourFUIInterface> FourFFragmentInterfaceUnion fragmentToShow();

    /**
     * Maps each failure reason to a result code and a finish reason on the main thread. CANCEL
     * gives RESULT_CANCELED; TIMEOUT gives 4; BAD_CONFIG, EXCEPTION and LIVENESS give
     * Integer.MIN_VALUE with a message; MISMATCH gives 4 with a message and FAIL_ENROLL. Any other
     * reason sets no result and does not dismiss.
     */
    public class FailedCommand implements FourFCallbacks.Command {
        @Override
        public void execute(final Object data) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The callback data must be a FailureCallbackReason; the cast runs inside the
                    // posted runnable, so a wrong type fails on the main thread.
                    final FailureCallbackReason reason = (FailureCallbackReason) data;
                    final Intent intent = new Intent();
                    intent.putExtra("com.drateria.sdk.REASON", reason.toString());
                    Analytics.i("4FF", "failed", "sequence", reason.toString());

                    switch (reason) {
                        case CANCEL:
                            setResult(Activity.RESULT_CANCELED, intent);

                            finish(FourFFinishReason.CANCEL);
                            break;

                        case TIMEOUT:
                            setResult(4, intent);

                            finish(FourFFinishReason.TIMEOUT);
                            break;

                        case BAD_CONFIG:
                        case EXCEPTION:
                            intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(Integer.MIN_VALUE, intent);

                            finish(FourFFinishReason.ERROR);
                            break;

                        case LIVENESS:
                            intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(Integer.MIN_VALUE, intent);

                            finish(FourFFinishReason.FAIL_LIVENESS);
                            break;

                        case MISMATCH:
                            intent.putExtra("com.drateria.sdk.ERRORMSG", reason.toMessage());
                            setResult(4, intent);

                            finish(FourFFinishReason.FAIL_ENROLL);
                            break;

                    }
                }
            };
            mMainHandler.post(r);
        }
    }

    /**
     * Matching runs on whatever thread calls execute; only the final dismissal is posted to the
     * main thread. When authorized, it sets RESULT_OK, or signs the transaction text if the intent
     * asks for signing. When not authorized, it sets result code 4.
     */
    public class AuthenticationSuccessCommand implements FourFCallbacks.Command {
        @Override
        public void execute(final Object results) {
            try {
                byte[] fourFResult = ((byte[][]) results)[0];

                // Authenticate biometrics
                BiometricsResult authenticationResult = new BiometricsResult<>("4F");
                // The first entry of the callback data is the sample that matchAuthentication
                // reads as its first output.
                authenticationResult.addResult(null, fourFResult);
                final boolean authorized = matchAuthentication(authenticationResult);
                if (authorized) {
                    final Bundle authenticationInfo = new Bundle();

                    // If this was a transaction signing session, include the signature
                    // of the transaction text provided by the client.
                    final Bundle data = getIntent().getExtras();
                    // Signing happens only for the AUTHENTICATE action with signing metadata
                    // present; the signature is returned under SIGNED_TRANSACTION_TEXT together
                    // with RESULT_OK.
                    if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction()) && data != null && data.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {
                        Bundle txSigningDataBundle = data.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
                        String keyProviderId = txSigningDataBundle.getString("com.drateria.sdk.UUID");
                        String txText = txSigningDataBundle.getString("com.drateria.sdk.TRANSACTION_TEXT");
                        String signingAlgo = txSigningDataBundle.getString("com.drateria.sdk.ALGORITHM");

                        try {
                            // getBytes uses the platform default charset, so the bytes that are
                            // signed depend on the device's charset setting.
                            final byte[] signedTxText = TransactionSigningHelper.signData(keyProviderId, txText.getBytes(), signingAlgo);
                            authenticationInfo.putByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signedTxText);
                            setResult(Activity.RESULT_OK, new Intent().putExtras(authenticationInfo));
                        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException | CertificateException e) {
                            // On a signing failure, it sets Integer.MIN_VALUE and calls the plain
                            // finish(), then returns before the posted dismissal, so no
                            // authentication outcome is logged.
                            setResult(Integer.MIN_VALUE);
                            Analytics
                                    .e("4FF", "exception", "authentication", e.getLocalizedMessage());
                            finish();
                            return;
                        }
                    } else {
                        setResult(RESULT_OK);
                    }
                    Analytics.i("4FF", "success", "authentication", "");
                } else {
                    setResult(4);
                    Analytics.i("4FF", "failed", "authentication", "");
                }
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        FourFFinishReason result = authorized ? FourFFinishReason.SUCCESS_AUTHENTICATE : FourFFinishReason.FAIL_AUTHENTICATE;
                        finish(result);
                    }
                };
                mMainHandler.post(r);
            } catch (IOException e) {
                setResult(Integer.MIN_VALUE);
                Analytics.e("4FF", "exception", "authentication", e.getLocalizedMessage());
                e.printStackTrace();
                finish(FourFFinishReason.ERROR);
            }
        }
    }

    /**
     * Stores only the first template but publishes every result array to DataHolder, so callers
     * can read all export outputs.
     */
    public class EnrollmentExportSuccessCommand implements FourFCallbacks.Command {
        @Override
        public void execute(final Object data) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The store is reopened on the main thread just before writing, so it wraps
                    // the current mPersistence.
                    mStorage = openTemplateStore();

                    try {
                        byte[][] results = (byte[][]) data;

                        // Persist only the first template
                        byte[] onlyHandsTemplateFromEightF = results[0];
                        byte[][] biometricSample = new byte[][]{onlyHandsTemplateFromEightF};

                        mStorage.store(biometricSample);
                        DataHolder.getInstance().setDataForBiometricUID("4F", results);

                        setResult(Activity.RESULT_OK);

                        Analytics.i("4FF", "success", "enrolexport", "SUCCESS");
                        finish(FourFFinishReason.SUCCESS_ENROLL);
                    } catch (IOException exc) {
                        Analytics.e("4FF", "exception", "enrolexport", exc.getLocalizedMessage());
                        exc.printStackTrace();
                        setResult(Integer.MIN_VALUE);
                        finish(FourFFinishReason.ERROR);
                    }
                }
            };
            mMainHandler.post(r);
        }
    }

    /**
     * Export stores no template; it only publishes the results through DataHolder and reports
     * success.
     */
    public class ExportSuccessCommand implements FourFCallbacks.Command {
        @Override
        public void execute(final Object data) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    byte[][] results = (byte[][]) data;
                    DataHolder.getInstance().setDataForBiometricUID("4F", results);

                    setResult(Activity.RESULT_OK);

                    Analytics.i("4FF", "success", "export", "SUCCESS");
                    finish(FourFFinishReason.SUCCESS_EXPORT);
                }
            };
            mMainHandler.post(r);
        }
    }

    /**
     * Like the enrollment-export command, it persists only the first sample but publishes all
     * arrays. A storage IOException gives Integer.MIN_VALUE and the ERROR reason.
     */
    public class EnrollmentSuccessCommand implements FourFCallbacks.Command {
        @Override
        public void execute(final Object data) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mStorage = openTemplateStore();

                    try {
                        final byte[][] fourFSampleData = (byte[][]) data;
                        final byte[][] sampleToSave = new byte[][]{fourFSampleData[0]};
                        mStorage.store(sampleToSave);
                        DataHolder.getInstance().setDataForBiometricUID("4F", fourFSampleData);

                        setResult(Activity.RESULT_OK);

                        Analytics.i("4FF", "success", "enrol", "SUCCESS");
                        finish(FourFFinishReason.SUCCESS_ENROLL);
                    } catch (IOException exc) {
                        Analytics.e("4FF", "exception", "enrol", exc.getLocalizedMessage());
                        exc.printStackTrace();
                        setResult(Integer.MIN_VALUE);
                        finish(FourFFinishReason.ERROR);
                    }
                }
            };
            mMainHandler.post(r);
        }
    }
}
