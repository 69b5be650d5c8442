/*
 * Builds HTTP requests against a licensing host and wraps each in an OkHttpCall that decodes the
 * response with Gson into the declared type. Every URL is the configured host joined with the
 * licenses path, every request carries the same Accept header, and JSON bodies come from the same
 * Gson instance. setCertificate replaces the OkHttpClient field, so calls created after it use
 * client certificate TLS, while calls created earlier keep the client they were given.
 */
package com.drateria.sdk.internal.licensing.ws;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.core.http.HttpCall;
import com.drateria.sdk.core.http.OkHttpCall;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LicensingServiceApi {
    public static final String SERVICE_BASE_PATH = "/api/devices";
    /**
     * Resolves to "/api/devices/licenses", the root of the three endpoints built below.
     */
    public static final String LICENSES_PATH = SERVICE_BASE_PATH + "/licenses";

    private final String mHostUrl;
    private final Gson mGson;
    /**
     * Not final because setCertificate swaps in a rebuilt client.
     */
    private OkHttpClient mHttpClient;

    public LicensingServiceApi(String hostUrl, OkHttpClient httpClient, Gson gson) {
        this.mHostUrl = hostUrl;
        this.mHttpClient = httpClient;
        this.mGson = gson;
    }

    /**
     * Sends GET to the licenses path plus the device uid, with query version=1; addPathSegment
     * percent-encodes the uid, so a slash in it stays within one segment.
     */
    public HttpCall<List<String>> getLicenses(String deviceUid) {
        Request request = createBaseRequestBuilder(
                createBaseUrlBuilder(LICENSES_PATH)
                        .addPathSegment(deviceUid)
                        .addQueryParameter("version", "1")
                        .build()
        ).get().build();
        // The anonymous TypeToken subclass captures the generic List<String> type, which a plain
        // class literal cannot carry.
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Sends POST to the bare licenses path with the payload as a JSON body and decodes the reply
     * into DeviceEnrollmentResponse.
     */
    public HttpCall<DeviceEnrollmentResponse> createLicense(DeviceEnrollmentRequest payload) {
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH).build();
        RequestBody body = serialize(payload);
        Request request = createBaseRequestBuilder(url).post(body).build();
        return new OkHttpCall<>(mHttpClient, mGson, request, DeviceEnrollmentResponse.class);
    }

    /**
     * Sends PUT to the licenses path, then the device uid, then "quota", with the payload as JSON,
     * and decodes the reply as a list of strings.
     */
    public HttpCall<List<String>> submitLicenseReport(String deviceUid, LicenseReportRequest payload) {
        RequestBody body = serialize(payload);

        Request request = createBaseRequestBuilder(
                createBaseUrlBuilder(LICENSES_PATH)
                        .addPathSegment(deviceUid)
                        .addPathSegment("quota")
                        .build()
        ).put(body).build();
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Builds a TLS context from key managers for the given keystore and password and trust
     * managers for the platform defaults; any failure in the three steps becomes an
     * UnsupportedOperationException carrying the original cause.
     */
    public void setCertificate(KeyStore keyStore, char[] password) {
        KeyManagerFactory keyManagerFactory;
        try {
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        //Fall back to the platform's default trust store
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Passing null as the random source lets SSLContext use its default SecureRandom.
            sslContext.init(
                    keyManagerFactory.getKeyManagers(),
                    trustManagerFactory.getTrustManagers(),
                    null
            );
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        // newBuilder keeps the old client's settings such as timeouts and dispatcher and only
        // changes the socket factory; the cast requires the first trust manager from the X509
        // factory to be an X509TrustManager.
        this.mHttpClient = this.mHttpClient.newBuilder()
                .sslSocketFactory(sslContext.getSocketFactory(),
                        (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                .build();
    }

    private RequestBody serialize(Object payload) {
        // The JSON text is turned into bytes with the platform default charset and sent as
        // application/json.
        return RequestBody.create(
                MediaType.parse("application/json"),
                mGson.toJson(payload).getBytes()
        );
    }

    private HttpUrl.Builder createBaseUrlBuilder(String path) {
        // Requires mHostUrl to be a valid http or https URL, because HttpUrl.parse returns null
        // otherwise; since the path starts with "/", it replaces any path already on the host URL.
        return HttpUrl.parse(mHostUrl)
                .newBuilder(path);
    }

    private Request.Builder createBaseRequestBuilder(HttpUrl url) {
        // Headers.of sets the whole header set, so this call must come before any other header is
        // added to the builder.
        return new Request.Builder()
                .headers(Headers.of("Accept", "application/com.drateria.licensing-mobile+json"))
                .url(url);
    }
}
