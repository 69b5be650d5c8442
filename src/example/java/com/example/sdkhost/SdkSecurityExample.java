package com.example.sdkhost;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.defaultdata.DataStorage;
import com.drateria.sdk.model.data.persistence.IKVStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import standin.AndroidKeyStoreProvider;

/**
 * A host app using the SDK's security jobs: secure storage of a value, signing a transaction text
 * and verifying it, and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSecurityExample {

    private static void show(String line) {
        System.out.println("[sdk-security] " + line);
    }

    @Test
    public void storeSignAndReport() throws Exception {
        // the device's key store, as the platform installs it
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();

        DataStorage.init(context);
        IKVStore store = DataStorage.openStorage("host-secrets");
        store.update("card-token", "tok_4111".getBytes(StandardCharsets.UTF_8));
        show("storage: wrote card-token, file holds "
                + context.getSharedPreferences("host-secrets", Context.MODE_PRIVATE).getString("card-token", null));
        show("storage: read card-token -> " + new String(store.read("card-token"), StandardCharsets.UTF_8));

        String text = "Pay 10.00 EUR to ACME";
        Pair<String, PublicKey> key = TransactionSigningHelper.generateKeyPairForSigning(context, "EC");
        byte[] signature = TransactionSigningHelper.signData(key.first, text.getBytes(), "SHA256withECDSA");
        String publicKey = Base64.encodeToString(key.second.getEncoded(), Base64.NO_WRAP);
        String signed = Base64.encodeToString(signature, Base64.NO_WRAP);
        show("signing: key " + key.first + " signed \"" + text + "\" -> " + signed);
        show("signing: verify same text -> " + TransactionSigningHelper.verifyData(publicKey, text, signed, "SHA256withECDSA"));
        show("signing: verify \"Pay 99.00 EUR to ACME\" -> "
                + TransactionSigningHelper.verifyData(publicKey, "Pay 99.00 EUR to ACME", signed, "SHA256withECDSA"));

        Analytics.init(context);
        Analytics.setVerbosity(Analytics.Verbosity.INFO);
        Analytics.provideServerCredentials("https://analytics.invalid/", "host-app-key");
        Analytics.d("COR", "info", "config", "below the verbosity: not sent");
        Analytics.i("COR", "success", "enrol", "SUCCESS");
        Analytics.sendDeviceInfo("COR");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsGoogle")) {
            show("analytics backend: " + item.msg);
        }
    }
}
