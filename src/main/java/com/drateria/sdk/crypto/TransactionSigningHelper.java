/*
 * Creates, uses and checks key pairs held in the Android KeyStore for signing and RSA encryption,
 * all through static methods that share no mutable state. Key generation goes through
 * generateKeyPair, which picks a parameter spec by API level, purpose and algorithm and hands it
 * to the AndroidKeyStore KeyPairGenerator. encrypt, decrypt and signData each reload the keystore
 * and look the key up by alias, so a key must already exist under that alias. verifyData works
 * only on a Base64 X.509 public key and never touches the keystore.
 */
package com.drateria.sdk.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/*
 * Signing and encryption helper backed by the Android KeyStore
 */
public class TransactionSigningHelper {

    /**
     * On API 23 and later, SIGNING selects sign-only specs and ENCRYPT selects the RSA
     * encrypt/decrypt spec; below API 23 the purpose is ignored and one generic spec is used.
     */
    public enum KeyPurpse {
        SIGNING, ENCRYPT
    }


    private static String TAG = TransactionSigningHelper.class.getName();

    /**
     * Reads the public key from the certificate stored with the private key entry of the alias.
     * KeyStore.getEntry returns null for an unknown alias, which makes getCertificate throw
     * NullPointerException; an entry of another kind fails the cast.
     */
    public static PublicKey getPublicKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        ks.load(null);
        // AndroidKeyStore entries take no password, so the protection parameter is null.
        KeyStore.PrivateKeyEntry pkE = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
        Certificate cert = pkE.getCertificate();
        return cert.getPublicKey();
    }

    /**
     * The alias is chosen by the caller; if it already names an entry, that entry is replaced by
     * the new pair.
     */
    public static PublicKey generateRSAKeyPairForEncryption(String alias, Context context) throws Exception {
        return generateKeyPair(alias, KeyPurpse.ENCRYPT, "RSA", context);
    }

    /**
     * @return A tuple with key pair alias created in Android KeyStore using Context ctx.
     * <br/> To use this to generate certificate please use @param algorithm equal to either:
     * <br/>'RSA' for creating RSA certificate, preferably use signatureFormat as: SHA256withRSA, SHA384withRSA or SHA512withRSA
     * <br/>'EC' for creating 256 bit EC key, preferably use signatureFormat as: SHA256withECDSA, SHA384withECDSA or SHA512withECDSA
     * <br/>Other algorithms are not supported.
     */
    public static Pair<String, PublicKey> generateKeyPairForSigning(Context ctx, String algorithm) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // A random UUID alias gives each call a new, distinct entry, so the caller must keep the
        // returned alias to sign with this key later.
        String keyPairAlias = UUID.randomUUID().toString();
        PublicKey pk = generateKeyPair(keyPairAlias, KeyPurpse.SIGNING, algorithm, ctx);
        return Pair.create(keyPairAlias, pk);
    }

    /**
     * Collects the algorithm name of every service of every installed provider, including digests
     * and ciphers as well as key types. The HashSet drops duplicates, so a name offered by two
     * providers appears once, and the iteration order is unspecified.
     */
    public static Set<String> getAvailableAlgorithms() {
        Set<String> algorithmSet = new HashSet<>();
        Provider[] providers = Security.getProviders();

        for (Provider p : providers) {
            Set<Provider.Service> services = p.getServices();

            for (Provider.Service s : services) {
                String alg = s.getAlgorithm();
                algorithmSet.add(alg);
            }

        }
        return algorithmSet;
    }

    /**
     * Joins with no trailing comma: a set of "RSA" and "EC" gives "RSA,EC" or "EC,RSA" depending
     * on set order, and an empty set gives an empty string.
     */
    public static String getAvailableAlgorithmsAsCommaSeparatedString() {
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> algorithms = getAvailableAlgorithms();
        Iterator<String> iterator = algorithms.iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next());
            if (iterator.hasNext()) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The spec carries the alias and the allowed uses, so it must be built before generation.
     * Generating stores the private key in the keystore under that alias, and only the public half
     * is returned.
     */
    public static PublicKey generateKeyPair(String keyPairAlias, KeyPurpse keyPurpse, String algorithm, Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = getAlgorithmParameterSpec(keyPairAlias, keyPurpse, algorithm, context);
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
        keyPairGenerator.initialize(spec);
        KeyPair kp = keyPairGenerator.generateKeyPair();
        return kp.getPublic();
    }

    public static boolean isInSecureHardware(KeyPair keyPair) {
        return TransactionSigningHelper.isInSecureHardware(keyPair.getPrivate());
    }

    /**
     * KeyInfo exists only from API 23, so older releases report false without checking. On API 23
     * and later, any failure to obtain KeyInfo from an AndroidKeyStore KeyFactory is rethrown as
     * UnsupportedOperationException.
     */
    public static boolean isInSecureHardware(PrivateKey privateKey) {
        boolean isKeyInsideSecurityHardware = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyFactory factory = null;
            try {
                String algorithm = privateKey.getAlgorithm();
                factory = KeyFactory.getInstance(algorithm, "AndroidKeyStore");

                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                isKeyInsideSecurityHardware = keyInfo.isInsideSecureHardware();
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
                e.printStackTrace();
                throw new UnsupportedOperationException("Operation not supported");
            }
        } else {
            isKeyInsideSecurityHardware = false;
        }
        return isKeyInsideSecurityHardware;
    }

    /**
     * Certificate validity runs from now to the same moment ten calendar years later. On API 23
     * and later, ENCRYPT with RSA builds the encryption spec and ENCRYPT with anything else
     * throws. SIGNING with RSA or EC builds the matching spec, and SIGNING with any other
     * algorithm leaves the spec null. Below API 23, purpose and algorithm are ignored and the
     * KeyPairGeneratorSpec is used.
     */
    private static AlgorithmParameterSpec getAlgorithmParameterSpec(String alias, KeyPurpse keyPurpse, String algorithm, Context context) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        AlgorithmParameterSpec spec = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (keyPurpse == KeyPurpse.ENCRYPT) {
                if ("RSA".equals(algorithm)) {
                    spec = getRSASpecForNewAndroid(alias, start, end);
                } else {
                    throw new UnsupportedOperationException("Algorithm: " + algorithm + " not supported for encryption.");
                }
            }
            if (keyPurpse == KeyPurpse.SIGNING) {
                if ("RSA".equals(algorithm)) {
                    spec = getSpecForSigningWithRSA(alias, start, end);
                } else if ("EC".equals(algorithm)) {
                    spec = getSpecForSigningWithEC(alias);
                }
            }
        } else {
            spec = getSpecForSigningOnOldAndroid(alias, start, end, context);
        }
        return spec;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static AlgorithmParameterSpec getRSASpecForNewAndroid(String alias, Calendar start, Calendar end) {
        // Allows encrypt and decrypt with PKCS#1 v1.5 padding only, which matches the
        // "RSA/ECB/PKCS1Padding" cipher used by encrypt and decrypt. The serial is a random
        // non-negative number of up to 256 bits. No key size is set, so the provider default
        // applies.
        return new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setCertificateSubject(new X500Principal("CN=" + alias + ", O=Android Authority"))
                .setCertificateSerialNumber(new BigInteger(256, new SecureRandom()))
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static AlgorithmParameterSpec getSpecForSigningWithEC(String alias) {
        // Uses the P-256 curve and permits SHA-256, SHA-384 and SHA-512 digests, matching
        // SHA256withECDSA, SHA384withECDSA and SHA512withECDSA. No certificate dates are set here,
        // so the start and end computed by the caller are not used.
        return new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .build();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static AlgorithmParameterSpec getSpecForSigningOnOldAndroid(String alias, Calendar start, Calendar end, Context context) {
        // The legacy builder needs a Context and sets no purpose, digest or padding limits. The
        // key type comes from the algorithm passed to KeyPairGenerator.getInstance.
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(new BigInteger(256, new SecureRandom()))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static AlgorithmParameterSpec getSpecForSigningWithRSA(String alias, Calendar start, Calendar end) {
        // Only the SHA-256 digest with PKCS#1 padding is permitted, so of the RSA formats named
        // for generateKeyPairForSigning only SHA256withRSA can sign with these keys.
        return new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN)
                .setCertificateSubject(new X500Principal("CN=" + alias))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setCertificateSerialNumber(new BigInteger(256, new SecureRandom()))
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .build();
    }

    /**
     * Encrypts with the public key from the certificate of the alias. The output is one PKCS#1
     * block, so the input may be at most the key length in bytes minus 11; for example, a 2048-bit
     * key allows 256 - 11 = 245 bytes.
     */
    public static byte[] encrypt(String alias, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IOException, UnrecoverableEntryException, KeyStoreException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        ks.load(null);

        KeyStore.PrivateKeyEntry pkE = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
        PublicKey publicKey = pkE.getCertificate().getPublicKey();
        // The cast throws ClassCastException if the alias holds an EC key.
        RSAPublicKey pub = (RSAPublicKey) publicKey;
        Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        inCipher.init(Cipher.ENCRYPT_MODE, pub);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inCipher);

        cipherOutputStream.write(data);
        // Closing runs the final cipher step; RSA buffers the input, so without close the output
        // would stay empty.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * The private key stays in the keystore and the cipher uses it through the AndroidKeyStore
     * provider. Decrypted bytes are read one at a time into a list and then copied into an array
     * of exactly that length.
     */
    public static byte[] decrypt(String alias, byte[] data) throws NoSuchAlgorithmException, UnrecoverableEntryException,
            KeyStoreException, NoSuchPaddingException, InvalidKeyException, IOException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        ks.load(null);
        KeyStore.PrivateKeyEntry pkE = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        output.init(Cipher.DECRYPT_MODE, pkE.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data), output);

        ArrayList<Byte> values = new ArrayList<>();

        int nextByte;
        // read returns values 0 to 255 and -1 at end of data; the cast back to byte restores the
        // signed form.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        int size = bytes.length;
        for (int i = 0; i < size; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    /**
     * Returns null instead of throwing when the alias is unknown or holds no private key. The
     * signatureFormat must fit the key type and the digests its spec allows; for example,
     * SHA384withRSA on an RSA signing key made on API 23 or later is refused, because that spec
     * only permits SHA-256.
     */
    public static byte[] signData(String alias, byte[] data, String signatureFormat) throws
            KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            IOException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        ks.load(null);

        KeyStore.Entry keyEntry = ks.getEntry(alias, null);

        if (keyEntry == null) {
            Log.w(TAG, "No key found under alias: " + alias);
            Log.w(TAG, "Exiting signData()...");
            return null;
        }
        if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
            Log.w(TAG, "Not an instance of a PrivateKeyEntry");
            Log.w(TAG, "Exiting signData()...");
            return null;
        }
        Signature s = Signature.getInstance(signatureFormat);
        s.initSign(((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());

        s.update(data);
        return s.sign();
    }

    /**
     * Checks if the given text corresponds with the specified signature.
     *
     * @param base64PublicKey The Base64 encoded X.509 public key
     * @param textToVerify    The text to check signature against
     * @param signatureStr    The Base64 encoded signature to be checked
     * @param signatureFormat The signature algorithm, containing either RSA or EC
     * @return true if valid and false if invalid.
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verifyData(String base64PublicKey, String textToVerify, String signatureStr, String signatureFormat) throws
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException,
            InvalidKeyException, SignatureException {
        byte[] data = null;
        byte[] signature = null;
        byte[] encodedPublicKey = null;

        // String.getBytes uses the platform default charset, so the signer must have signed the
        // same byte encoding of the text.
        data = textToVerify.getBytes();

        // A null signature means not valid, so the method returns false instead of throwing.
        if (signatureStr == null) {
            Log.w(TAG, "Invalid signature.");
            Log.w(TAG, "Exiting verifyData()...");
            return false;
        } else {
            try {
                signature = Base64.decode(signatureStr, Base64.DEFAULT);
                encodedPublicKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Bad Base64 is raised as an Error, not an Exception, so a catch of Exception in
                // the caller will not stop it.
                throw new Error("Invalid Base64");
            }

        }

        // Verify the signature
        Signature sig = Signature.getInstance(signatureFormat);
        PublicKey pub = null;
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        KeyFactory keyFactory;
        // The key factory is chosen by substring, and RSA is tested first. "SHA256withRSA" gives
        // RSA; "SHA256withECDSA" contains no "RSA" but does contain "EC", so it gives EC. A format
        // unknown to Signature.getInstance has already thrown NoSuchAlgorithmException before this
        // point.
        if (signatureFormat.contains("RSA")) {
            keyFactory = KeyFactory.getInstance("RSA");
        } else if (signatureFormat.contains("EC")) {
            keyFactory = KeyFactory.getInstance("EC");
        } else {
            throw new UnsupportedOperationException("Algorithm " + signatureFormat + " is not supported. Supported are RSA, for example 'SHA256withRSA'," +
                    " or EC, example 'SHA256withECDSA'");
        }

        try {
            pub = keyFactory.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException e) {
            // Key bytes that do not form a valid X.509 key of the chosen type give false instead
            // of an exception.
            return false;
        }
        sig.initVerify(pub);
        sig.update(data);
        // Returns false when the signature does not match the data and key; malformed signature
        // bytes can still throw SignatureException.
        return sig.verify(signature);
    }

}
