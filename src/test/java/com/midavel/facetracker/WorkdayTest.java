/*
 * Takes a recognised test visitor through each workday panel that the portal's identify reply
 * selects, presses the panel's buttons, and checks both the screen and the multipart command
 * posted to the MockWebServer. Each test queues the portal's answer before the click. form() takes
 * requests in the order they were sent, so the identify request is drained before the command
 * after it is examined. The last two tests cover an unauthorized reply, which must remove the
 * account and open sign-in, and the status panel for a portal error, an unparseable body, a lost
 * connection and no network.
 */
package com.midavel.facetracker;

import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.midavel.facetracker.account.AppAccount;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workday panels' buttons against the portal, and what goes wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkdayTest {

    /**
     * Deliberately left as an unclosed JSON object; each test appends its workday fields and the
     * closing brace.
     */
    private static final String ANNA = "{\"id\":7,\"full_name\":\"Anna Petrova\",\"name\":\"Anna\",\"work_position\":\"Accountant\"";

    @Rule
    public final KioskHost host = new KioskHost();
    private final MockWebServer server = host.server;

    /**
     * Blocks until the next request arrives, so calls must match the requests the activity
     * actually sends, one for one.
     */
    private String form() throws InterruptedException {
        return server.takeRequest().getBody().readUtf8();
    }

    private static boolean has(String form, String name, String value) {
        // Matches a part exactly as the activity's encoder writes it, including Content-Length, so
        // "7" cannot match inside "70". For example, ts 70200 needs name="ts", then
        // Content-Length: 5, a blank line, 70200 and a CRLF.
        return form.contains("name=\"" + name + "\"\r\nContent-Length: " + value.length() + "\r\n\r\n" + value + "\r\n");
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private void answer(String action) {
        // Queues the reply to the next command; MockWebServer answers requests in the order
        // replies were queued.
        server.enqueue(new MockResponse().setBody("{\"action\":\"" + action + "\"}"));
    }

    @Test
    public void theClosedPanelStartsOrReopensTheDay() throws Exception {
        // Each row lists the workday_open_action sent, the button label it must produce, the
        // portal's reply, and the action the click must post.
        String[][] cases = {{"OPEN", host.activity.getString(R.string.start_workday_button), "OPENED", "open"},
                {"REOPEN", host.activity.getString(R.string.resume_workday_button), "REOPENED", "reopen"}};
        for (String[] c : cases) {
            host.recognise(ANNA + ",\"workday_status\":\"CLOSED\",\"workday_open_action\":\"" + c[0] + "\"}", R.id.start_button);
            form();
            assertEquals("Anna Petrova", text(R.id.user_name));
            assertEquals(c[1], text(R.id.start_button));
            answer(c[2]);
            host.click(R.id.start_button, R.id.pause_button);
            String command = form();
            assertTrue(has(command, "id", "7") && has(command, "action", c[3]) && command.contains("name=\"snapshot\""));
            // Drops the face so the next row starts from a new recognition.
            host.loseFace();
        }
    }

    @Test
    public void aDayIsPausedAndResumed() throws Exception {
        host.recognise(ANNA + ",\"workday_status\":\"OPENED\",\"workday_duration\":3725}", R.id.pause_button);
        form();
        // 3725 seconds is 1 h 2 min 5 s, shown as hours and minutes, 01:02.
        assertEquals("01:02", text(R.id.work_time));
        answer("PAUSED");
        host.click(R.id.pause_button, R.id.resume_button);
        assertTrue(has(form(), "action", "pause"));
        answer("REOPENED");
        host.click(R.id.resume_button, R.id.pause_button);
        assertTrue(has(form(), "action", "reopen"));
    }

    @Test
    public void aPausedDayIsEnded() throws Exception {
        host.recognise(ANNA + ",\"workday_status\":\"PAUSED\",\"workday_pause_duration\":900}", R.id.resume_button);
        form();
        // 900 seconds is 15 minutes, shown as 00:15.
        assertEquals("00:15", text(R.id.pause_time));
        answer("CLOSED");
        host.click(R.id.end_button, R.id.user_name);
        assertTrue(has(form(), "action", "close"));
        // After CLOSED, the panel without an end button appears and shows the work position.
        assertNull(host.activity.findViewById(R.id.end_button));
        assertEquals("Accountant", text(R.id.user_title));
    }

    @Test
    public void anExpiredDayIsClosedWithAReasonAndATime() throws Exception {
        // The reasons arrive as a JSON object encoded inside a string field. The values 32400 and
        // 64800 are 09:00 and 18:00 in seconds since midnight, and the latter is the time the
        // spinner first shows.
        host.recognise(ANNA + ",\"workday_status\":\"EXPIRED\",\"workday_expired_start\":32400,"
                + "\"workday_expired_predicted_close_time\":64800,"
                + "\"workday_expired_reasons_string\":\"{\\\"1\\\":\\\"Forgot\\\",\\\"2\\\":\\\"Left early\\\"}\"}", R.id.reason_spinner);
        form();
        assertTrue(text(R.id.expired_title).startsWith("Anna,"));
        Spinner reasons = host.activity.findViewById(R.id.reason_spinner);
        assertEquals(2, reasons.getCount());
        reasons.setSelection(1);
        assertEquals("18:00", ((Spinner) host.activity.findViewById(R.id.time_spinner)).getSelectedItem());

        host.activity.findViewById(R.id.time_spinner).performClick();
        // The picker is a DialogFragment from the materialdatetimepicker library, found by its tag
        // once it has been shown.
        KioskHost.waitFor(() -> host.activity.getFragmentManager().findFragmentByTag("TimePickerDialog") != null);
        View dialog = ((DialogFragment) host.activity.getFragmentManager().findFragmentByTag("TimePickerDialog")).getView();
        ((RadialPickerLayout) dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(19, 30));
        // Sets 19:30 on the radial layout and presses OK, which must update the spinner's text.
        dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("19:30", ((Spinner) host.activity.findViewById(R.id.time_spinner)).getSelectedItem());

        answer("CLOSED");
        host.click(R.id.end_button, R.id.start_button);
        String close = form();
        // 19:30 is 70200 seconds since midnight, and reason "2" is the entry at position 1 chosen
        // above.
        assertTrue(has(close, "action", "close") && has(close, "ts", "70200") && has(close, "reason", "2"));
        assertNull(host.activity.findViewById(R.id.reason_spinner));
    }

    @Test
    public void cancellingTheExpiredFormRestartsRecognition() throws Exception {
        // Even with no expired fields the form opens. Cancelling it must remove the panel so the
        // next recognition posts a fresh identify.
        host.recognise(ANNA + ",\"workday_status\":\"EXPIRED\"}", R.id.cancel_button);
        form();
        host.activity.findViewById(R.id.cancel_button).performClick();
        KioskHost.waitFor(() -> host.activity.findViewById(R.id.reason_spinner) == null);
        host.recognise(ANNA + ",\"workday_status\":\"CLOSED\"}", R.id.start_button);
        assertTrue(has(form(), "action", "identify"));
    }

    @Test
    public void noAuthRemovesTheAccountAndOpensSignIn() throws Exception {
        // This error code in reply to the first identify must finish the activity, remove the
        // account, and start LoginActivity from the application.
        server.enqueue(new MockResponse().setBody("{\"error\":{\"code\":\"FACEID_LOCAL_ERR_NO_AUTH\",\"msg\":\"\"}}"));
        host.passLiveness();
        KioskHost.waitFor(() -> host.activity.isFinishing());
        assertFalse(AppAccount.isAccountExisted(host.app));
        assertEquals(LoginActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorsShowTheirPanelAndRecognitionStartsAgain() throws Exception {
        // The two queued replies serve the first two rounds: an ERROR action must show its own
        // msg, and an unparseable body must show the bad-response text.
        server.enqueue(new MockResponse().setBody("{\"action\":\"ERROR\",\"error\":{\"msg\":\"Portal is closed\"}}"));
        server.enqueue(new MockResponse().setBody("not json"));
        String[] messages = {"Portal is closed", host.activity.getString(R.string.error_bad_response),
                host.activity.getString(R.string.error_connection)};
        for (String message : messages) {
            // Before the third round the server is shut down, so the request cannot connect and
            // the connection error is shown; the final count stays at 2.
            if (server.getRequestCount() == 2) server.shutdown();
            host.passLiveness();
            KioskHost.waitFor(() -> host.activity.findViewById(R.id.status) != null);
            assertEquals(message, text(R.id.status));
            // Two seconds on the main looper's clock must remove the status panel before the next
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(host.activity.findViewById(R.id.status));
        }
        assertEquals(2, server.getRequestCount());

        // With no active network, the network-unavailable text must appear.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.passLiveness();
        assertEquals(host.activity.getString(R.string.error_network_is_unavailable), text(R.id.status));
    }
}
