package com.example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;

import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.results.handling.CacheResultsHandler;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/**
 * A host app using the SDK core: init with its model factory and a module, the licence status,
 * an SDK instance, the module registry, and a biometric engine run over the host's sampler.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkCoreExample {

    private static void show(String line) {
        System.out.println("[sdk-core] " + line);
    }

    @Test
    public void job1SdkInitInstanceAndModules() {
        Context app = RuntimeEnvironment.getApplication();
        MetaBiometricComponent fourF = new MetaBiometricComponent("uid=4F,optional=false", new Intent());
        SdkHostApp.HostModule module = new SdkHostApp.HostModule("4F", false);
        show("licence status before init: " + VeridiumSDK.getLicenceStatus());
        try {
            VeridiumSDK.init(app, SdkHostApp.modelFactory(app, fourF), module);
            show("init: returned; module 4F initialized " + module.initCount + "x");
        } catch (SDKInitializationException e) {
            show("init: SDKInitializationException " + e.getMessage());
        }
        show("licence status after init: " + VeridiumSDK.getLicenceStatus());
        try {
            VeridiumSDK.getMultiton("branch-7");
            show("getMultiton(branch-7): an instance");
        } catch (LicenseException e) {
            show("getMultiton(branch-7): LicenseException " + e.getMessage());
        }

        try {
            VeridiumSDK.init(app, SdkHostApp.modelFactory(app, fourF), new SdkHostApp.HostModule("VFACE", true));
        } catch (SDKInitializationException e) {
            show("init with a module that cannot start: SDKInitializationException, cause: " + e.getCause().getMessage());
        }
        SdkHostApp.HostModule extra = new SdkHostApp.HostModule("EXTRA", false);
        VeridiumSDK.addModules(extra);
        show("modules after addModules(EXTRA): " + VeridiumSDK.getModules().keySet());
        VeridiumSDK.removeModule(extra);
        show("modules after removeModule(EXTRA): " + VeridiumSDK.getModules().keySet());
    }

    @Test
    public void job2EngineRun() throws Exception {
        DecentralizedBiometricsEngineImpl<int[], String> engine = new DecentralizedBiometricsEngineImpl<>();
        ModularBiometricProcessor<int[], String> hand = new ModularBiometricProcessor<>("4F", 8000, 2, 3, false);
        // the host's detector sees a hand in a frame whose brightness is over 60; the digest keeps the frame's bytes
        hand.setSubjectDetector(frame -> frame[0] > 60 ? "hand" : null);
        hand.setSampleDigest(frame -> new byte[]{(byte) frame[0], (byte) frame[1]});
        hand.setResultHandler(new CacheResultsHandler<int[]>());
        engine.addProcessors(hand);
        show("engine: timeout " + engine.getTimeout() + " ms, state " + engine.getState());

        final String[] end = new String[1];
        engine.start(HostCamera::new, new IBiometricsEngineListener<int[]>() {
            @Override
            public void onSamplingReady(ICallback readyToSample) {
                show("engine: sampler ready, state " + engine.getState());
                readyToSample.call();
            }

            @Override
            public void onComplete(Map<String, BiometricsResult<int[]>> results) {
                for (Map.Entry<String, BiometricsResult<int[]>> e : results.entrySet()) {
                    show("engine: onComplete " + e.getKey() + " -> " + Arrays.deepToString(e.getValue().getOutputs()));
                }
                end[0] = "complete";
            }

            @Override
            public void onFailure(int code, String message) {
                end[0] = "failure " + code + " " + message;
            }

            @Override
            public void onCancelled() {
                end[0] = "cancelled";
            }

            @Override
            public void onTimeout() {
                end[0] = "timeout";
            }

            @Override
            public void onError(int code, String message) {
                end[0] = "error " + code + " " + message;
            }
        });
        long until = System.currentTimeMillis() + 10000;
        while (end[0] == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        show("engine: ended with " + end[0] + ", state " + engine.getState());
    }

    /** The host's camera: frames of rising brightness, handed out on the main thread. */
    static class HostCamera implements IBiometricSampler<int[], String>, ISamplingMessageListener {
        private final Handler main = new Handler(Looper.getMainLooper());
        private int brightness = 20;

        private int[] nextFrame() {
            brightness += 15;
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
            listener.onSamplingReady(l -> main.post(() -> l.onSampleAvailable(nextFrame())));
        }

        @Override
        public void startDetailedSampling(IDetailedSamplingReadyListener<int[], String> listener) {
            listener.onSamplingReady((subject, l) -> main.post(() -> {
                int[] frame = nextFrame();
                show("camera: detailed frame of the " + subject + ", brightness " + frame[0]);
                l.onSampleAvailable(frame);
            }));
        }
    }
}
