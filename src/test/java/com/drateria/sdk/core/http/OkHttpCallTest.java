/*
 * Runs OkHttpCall against a local LicensingFixtures.Server. It checks that a 2xx JSON body is
 * parsed with Gson into the requested type, and that any other status becomes an HttpException
 * with that status. An unparsable 2xx body must instead come back as a plain IOException. Each
 * case runs both through execute, which throws, and through enqueue, whose callback result the
 * helper enqueue turns into a return value.
 */
package com.drateria.sdk.core.http;

import com.drateria.sdk.LicensingFixtures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OkHttpCallTest {

    /**
     * Gson needs a TypeToken to keep the List<String> element type, which erasure would otherwise
     * drop.
     */
    private static final Type LIST = new TypeToken<List<String>>() {
    }.getType();

    /**
     * Builds a new client and request for every call. The path is appended to the server's base
     * URL, which already ends in a slash.
     */
    private static OkHttpCall<List<String>> call(LicensingFixtures.Server server, String path) {
        return new OkHttpCall<>(new OkHttpClient(), new Gson(), new Request.Builder().url(server.url() + path).build(), LIST);
    }

    private static Object enqueue(OkHttpCall<List<String>> call) throws Exception {
        final CompletableFuture<Object> outcome = new CompletableFuture<>();
        call.enqueue(new HttpCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                outcome.complete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                outcome.complete(t);
            }
        });
        // Returns either the parsed list or the Throwable passed to onFailure, and times out after
        // 20 seconds if neither callback fires.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void parsesA2xxBodyAndMapsOtherStatusesToHttpException() throws Exception {
        // The handler routes on the path: "/ok" gives a JSON array and "/bad" a 200 with broken
        // JSON. Any other path is answered with its last three characters as the status, e.g.
        // "/s404" gives 404.
        try (LicensingFixtures.Server server = new LicensingFixtures.Server(request ->
                request.line.endsWith("/ok") ? new LicensingFixtures.Reply(200, "[\"a\",\"b\"]")
                        : request.line.endsWith("/bad") ? new LicensingFixtures.Reply(200, "{not json")
                        : new LicensingFixtures.Reply(Integer.parseInt(request.line.substring(request.line.length() - 3)), "{}"))) {
            assertEquals(List.of("a", "b"), call(server, "ok").execute());
            assertEquals(List.of("a", "b"), enqueue(call(server, "ok")));

            for (int status : new int[]{401, 403, 404, 500}) {
                try {
                    call(server, "s" + status).execute();
                    fail("no HttpException for " + status);
                } catch (HttpException e) {
                    assertEquals(status, e.getCode());
                }
                Object failure = enqueue(call(server, "s" + status));
                assertTrue(failure instanceof HttpException);
                assertEquals(status, ((HttpException) failure).getCode());
            }

            try {
                call(server, "bad").execute();
                fail("a malformed body was accepted");
            } catch (IOException e) {
                // A parse failure is an IOException but not an HttpException, so callers can tell
                // a bad body from a bad status.
                assertFalse(e instanceof HttpException);
            }
            Object failure = enqueue(call(server, "bad"));
            assertTrue(failure instanceof IOException && !(failure instanceof HttpException));
        }
    }
}
