package com.midavel.facetracker;

import android.app.Application;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.midavel.facetracker.account.AppAccount;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for kiosk tests: the device of StartApp signed in to a MockWebServer, the kiosk
 * started with its preview surface, frames fed to the camera the app opened and a face handed to
 * the face detector stand-in.
 */
class KioskHost extends ExternalResource {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    ActivityController<FaceTrackerActivity> controller;
    FaceTrackerActivity activity;
    byte[] frame = gradientFrame();

    /**
     * Signs the device in to the server and starts the kiosk with its preview surface created.
     */
    @Override
    protected void before() throws IOException {
        server.start();
        StartApp.prepareDevice(app);
        FaceDetector.setFacesInView();
        AppAccount.createAccount(app, "http://127.0.0.1:" + server.getPort(), "admin", "secret");
        controller = Robolectric.buildActivity(FaceTrackerActivity.class).setup();
        activity = controller.get();
        createSurface();
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void createSurface() {
        SurfaceView surfaceView = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /**
     * The camera the app has open, or null.
     */
    Camera camera() {
        Object cameraSource = ReflectionHelpers.getField(activity, "mCameraSource");
        return ReflectionHelpers.getField(cameraSource, "camera");
    }

    static Face face(float smiling) {
        return new Face(1, new PointF(140, 220), 200, 200, smiling, 0.9f, 0.9f);
    }

    /**
     * Feeds frames until the condition holds, running the UI thread's tasks in between.
     */
    void feedUntil(BooleanSupplier condition) throws InterruptedException {
        if (!feed(15000, condition)) fail("Condition not reached");
    }

    /**
     * Feeds frames for up to the given time; true once the condition holds.
     */
    boolean feed(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Camera camera = camera();
            if (camera != null) shadowOf(camera).invokePreviewCallback(frame.clone());
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.message_field)).getText().toString();
    }

    /**
     * The face passes the liveness checks: it looks neutral, then smiles when asked.
     */
    void passLiveness() throws InterruptedException {
        FaceDetector.setFacesInView(face(0.1f));
        feedUntil(() -> message().equals(activity.getString(R.string.request_smile)));
        FaceDetector.setFacesInView(face(0.9f));
        feedUntil(() -> message().equals(activity.getString(R.string.message_thanks)));
    }

    /**
     * Passes liveness with the server answering identify with this visitor, and waits until the
     * view with the given id shows.
     */
    void recognise(String visitor, int shownId) throws InterruptedException {
        server.enqueue(new MockResponse().setBody("{\"action\":\"IDENTIFIED\",\"visitor\":" + visitor + "}"));
        passLiveness();
        waitFor(() -> activity.findViewById(shownId) != null);
    }

    /**
     * Clicks the view and waits until the view with the given id shows.
     */
    void click(int clickedId, int shownId) throws InterruptedException {
        activity.findViewById(clickedId).performClick();
        waitFor(() -> activity.findViewById(shownId) != null);
    }

    /**
     * The person walks away: no face until the tracker is done with it.
     */
    void loseFace() throws InterruptedException {
        FaceDetector.setFacesInView();
        feedUntil(() -> ((FrameLayout) activity.findViewById(R.id.bottom_container)).getChildCount() == 0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Condition not reached");
    }

    /**
     * An NV21 frame whose brightness changes smoothly, with no edges.
     */
    static byte[] gradientFrame() {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                nv21[y * WIDTH + x] = (byte) (40 + (x + y) * 160 / (WIDTH + HEIGHT));
            }
        }
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    /**
     * Fills the quadrilateral whose rows run from left + y * skew, width wide, with white.
     */
    static byte[] draw(byte[] nv21, int left, int top, int width, int height, float skew) {
        for (int y = top; y < top + height; y++) {
            int from = left + Math.round((y - top) * skew);
            Arrays.fill(nv21, y * WIDTH + from, y * WIDTH + from + width, (byte) 250);
        }
        return nv21;
    }
}
