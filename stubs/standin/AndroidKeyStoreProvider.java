/*
 * STAND-IN for the device's Android key store: the "AndroidKeyStore" JCA provider that a device's
 * platform installs (Robolectric has none). Keys are ordinary software keys held by alias in this
 * process's memory: AES secret keys (KeyGenerator) and RSA or EC key pairs with a self-signed
 * certificate (KeyPairGenerator), each made from a KeyGenParameterSpec or a KeyPairGeneratorSpec.
 * KeyFactory (RSA, EC) and SecretKeyFactory (AES) answer a KeyInfo for a key held here, saying
 * that it is not inside secure hardware. Nothing is hardware-backed, no purpose or digest limits
 * are enforced, nothing outlives the process. A host (example, test) installs it once with AndroidKeyStoreProvider.install().
 */
package standin;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

@SuppressWarnings("deprecation")
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<String, KeyStore.Entry>());

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "device key store stand-in: software keys in memory");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyFactory.RSA", KeyInfoFactory.class.getName());
        put("KeyFactory.EC", KeyInfoFactory.class.getName());
        put("SecretKeyFactory.AES", SecretKeyInfoFactory.class.getName());
    }

    /** Installs the provider as the platform would; a second call changes nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keyOf(ENTRIES.get(alias));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            }
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /** Creation dates are not kept. */
        @Override
        public Date engineGetCreationDate(String alias) {
            // The device's key store reports when each key was made; this stub gives null for
            // every alias, whether held or not.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineGetKey(alias, null) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : Collections.list(engineAliases())) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        /** The device store is not written to streams. */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device key store is not exported");
        }

        /** The device store takes no stream and no password. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The private or secret key of an entry; null for a certificate or no entry. */
    static Key keyOf(KeyStore.Entry entry) {
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        }
        return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    /** The KeyInfo of a key held here: a software key, so never inside secure hardware. */
    static KeySpec keyInfo(Key key, Class<?> keySpec) throws InvalidKeySpecException {
        // Only a KeyInfo, and only for a private or secret key held here, is answered. A public
        // key is never found, since entries hold no public key as their key. The device's key
        // factory also answers standard specs such as X509EncodedKeySpec for public keys; here
        // those requests throw.
        if (!KeyInfo.class.equals(keySpec)) {
            throw new InvalidKeySpecException("Only KeyInfo is supported");
        }
        synchronized (ENTRIES) {
            for (Map.Entry<String, KeyStore.Entry> held : ENTRIES.entrySet()) {
                if (key.equals(keyOf(held.getValue()))) {
                    return new KeyInfo(held.getKey(), false, KeyProperties.ORIGIN_GENERATED, 0, null, null, null, 0,
                            new String[0], new String[0], new String[0], new String[0], false, 0, 0, false, false, false,
                            false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
        }
        throw new InvalidKeySpecException("The key is not held by the device key store");
    }

    public static final class KeyInfoFactory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            return keySpec.cast(keyInfo(key, keySpec));
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the key pair generator");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the key pair generator");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are not translated");
        }
    }

    public static final class SecretKeyInfoFactory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            return keyInfo(key, keySpec);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the key generator");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are not translated");
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            // On a device the key material stays inside the key store and the returned key's
            // getEncoded() gives null. Here the key is a plain SecretKeySpec, so getEncoded()
            // hands back the random bytes.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    public static class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super("RSA", 2048, "SHA256withRSA");
        }
    }

    public static class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super("EC", 256, "SHA256withECDSA");
        }
    }

    abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String mAlgorithm;
        private final int mDefaultSize;
        private final String mCertificateSignature;
        private String mAlias;
        private int mKeySize;
        private AlgorithmParameterSpec mParams;
        private X500Principal mSubject;
        private BigInteger mSerial;
        private Date mNotBefore;
        private Date mNotAfter;

        PairGenerator(String algorithm, int defaultSize, String certificateSignature) {
            mAlgorithm = algorithm;
            mDefaultSize = defaultSize;
            mCertificateSignature = certificateSignature;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A key store spec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                mAlias = spec.getKeystoreAlias();
                mKeySize = spec.getKeySize();
                mParams = spec.getAlgorithmParameterSpec();
                mSubject = spec.getCertificateSubject();
                mSerial = spec.getCertificateSerialNumber();
                mNotBefore = spec.getCertificateNotBefore();
                mNotAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                mAlias = spec.getKeystoreAlias();
                mKeySize = spec.getKeySize();
                mParams = spec.getAlgorithmParameterSpec();
                mSubject = spec.getSubjectDN();
                mSerial = spec.getSerialNumber();
                mNotBefore = spec.getStartDate();
                mNotAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec or KeyPairGeneratorSpec is required");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(mAlgorithm);
                if (mParams != null) {
                    generator.initialize(mParams);
                } else {
                    generator.initialize(mKeySize > 0 ? mKeySize : mDefaultSize);
                }
                // On a device the generated private key's getEncoded() gives null. Here the pair
                // is an ordinary software pair, so its private key exports its encoding.
                KeyPair pair = generator.generateKeyPair();
                X500Principal subject = mSubject != null ? mSubject : new X500Principal("CN=" + mAlias);
                Date notBefore = mNotBefore != null ? mNotBefore : new Date();
                Date notAfter = mNotAfter != null ? mNotAfter : new Date(notBefore.getTime() + 3650L * 24 * 3600 * 1000);
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, mSerial != null ? mSerial : BigInteger.ONE,
                                notBefore, notAfter, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder(mCertificateSignature).build(pair.getPrivate())));
                ENTRIES.put(mAlias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Could not generate the key pair", e);
            }
        }
    }
}
