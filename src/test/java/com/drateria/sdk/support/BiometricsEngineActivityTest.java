/*
 * Runs a full capture in a Robolectric activity and checks how each way the engine ends becomes
 * the activity's result. Capture sets up one processor over integer frames, Sampler feeds those
 * frames through the main looper, and runToTheEnd initializes the SDK and idles the looper until
 * the activity finishes. Two static flags on Capture pick the failure paths: refuse is set again
 * by every run, while noSampler is cleared in a finally block so later tests get a sampler.
 */
package com.drateria.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.results.handling.CacheResultsHandler;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The engine as a host's capture activity runs it: started from onCreate, sampling as soon as the
 * sampler is ready, and the engine's end turned into the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricsEngineActivityTest {

    /**
     * Capture activity over Integer frames whose processor reports a String subject.
     */
    public static class Capture extends AbstractBiometricsActivity<Integer, String> {
        /**
         * When set, every result is refused. It is read while the engine is configured, so it must
         * be set before the activity is built.
         */
        static boolean refuse;
        /**
         * When set, the activity supplies no sampler, so the engine cannot start.
         */
        static boolean noSampler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate for it to take effect.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // Starting from onCreate means the run begins while setup() is still creating the
            // activity.
            startBiometricsProcess(this);
        }

        @Override
        protected void configureBiometricEngine(IBiometricsEngine<Integer, String> engine) {
            // A single processor under uid 4F; what it captures is later cached under that same
            // key.
            ModularBiometricProcessor<Integer, String> p = new ModularBiometricProcessor<>("4F", 5000, 1, 3, false);
            // Only even frames hold a subject: frames 1, 3 and 5 give null, and frames 2 and 4
            // give "hand".
            p.setSubjectDetector(frame -> frame % 2 == 0 ? "hand" : null);
            // Each sample's digest is one byte, the frame number's low 8 bits.
            p.setSampleDigest(frame -> new byte[]{frame.byteValue()});
            // Refusing swaps the caching handler for one that returns a failed outcome with code
            // 12 and a message; the message reaches the result intent, but the result code is 4.
            p.setResultHandler(refuse ? result -> new BiometricOutcome(false, 12, "not the enrolled hand") : new CacheResultsHandler<Integer>());
            engine.addProcessors(p);
        }

        @Override
        public IBiometricSampler<Integer, String> createBiometricSampler() {
            // A null sampler makes the engine's start fail with the message checked by the test
            // for that case.
            return noSampler ? null : new Sampler();
        }

        @Override
        public boolean isAutoStartEnabled() {
            return true;
        }
    }

    /**
     * Produces increasing integer frames. Each one is posted to the main looper, so it arrives
     * only when the test idles the looper. init and uninit have nothing to set up.
     */
    static class Sampler implements IBiometricSampler<Integer, String>, ISamplingMessageListener {
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Last frame handed out; it is only touched in posts on the main thread, and the
         * pre-increment makes the first frame 1.
         */
        private int frame;

        @Override
        public void init(ISamplerErrorListener errorListener) {
        }

        @Override
        public void uninit() {
        }

        @Override
        public void startSampling(ISamplingReadyListener<Integer> listener) {
            // Each sample request posts exactly one new frame, which is delivered only when the
            // looper runs that post.
            listener.onSamplingReady(l -> main.post(() -> l.onSampleAvailable(++frame)));
        }

        @Override
        public void startDetailedSampling(IDetailedSamplingReadyListener<Integer, String> listener) {
            // The detailed path ignores the subject and produces frames the same way.
            listener.onSamplingReady((subject, l) -> main.post(() -> l.onSampleAvailable(++frame)));
        }
    }

    /**
     * Builds a Capture activity and keeps the main looper running until the activity finishes,
     * waiting at most ten seconds and failing if it never finishes.
     */
    private static Capture runToTheEnd(boolean refuse) throws Exception {
        Capture.refuse = refuse;
        // the host has initialized the SDK; its licence is refused, which the activity only toasts
        VeridiumSDK.init(RuntimeEnvironment.getApplication(), tag -> new BaseVeridiumSDKModel(tag, RuntimeEnvironment.getApplication(), null) {
            @Override
            public String getLicense() {
                return "HOST-LICENCE";
            }

            @Override
            public IConfiguration getConfiguration() {
                // The configuration lists no components.
                return () -> new MetaBiometricComponent[0];
            }
        });
        // setup() drives the activity through create, start and resume, so by now the engine has
        // been started from onCreate.
        Capture a = Robolectric.buildActivity(Capture.class, new Intent("com.drateria.sdk.ENROLL")).setup().get();
        long until = System.currentTimeMillis() + 10000;
        // Frames are posted to the main looper, so it must be idled again and again; the 2 ms
        // sleep gives work on other threads a chance to post.
        while (!a.isFinishing() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void aCompletedRunEndsTheActivityWithOk() throws Exception {
        Capture a = runToTheEnd(false);
        // A completed run finishes with RESULT_OK, and the result intent keeps the ENROLL action
        // the activity was launched with.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("com.drateria.sdk.ENROLL", shadowOf(a).getResultIntent().getAction());
        // The engine is stopped once the activity finishes.
        assertEquals(BiometricsEngineState.STOPPED, a.mBiometricsEngine.getState());
        // what was captured waits for the aggregate activity to merge it
        Map<String, byte[][]> handedOn = ReflectionHelpers.getStaticField(BiometricsAggregateActivity.class, "currentResults");
        // The cache holds a single template under 4F.
        assertEquals(1, handedOn.get("4F").length);
    }

    @Test
    public void anEngineThatCannotStartEndsTheActivityWithItsError() throws Exception {
        // Set before the run; the finally block clears it so later runs get a sampler again.
        Capture.noSampler = true;
        try {
            Capture a = runToTheEnd(false);
            // A failed start gives Integer.MIN_VALUE as the result code and puts the error text in
            // the ERRORMSG extra.
            assertEquals(Integer.MIN_VALUE, shadowOf(a).getResultCode());
            assertEquals("The provided factory produced a null sampler", shadowOf(a).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
        } finally {
            Capture.noSampler = false;
        }
    }

    @Test
    public void aFailedRunEndsTheActivityWithCode4AndTheMessage() throws Exception {
        Capture a = runToTheEnd(true);
        // A refused outcome gives result code 4 along with the outcome's own message, not its code
        // 12.
        assertEquals(4, shadowOf(a).getResultCode());
        assertEquals("not the enrolled hand", shadowOf(a).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
        // A failed run attaches no signed transaction text.
        assertNull(shadowOf(a).getResultIntent().getExtras().get("com.drateria.sdk.SIGNED_TRANSACTION_TEXT"));
    }
}
