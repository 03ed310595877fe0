/*
 * Drives LoginActivity through its form against a MockWebServer, which uses its queued replies one
 * per request in order: first the auth.php sign-in, then one or more portal calls. Each test fills
 * the fields, clicks sign in and uses KioskHost.waitFor to run the UI thread's tasks until a
 * condition holds. It then checks what AppAccount stored, which activity was started with which
 * extras, which error was shown, and which headers and form parts the server recorded.
 */
package com.midavel.facetracker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midavel.facetracker.account.AppAccount;
import com.midavel.facetracker.account.RetainPresenterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and the portal's agreement. After sign-in the app keeps only
 * scheme://host, so the server listens on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 80);
        // Supplies the ANDROID_ID "kiosk-host" that the sign-in request must send as BX-APP-UUID.
        StartApp.prepareDevice(app);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void enqueue(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    private void signIn(String password) {
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.server)).setText("http://127.0.0.1");
        ((EditText) activity.findViewById(R.id.login)).setText("admin");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * getBooleanExtra defaults to true here, so the check fails both when logo24 is missing and
     * when it is true.
     */
    private void assertSignedIn(String company) throws InterruptedException {
        KioskHost.waitFor(() -> controller.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FaceTrackerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(company, next.getStringExtra(FaceTrackerActivity.EXTRA_COMPANY_NAME));
        assertFalse(next.getBooleanExtra(FaceTrackerActivity.EXTRA_USE_LOGO24, true));
    }

    @Test
    public void signingInStoresTheAccountAndOpensTheCamera() throws Exception {
        // Replies follow request order. auth.php succeeds and returns an app password, then the
        // portal reports the agreement as already accepted, so the app goes straight to the camera
        // screen.
        enqueue(200, "{\"status\":\"success\",\"appPassword\":\"app-pass\"}");
        enqueue(200, "{\"action\":\"INFO\",\"portal\":{\"title\":\"Demo Company\",\"logo24\":false,\"agreement\":true}}");
        signIn("secret");
        assertSignedIn("Demo Company");

        RecordedRequest auth = server.takeRequest();
        assertTrue(auth.getPath().endsWith("/auth.php?user_lang=" + NetUtils.getSystemLanguage()));
        assertEquals(Credentials.basic("admin", "secret"), auth.getHeader("Authorization"));
        assertEquals("kiosk-host", auth.getHeader("BX-APP-UUID"));
        RecordedRequest portal = server.takeRequest();
        // After sign-in, the typed password is replaced by the app password from the auth reply.
        assertEquals(Credentials.basic("admin", "app-pass"), portal.getHeader("Authorization"));
        // This is a multipart form part whose value is portal: the blank line ends the part's
        // headers, and CRLF ends the value.
        assertTrue(portal.getBody().readUtf8().contains("\r\n\r\nportal\r\n"));
        assertEquals("http://127.0.0.1", AppAccount.getServer(app));
        assertEquals("app-pass", AppAccount.getPassword(app));
    }

    @Test
    public void theAgreementShowsSurvivesRecreationAndIsAccepted() throws Exception {
        enqueue(200, "{\"status\":\"success\"}");
        // With agreement false, the third reply answers a request for the agreement text, which
        // the agreement view then shows.
        enqueue(200, "{\"action\":\"INFO\",\"portal\":{\"title\":\"Demo Company\",\"logo24\":false,\"agreement\":false}}");
        enqueue(200, "{\"action\":\"INFO\",\"portal\":{\"agreementText\":\"Photos are kept for a day.\"}}");
        signIn("secret");
        KioskHost.waitFor(() -> controller.get().findViewById(R.id.agreement_view).getVisibility() == View.VISIBLE);

        // Recreation builds a new LoginActivity, and the agreement view and its text must come
        // back on it.
        controller.recreate();
        LoginActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agreement_view).getVisibility());
        assertEquals("Photos are kept for a day.", ((TextView) activity.findViewById(R.id.agreement_text)).getText().toString());

        enqueue(500, "");
        activity.findViewById(R.id.accept_button).performClick();
        // A failed accept shows an error but leaves the agreement up, so it can be accepted again.
        KioskHost.waitFor(() -> activity.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agreement_view).getVisibility());

        enqueue(200, "{\"action\":\"ACCEPTED\"}");
        activity.findViewById(R.id.accept_button).performClick();
        assertSignedIn("Demo Company");
        // The first three recorded requests are the ones that used the three replies queued before
        // the agreement showed, so the fourth is the first accept click.
        server.takeRequest();
        server.takeRequest();
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\r\n\r\nacceptAgreement\r\n"));
    }

    @Test
    public void eachFailureShowsItsMessage() throws Exception {
        // Each row holds a response code, a body and the expected message. The message is either a
        // resource id or a String, which the server's error_message must appear as verbatim.
        Object[][] cases = {
                {200, "{\"status\":\"error\",\"error_code\":1}", R.string.error_invalid_credentials},
                {200, "{\"status\":\"error\",\"error_code\":2}", R.string.error_not_enough_permissions},
                {401, "{\"error_code\":1,\"needOtp\":true}", R.string.error_need_otp},
                {403, "{\"error_code\":3,\"error_message\":\"Blocked\"}", "Blocked"},
                {200, "<html></html>", R.string.error_wrong_configure_server},
                {500, "", R.string.error_wrong_configure_server},
        };
        TextView error = controller.get().findViewById(R.id.error_text);
        for (Object[] c : cases) {
            enqueue((Integer) c[0], (String) c[1]);
            signIn("secret");
            String expected = c[2] instanceof String ? (String) c[2] : app.getString((Integer) c[2]);
            KioskHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(expected, error.getText().toString());
        }
        // The portal refuses the new account: it is removed again.
        enqueue(200, "{\"status\":\"success\"}");
        // Here the error code comes inside a nested error object rather than as error_code, and it
        // still maps to the invalid-credentials message.
        enqueue(200, "{\"error\":{\"code\":\"FACEID_LOCAL_ERR_NO_AUTH\"}}");
        signIn("secret");
        KioskHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_invalid_credentials), error.getText().toString());
        assertFalse(AppAccount.isAccountExisted(app));

        // These are asserted without waiting, so the click must set the empty-credentials and
        // no-network messages synchronously.
        signIn("");
        assertEquals(app.getString(R.string.error_empty_credentials), error.getText().toString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("secret");
        assertEquals(app.getString(R.string.error_network_is_unavailable), error.getText().toString());
    }

    @Test
    public void credentialsStayWithTheServerSignedInTo() throws Exception {
        // localhost is the same server under another host name, so the 302 leads away from the
        // host signed in to. The second reply answers the redirected request and ends the wait
        // with an error.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "http://localhost/auth.php"));
        enqueue(200, "{\"status\":\"error\",\"error_code\":1}");
        signIn("secret");
        KioskHost.waitFor(() -> controller.get().findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        assertEquals(Credentials.basic("admin", "secret"), server.takeRequest().getHeader("Authorization"));
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    /**
     * Replies that come after the screen is gone, to the sign-in and to the portal call, leave the
     * sign-in to start again.
     */
    @Test
    public void repliesAfterTheScreenIsGoneResetTheSignIn() throws Exception {
        // Pass 1 leaves auth.php unanswered when the activity is destroyed. Pass 2 lets auth
        // succeed, so the portal call is the one in flight.
        for (int pending = 1; pending <= 2; pending++) {
            controller = Robolectric.buildActivity(LoginActivity.class).setup();
            // Kept from this activity so that its state can still be checked after destroy.
            RetainPresenterFragment presenter = (RetainPresenterFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag(RetainPresenterFragment.TAG_AUTH_RETAIN);
            if (pending == 2) enqueue(200, "{\"status\":\"success\"}");
            signIn("secret");
            // takeRequest blocks until each expected request has reached the server, so destroy
            // happens while the last one is in flight.
            for (int i = 0; i < pending; i++) server.takeRequest();
            controller.pause().stop().destroy();
            // With nothing queued, the server holds the request, so this reply arrives only after
            // destroy. In pass 2 the portal call instead has its connection dropped.
            if (pending == 1) enqueue(200, "{\"status\":\"success\"}");
            else server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
            // isAuthRunning turning false shows that the late reply or failure reset the sign-in.
            KioskHost.waitFor(() -> !presenter.isAuthRunning());
        }
    }
}
