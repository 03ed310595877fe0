/*
 * Tests FaceTrackerConnection's redirect handling against a MockWebServer on loopback, which is
 * started before each test and shut down after it. pause() makes one asynchronous pauseWorkday
 * call and blocks until its callback fires. The replies queued on the server decide whether a
 * redirect is followed. The private isAllowedRedirect rule is also called directly by reflection.
 */
package com.midavel.facetracker;

import com.midavel.facetracker.connection.FaceTrackerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One redirect on the same host is followed with the form sent again; others are not.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceTrackerConnectionTest {

    private final MockWebServer server = new MockWebServer();
    private FaceTrackerConnection connection;

    @Before
    public void setUp() throws IOException {
        server.start();
        connection = new FaceTrackerConnection("http://127.0.0.1:" + server.getPort(), "admin", "secret");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Response pause() throws Exception {
        // The future carries the callback's response or failure back to the test thread; a failure
        // comes out of get as an ExecutionException.
        CompletableFuture<Response> result = new CompletableFuture<>();
        connection.pauseWorkday(7, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                result.complete(response);
            }
        });
        // The ten-second limit turns a callback that never fires into a TimeoutException instead
        // of a hung test.
        return result.get(10, TimeUnit.SECONDS);
    }

    private void redirectTo(String location) {
        server.enqueue(new MockResponse().setResponseCode(307).setHeader("Location", location));
    }

    @Test
    public void aRedirectOnTheSameHostIsFollowedWithTheFormSentAgain() throws Exception {
        redirectTo("/moved/ajax.php");
        server.enqueue(new MockResponse().setBody("{\"action\":\"PAUSED\"}"));
        assertEquals("{\"action\":\"PAUSED\"}", pause().body().string());
        // takeRequest returns requests in arrival order, so this is the original request and the
        // next one is the redirected request.
        String form = server.takeRequest().getBody().readUtf8();
        RecordedRequest redirected = server.takeRequest();
        assertEquals("/moved/ajax.php", redirected.getPath());
        assertEquals(form, redirected.getBody().readUtf8());
    }

    @Test
    public void redirectsToAnotherHostOrFromHttpsToHttpAreDeliveredAsTheyCame() throws Exception {
        redirectTo("http://localhost:" + server.getPort() + "/ajax.php");
        assertEquals(307, pause().code());
        assertEquals(1, server.getRequestCount());

        assertFalse(allowed("https://portal.example/a", "http://portal.example/b"));
        // A move from http up to https is allowed, and HttpUrl lowercases hosts, so PORTAL and
        // portal match.
        assertTrue(allowed("http://portal.example/a", "https://PORTAL.example/b"));
    }

    private static boolean allowed(String from, String to) {
        return ReflectionHelpers.callStaticMethod(FaceTrackerConnection.class, "isAllowedRedirect",
                ReflectionHelpers.ClassParameter.from(HttpUrl.class, HttpUrl.get(from)),
                ReflectionHelpers.ClassParameter.from(HttpUrl.class, HttpUrl.get(to)));
    }
}
