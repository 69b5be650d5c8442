/*
 * Builds test inputs for the licensing code and runs a small local HTTP server. rsaKeyPair and
 * certificate make certificates whose issuer name equals their subject name. onlineLicence uses
 * them to pack a key and its certificate into a password-protected PKCS12 store, returned as one
 * line of Base64, with the licence id in the subject's UID attribute. Server binds to the loopback
 * address on a free port and records every request in arrival order. It answers each request with
 * the Reply that the test's handler picks. url() gives the base address for clients, and close()
 * stops the server.
 */
package com.drateria.sdk;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.security.auth.x500.X500Principal;

/**
 * Test inputs for the licensing code: an online licence in the form the SDK reads, certificates,
 * and a local HTTP server whose answers each test chooses.
 */
public final class LicensingFixtures {

    /**
     * Holds only static helpers and nested types, so it is not instantiated.
     */
    private LicensingFixtures() {
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair on every call, so two certificates share a key only if the caller
        // passes the same pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Signs with SHA-256/RSA under issuerKey, so issuerKey must be an RSA private key; passing the
     * subject's own private key makes the certificate self-signed. It is valid from now for one
     * day (86400000 ms = 24 × 60 × 60 × 1000), and its serial is the current time in milliseconds,
     * so two certificates made in the same millisecond share a serial.
     */
    public static X509Certificate certificate(String subject, PublicKey subjectKey, PrivateKey issuerKey) throws Exception {
        X500Principal name = new X500Principal(subject);
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86400000L), name, subjectKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * Writes any object the Bouncy Castle PEM writer accepts, such as a certificate or key.
     * Closing the writer in try-with-resources flushes it before the text is read.
     */
    public static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    /** A licence as the host app is given it: Base64 of a PKCS12 whose certificate subject holds UID=. */
    public static String onlineLicence(String licenceId) throws Exception {
        KeyPair pair = rsaKeyPair();
        Certificate cert = certificate("CN=host app, UID=" + licenceId, pair.getPublic(), pair.getPrivate());
        char[] password = "<keystore-password>".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty store; without it, setKeyEntry throws because the store
        // is not initialized.
        keyStore.load(null, null);
        // The same password protects the key entry under alias "licence" and the whole stored
        // file.
        keyStore.setKeyEntry("licence", pair.getPrivate(), password, new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        // NO_WRAP keeps the Base64 on one line, with no newlines in the licence string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * What the server saw of one request: the method and URI joined by one space, the first Accept
     * header (null when there is none), and the body decoded as UTF-8.
     */
    public static final class Request {
        public final String line;
        public final String accept;
        public final String body;

        Request(String line, String accept, String body) {
            this.line = line;
            this.accept = accept;
            this.body = body;
        }
    }

    /**
     * The status and body text that a handler sends back; an empty body is sent with no content.
     */
    public static final class Reply {
        final int status;
        final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Answers each request with what the handler returns for it. */
    public static final class Server implements AutoCloseable {
        private final HttpServer server;
        /**
         * Synchronized because the server appends from its own thread while tests read from
         * theirs.
         */
        public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

        public Server(Function<Request, Reply> handler) throws Exception {
            // Port 0 lets the system pick a free port, and a backlog of 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The body is read in full before the handler runs, so handlers can inspect it.
                Request request = new Request(exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Accept"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The request is recorded before the handler is asked, so it is listed even if the
                // handler throws.
                requests.add(request);
                Reply reply = handler.apply(request);
                byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
                // HttpServer reads a length of -1 as no body and 0 as chunked with unknown length,
                // so an empty Reply body must map to -1; a body "{}" is sent with length 2.
                exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public String url() {
            // Built from the bound address, so the URL carries the port chosen at bind time. It
            // ends in a slash, so callers append a path directly, e.g. server.url() + "ok".
            return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // A delay of 0 stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
