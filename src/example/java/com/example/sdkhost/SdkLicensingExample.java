package com.example.sdkhost;

import android.content.Context;
import android.util.Base64;

import com.drateria.sdk.IVeridiumSDKInitializerCallback;
import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.exception.SDKInitializationException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import standin.AndroidKeyStoreProvider;
import standin.LicensingServer;

/**
 * A host app starting the SDK with online licensing: initAsync against the licensing service
 * (here its stand-in on this machine, which refuses every request), printing the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLicensingExample {

    private static final String ONLINE_LICENCE_TAG = "com.drateria.sdk.online-license";

    private static void show(String line) {
        System.out.println("[sdk-licensing] " + line);
    }

    /**
     * The online licence the host app is given: Base64 of a PKCS12 whose certificate subject holds
     * the licence id (UID=). Made here, as the host has none from the licence issuer.
     */
    private static String onlineLicence(String licenceId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Principal subject = new X500Principal("CN=SDK host app, UID=" + licenceId);
        Date now = new Date();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.ONE, now, new Date(now.getTime() + 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("licence", pair.getPrivate(), "<keystore-password>".toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, "<keystore-password>".toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void initAsync() throws Exception {
        AndroidKeyStoreProvider.install();
        LicensingServer server = new LicensingServer();
        System.setProperty(LicensingServer.HOST_PROPERTY, server.url());
        show("licensing service stand-in at " + server.url());

        final Context context = RuntimeEnvironment.getApplication();
        final IVeridiumSDKModelFactory hostFactory = SdkHostApp.modelFactory(context);
        final String onlineLicence = onlineLicence("hostapp01");
        // the host's factory, with the online licence for the licensing model
        IVeridiumSDKModelFactory factory = tag -> {
            final IVeridiumSDKModel model = hostFactory.createModel(tag);
            return !ONLINE_LICENCE_TAG.equals(tag) ? model : new BaseVeridiumSDKModel(tag, context, null) {
                @Override
                public String getLicense() {
                    return onlineLicence;
                }

                @Override
                public IConfiguration getConfiguration() {
                    return model.getConfiguration();
                }
            };
        };

        final CompletableFuture<String> outcome = new CompletableFuture<>();
        VeridiumSDK.initAsync(context, factory, new IVeridiumSDKInitializerCallback() {
            @Override
            public void onInitSuccessful() {
                outcome.complete("onInitSuccessful()");
            }

            @Override
            public void onInitFailed(SDKInitializationException e) {
                StringBuilder causes = new StringBuilder("onInitFailed(" + e + ")");
                for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                    causes.append("\n    caused by ").append(cause);
                }
                outcome.complete(causes.toString());
            }
        }, new SdkHostApp.HostModule("4F", false));
        show("callback: " + outcome.get(60, TimeUnit.SECONDS));
        show("requests the service refused: " + server.requests());
        show("licence status: " + VeridiumSDK.getLicenceStatus());
        System.clearProperty(LicensingServer.HOST_PROPERTY);
        server.stop();
    }
}
