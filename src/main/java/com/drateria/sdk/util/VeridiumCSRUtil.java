/*
 * Creates a device's RSA key and certificate request, and later joins that key with the signed
 * certificate in a PKCS12 store. generateCSR makes a 2048-bit pair and signs a PKCS#10 request for
 * CN=deviceId, OU and O=packageName. It returns the request and the private key as PEM text.
 * generateP12 parses that PEM key and the certificate back, stores them under the alias "client",
 * and returns the serialized store as unwrapped Base64.
 */
package com.drateria.sdk.util;

import android.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The device's client certificate: a key pair and CSR for registration, then a PKCS12 of the
 * private key with the certificate the licensing service signed.
 */
public class VeridiumCSRUtil {

    /**
     * Used to sign the certificate request; it fits the RSA key generated in generateCSR.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * @return the CSR and the private key, both as PEM text
     */
    public static String[] generateCSR(String deviceId, String organizationalUnit, String packageName) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // String.valueOf turns a null deviceId into the text "null" rather than failing.
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, String.valueOf(deviceId))
                    .addRDN(BCStyle.OU, organizationalUnit)
                    .addRDN(BCStyle.O, packageName);
            Object csr = new JcaPKCS10CertificationRequestBuilder(subject.build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate()));
            // Element 0 is the request and element 1 the private key, which is the one generateP12
            // takes.
            return new String[]{toPem(csr), toPem(keyPair.getPrivate())};
        } catch (NoSuchAlgorithmException | OperatorCreationException | IOException e) {
            // Checked failures are rethrown unchecked, so generateCSR declares no checked
            // exception.
            throw new IllegalStateException("Could not create the certificate request", e);
        }
    }

    /**
     * @param privateKey  the PEM private key from generateCSR
     * @param certificate the signed certificate, PEM or DER text
     * @return Base64 (no wrap) of a PKCS12 store holding the key and certificate under the password
     */
    public static String generateP12(String privateKey, String certificate, String password) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        Object parsed = new PEMParser(new StringReader(privateKey)).readObject();
        // A PEM block holding a whole key pair is reduced to its private key info; a PKCS#8 key
        // already parses as PrivateKeyInfo.
        if (parsed instanceof PEMKeyPair) {
            parsed = ((PEMKeyPair) parsed).getPrivateKeyInfo();
        }
        // An encrypted key, a PEM of another kind, or empty text (where readObject returns null)
        // all fail here.
        if (!(parsed instanceof PrivateKeyInfo)) {
            throw new IOException("Not a private key");
        }
        PrivateKey key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parsed);
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null starts an empty store to fill.
        keyStore.load(null, null);
        // The same password protects the key entry and, on store, the whole file.
        keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Closing the writer flushes the PEM into the StringWriter before its text is read.
     */
    private static String toPem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }
}
