/*
 * Feeds camera frames and scripted faces into FaceTrackerActivity through the KioskHost rule, then
 * checks the prompts on screen and what reaches the MockWebServer. The FaceDetector used here
 * reports exactly the faces passed to setFacesInView, so each test walks the liveness steps by
 * changing the smile probability, while host.frame holds pixels the tests overwrite to change what
 * the crops contain. Further tests cover the idle overlay, which takes the camera away after
 * IDLE_DELAY_MILLIS until tapped, and a rotation that must rebuild the camera source and the
 * overlay.
 */
package com.midavel.facetracker;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.face.FaceDetector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From camera frames to identify, the idle screen and rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    @Rule
    public final KioskHost host = new KioskHost();
    /**
     * Taken from the rule so the requests the activity sends can be read and counted here.
     */
    private final MockWebServer server = host.server;

    @Test
    public void aLiveFaceIsIdentifiedWithItsCrop() throws Exception {
        host.recognise("{\"id\":7,\"full_name\":\"Anna Petrova\",\"workday_status\":\"CLOSED\"}", R.id.start_button);
        // takeRequest blocks until the identify upload arrives; its body is multipart text with
        // CRLF line ends.
        String form = server.takeRequest().getBody().readUtf8();
        // A field value sits between the blank line that ends its headers and the next CRLF, so
        // this finds a part whose value is exactly identify.
        assertTrue(form.contains("\r\n\r\nidentify\r\n"));
        String image = form.substring(form.indexOf("name=\"image\""));
        // Cuts out the image part's value, from just after its headers' blank line (the 4
        // characters CRLFCRLF) up to the CRLF that precedes the next boundary marker starting with
        // --.
        image = image.substring(image.indexOf("\r\n\r\n") + 4, image.indexOf("\r\n--"));
        // The field is Base64 text of a JPEG; decoded, it must be a 200 by 200 bitmap.
        byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
        Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, face.getWidth());
        assertEquals(200, face.getHeight());
    }

    @Test
    public void aFaceSmilingAtCaptureIsAskedNotToSmile() throws Exception {
        // A smile of 0.5 at capture brings the don't-smile prompt. A smile of 0.2 must still not
        // reach the thanks message within 500 ms; 0.1 then does.
        FaceDetector.setFacesInView(KioskHost.face(0.5f));
        host.feedUntil(() -> host.message().equals(host.activity.getString(R.string.request_dont_smile)));
        FaceDetector.setFacesInView(KioskHost.face(0.2f));
        assertFalse(host.feed(500, () -> host.message().equals(host.activity.getString(R.string.message_thanks))));
        FaceDetector.setFacesInView(KioskHost.face(0.1f));
        host.feedUntil(() -> host.message().equals(host.activity.getString(R.string.message_thanks)));
    }

    @Test
    public void aRectangleInTheFrameStopsRecognition() throws Exception {
        // Draws a rectangle over the gradient frame. With it in view, even a face with a low smile
        // probability must not reach the smile request within 2.5 s, and nothing may be sent to
        // the portal.
        host.frame = KioskHost.draw(KioskHost.gradientFrame(), 100, 80, 400, 300, 0);
        FaceDetector.setFacesInView(KioskHost.face(0.1f));
        assertFalse(host.feed(2500, () -> host.message().equals(host.activity.getString(R.string.request_smile))));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void anUnlikeSecondCropFailsAndRecognitionStartsAgain() throws Exception {
        FaceDetector.setFacesInView(KioskHost.face(0.1f));
        host.feedUntil(() -> host.message().equals(host.activity.getString(R.string.request_smile)));
        // Rewrites the first WIDTH*HEIGHT bytes, mirroring each value around 240, so the crop
        // taken after the smile differs from the first one and the attempt must fail.
        for (int i = 0; i < KioskHost.WIDTH * KioskHost.HEIGHT; i++) host.frame[i] = (byte) (240 - host.frame[i]);
        FaceDetector.setFacesInView(KioskHost.face(0.9f));
        host.feedUntil(() -> host.message().equals(host.activity.getString(R.string.message_fail_attempt)));

        // Restoring the gradient lets a normal liveness pass succeed; a count of one shows the
        // failed attempt sent no request.
        host.frame = KioskHost.gradientFrame();
        host.passLiveness();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void theIdleScreenStopsThePreviewUntilTapped() throws Exception {
        ViewGroup root = host.activity.findViewById(R.id.rootView);
        // Relies on the idle overlay being the last child of rootView.
        View idle = root.getChildAt(root.getChildCount() - 1);
        // Moves the main looper's clock to 100 ms short of the delay, which must leave the overlay
        // hidden; the next 500 ms cross the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FaceTrackerActivity.IDLE_DELAY_MILLIS - 100));
        assertEquals(View.GONE, idle.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, idle.getVisibility());
        assertEquals(1f, idle.getAlpha(), 0f);
        // While the overlay is fully shown, the host finds no open camera.
        assertNull(host.camera());

        // A tap must bring the camera back and hide the overlay; a full liveness pass afterwards
        // proves recognition runs again.
        idle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(host.camera());
        assertEquals(View.GONE, idle.getVisibility());
        host.passLiveness();
    }

    @Test
    public void rotationRebuildsTheCameraAndRestartsRecognition() throws Exception {
        // mCameraSource is read by reflection so its identity can be compared after the
        // configuration change.
        Object cameraSource = ReflectionHelpers.getField(host.activity, "mCameraSource");
        Camera camera = host.camera();
        ViewGroup root = host.activity.findViewById(R.id.rootView);
        View idle = root.getChildAt(root.getChildCount() - 1);

        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change goes through the activity controller. The asserts then require that the old
        // camera is released, a new source and camera exist, and the old overlay is detached and
        // replaced by a different last child.
        host.controller.configurationChange(landscape);

        assertTrue(shadowOf(camera).isReleased());
        assertNotSame(cameraSource, ReflectionHelpers.getField(host.activity, "mCameraSource"));
        assertNotNull(host.camera());
        assertEquals(-1, root.indexOfChild(idle));
        assertNotSame(idle, root.getChildAt(root.getChildCount() - 1));
        host.passLiveness();
    }
}
