package com.example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;

import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.results.handling.CacheResultsHandler;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.support.AbstractBiometricsActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/**
 * A host app using the SDK core: init with its model factory and a module, the licence status,
 * an SDK instance, the module registry, and a biometric engine run in the host's capture activity
 * over the host's camera.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkCoreExample {

    private static void show(String line) {
        System.out.println("[sdk-core] " + line);
    }

    @Test
    public void initInstanceAndModules() {
        Context app = RuntimeEnvironment.getApplication();
        // The component is described by a single "uid=4F,optional=false" string with an empty
        // Intent.
        MetaBiometricComponent fourF = new MetaBiometricComponent("uid=4F,optional=false", new Intent());
        // initCount is printed after init to show how often the module was initialised.
        SdkHostApp.HostModule module = new SdkHostApp.HostModule("4F", false);
        show("licence status before this init (process-wide, NOT_VERIFIED in a fresh process): " + VeridiumSDK.getLicenceStatus());
        try {
            VeridiumSDK.init(app, SdkHostApp.modelFactory(app, fourF), module);
            show("init: returned; module 4F initialized " + module.initCount + "x");
        } catch (SDKInitializationException e) {
            show("init: SDKInitializationException " + e.getMessage());
        }
        show("licence status after init: " + VeridiumSDK.getLicenceStatus());
        // LicenseException is caught so the module steps below still run.
        try {
            VeridiumSDK.getMultiton("branch-7");
            show("getMultiton(branch-7): an instance");
        } catch (LicenseException e) {
            show("getMultiton(branch-7): LicenseException " + e.getMessage());
        }

        try {
            // Init with a second HostModule, whose own second argument is true; the message of the
            // exception's cause is printed.
            VeridiumSDK.init(app, SdkHostApp.modelFactory(app, fourF), new SdkHostApp.HostModule("VFACE", true));
        } catch (SDKInitializationException e) {
            show("init with a module that cannot start: SDKInitializationException, cause: " + e.getCause().getMessage());
        }
        SdkHostApp.HostModule extra = new SdkHostApp.HostModule("EXTRA", false);
        // Adds and then removes the same module, printing the registry's keys after each call.
        VeridiumSDK.addModules(extra);
        show("modules after addModules(EXTRA): " + VeridiumSDK.getModules().keySet());
        VeridiumSDK.removeModule(extra);
        show("modules after removeModule(EXTRA): " + VeridiumSDK.getModules().keySet());
    }

    @Test
    public void runEngineInTheHostsActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Initialises again with no module before the engine run.
        VeridiumSDK.init(app, SdkHostApp.modelFactory(app));
        ActivityController<HostEngineActivity> run = Robolectric.buildActivity(HostEngineActivity.class, new Intent("com.drateria.sdk.ENROLL")).setup();
        show("activity: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        // Reads the engine timeout straight from the activity after setup.
        show("engine: timeout " + run.get().getTimeout() + " ms");
        // The engine only advances while the looper is idled, so the test spins here until the
        // activity finishes.
        idleUntilFinishing(run.get());
        show("activity: finishing " + run.get().isFinishing() + ", result " + shadowOf(run.get()).getResultCode() + " (RESULT_OK " + Activity.RESULT_OK + ")");

        run = Robolectric.buildActivity(HostEngineActivity.class, new Intent("com.drateria.sdk.ENROLL")).setup();
        // Set after setup; from here on every frame has brightness 0, so the subject detector
        // (frame[0] > 60) never matches.
        run.get().camera.dark = true;
        idleFor(200);
        // Delivers the user-leaving callback to the activity mid-run, then waits for it to finish.
        run.userLeaving();
        idleUntilFinishing(run.get());
        show("user left during the run: finishing " + run.get().isFinishing() + ", result " + shadowOf(run.get()).getResultCode() + " (RESULT_CANCELED " + Activity.RESULT_CANCELED + ")");
    }

    private static void idleUntilFinishing(Activity a) throws InterruptedException {
        // Gives up after 10 s of real time, leaving the activity unfinished, and the caller prints
        // its state anyway.
        long until = System.currentTimeMillis() + 10000;
        while (!a.isFinishing() && System.currentTimeMillis() < until) {
            idleFor(2);
        }
    }

    /**
     * do-while, so even idleFor(0) runs at least one looper pass.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        } while (System.currentTimeMillis() < until);
    }

    /**
     * The host's capture screen: the SDK's engine activity with one processor over the host's
     * camera; it starts the engine when created and sampling as soon as the camera is ready.
     */
    public static class HostEngineActivity extends AbstractBiometricsActivity<int[], String> {
        /**
         * Package-private so the test can switch the camera to dark after setup.
         */
        final HostCamera camera = new HostCamera();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, ahead of the SDK activity's own setup.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // Starts the engine once super.onCreate has finished.
            startBiometricsProcess(this);
        }

        @Override
        protected void configureBiometricEngine(IBiometricsEngine<int[], String> engine) {
            // A single processor with id 4F; configureBiometricEngine hands the engine nothing
            // besides it.
            ModularBiometricProcessor<int[], String> hand = new ModularBiometricProcessor<>("4F", 8000, 2, 3, false);
            // a hand is seen in a frame whose brightness is over 60; the digest keeps the frame's bytes
            hand.setSubjectDetector(frame -> frame[0] > 60 ? "hand" : null);
            // Keeps the two ints narrowed to bytes. For example, frame {65, 32} gives bytes 65 and
            // 32, while a brightness of 140 would wrap to -116.
            hand.setSampleDigest(frame -> new byte[]{(byte) frame[0], (byte) frame[1]});
            // Results are kept in a CacheResultsHandler.
            hand.setResultHandler(new CacheResultsHandler<int[]>());
            engine.addProcessors(hand);
        }

        @Override
        public IBiometricSampler<int[], String> createBiometricSampler() {
            // Returns the same HostCamera each time, the instance the test reaches through the
            // camera field.
            return camera;
        }

        @Override
        public boolean isAutoStartEnabled() {
            return true;
        }

        @Override
        public void onComplete(Map<String, BiometricsResult<int[]>> results) {
            for (Map.Entry<String, BiometricsResult<int[]>> e : results.entrySet()) {
                // Prints each processor's outputs with deepToString before passing the map on to
                // super.onComplete.
                show("engine: onComplete " + e.getKey() + " -> " + Arrays.deepToString(e.getValue().getOutputs()));
            }
            super.onComplete(results);
        }
    }

    /** The host's camera: frames of rising brightness, handed out on the main thread. */
    static class HostCamera implements IBiometricSampler<int[], String>, ISamplingMessageListener {
        /**
         * Bound to the main looper, so no frame is handled until the test idles that looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Starting value. With +15 per frame the values run 35, 50, 65, so the third frame is the
         * first over 60.
         */
        private int brightness = 20;
        volatile boolean dark;

        private int[] nextFrame() {
            // Dark resets brightness to 0; if dark were later cleared, counting would restart at
            // 15. The second element is half the first, for example 65 / 2 = 32.
            brightness = dark ? 0 : brightness + 15;
            return new int[]{brightness, brightness / 2};
        }

        @Override
        public void init(ISamplerErrorListener errorListener) {
            show("camera: opened");
        }

        @Override
        public void uninit() {
            show("camera: closed");
        }

        @Override
        public void startSampling(ISamplingReadyListener<int[]> listener) {
            // Each request from the engine's frame listener posts one new frame to the main
            // looper.
            listener.onSamplingReady(l -> main.post(() -> l.onSampleAvailable(nextFrame())));
        }

        @Override
        public void startDetailedSampling(IDetailedSamplingReadyListener<int[], String> listener) {
            // Same as startSampling, but it also prints the subject it was asked for and each
            // frame's brightness.
            listener.onSamplingReady((subject, l) -> main.post(() -> {
                int[] frame = nextFrame();
                show("camera: detailed frame of the " + subject + ", brightness " + frame[0]);
                l.onSampleAvailable(frame);
            }));
        }
    }
}
