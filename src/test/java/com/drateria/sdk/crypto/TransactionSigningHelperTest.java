/*
 * Tests TransactionSigningHelper's key store operations under Robolectric, once the key store
 * provider is installed. It covers generating RSA and EC signing pairs, signing and verifying
 * text, RSA encryption round trips and the list of installed algorithms. Public keys and
 * signatures are handed to verifyData as Base64 without line breaks.
 */
package com.drateria.sdk.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import standin.AndroidKeyStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionSigningHelperTest {

    private static final String TEXT = "Pay 10.00 EUR to ACME";

    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void signsWithRsaAndEcAndVerifiesOnlyTheSignedText() throws Exception {
        for (String[] kind : new String[][]{{"RSA", "SHA256withRSA"}, {"EC", "SHA256withECDSA"}}) {
            // Returns the alias under which the pair was stored, together with its public key;
            // signData and getPublicKey look keys up by that alias.
            Pair<String, PublicKey> pair = TransactionSigningHelper.generateKeyPairForSigning(context, kind[0]);
            assertEquals(kind[0], pair.second.getAlgorithm());
            assertEquals(pair.second, TransactionSigningHelper.getPublicKey(pair.first));
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Keys made here are reported as not being in secure hardware, for both algorithms.
            assertFalse(kind[0], TransactionSigningHelper.isInSecureHardware((PrivateKey) keyStore.getKey(pair.first, null)));

            byte[] signature = TransactionSigningHelper.signData(pair.first, TEXT.getBytes(), kind[1]);
            String publicKey = b64(pair.second.getEncoded());
            assertTrue(kind[0], TransactionSigningHelper.verifyData(publicKey, TEXT, b64(signature), kind[1]));
            // Adding a single character to the text makes verification fail.
            assertFalse(kind[0], TransactionSigningHelper.verifyData(publicKey, TEXT + ".", b64(signature), kind[1]));

            byte[] forged = signature.clone();
            // Flipping the lowest bit of the last byte can also break the signature's encoding,
            // since an ECDSA signature is a DER structure. verify may then throw
            // SignatureException instead of returning false, and both outcomes count as a
            // rejection.
            forged[forged.length - 1] ^= 1;
            boolean forgedAccepted;
            try {
                forgedAccepted = TransactionSigningHelper.verifyData(publicKey, TEXT, b64(forged), kind[1]);
            } catch (java.security.SignatureException badEncoding) {
                forgedAccepted = false;
            }
            assertFalse(kind[0], forgedAccepted);
        }
    }

    @Test
    public void signingWithAMissingAliasGivesNull() throws Exception {
        // An alias with no key gives null instead of throwing, and a null signature verifies as
        // false.
        assertNull(TransactionSigningHelper.signData("no-such-alias", TEXT.getBytes(), "SHA256withRSA"));
        assertFalse(TransactionSigningHelper.verifyData("AAAA", TEXT, null, "SHA256withRSA"));
    }

    @Test
    public void encryptsAndDecryptsWithAnRsaKeyStorePair() throws Exception {
        TransactionSigningHelper.generateRSAKeyPairForEncryption("enc", context);
        byte[] plain = "secret".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = TransactionSigningHelper.encrypt("enc", plain);

        // The ciphertext differs from the plaintext, and decrypt with the same alias restores it.
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, TransactionSigningHelper.decrypt("enc", sealed));
    }

    @Test
    public void listsTheInstalledAlgorithms() {
        String list = TransactionSigningHelper.getAvailableAlgorithmsAsCommaSeparatedString();
        // The list is comma-separated with no trailing comma and names key algorithms and
        // signature algorithms alike.
        assertTrue(Arrays.asList(list.split(",")).containsAll(Arrays.asList("RSA", "EC", "SHA256withRSA")));
        assertFalse(list.endsWith(","));
    }
}
