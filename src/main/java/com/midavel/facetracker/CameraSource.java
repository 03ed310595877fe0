/*
 * Opens the first camera with the wanted facing and picks the supported preview size and fps range
 * nearest to those asked for. It turns the preview to match the display and passes each NV21 frame
 * to the detector on a separate thread. The preview callback stores the newest frame in
 * pendingFrame under frameLock and wakes FrameProcessor, which takes the frame, clears the field
 * and builds a Frame from previewSize and rotation. openCamera sets both of those during start,
 * before that thread exists. The Builder fills in the requested values, and stop interrupts the
 * thread and releases the camera, after which start can open it again.
 */
package com.midavel.facetracker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs one android.hardware.Camera and hands its NV21 preview frames, with their rotation, to a
 * detector on a thread of its own. Frames that arrive while one is processed replace each other,
 * so the detector always gets the latest.
 */
public class CameraSource {

    /**
     * Told once the camera is set up, with the parameters it runs with.
     */
    public interface Listener {
        void onCameraConfigured(Camera.Parameters params);
    }

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Requested size and rate are only targets: openCamera takes the nearest ones the camera
     * supports.
     */
    private int requestedWidth = 1280;
    private int requestedHeight = 720;
    private float requestedFps = 30.0f;
    private Listener listener;

    /**
     * Guards pendingFrame, which the preview callback writes and FrameProcessor reads; it is also
     * the monitor the processor waits on.
     */
    private final Object frameLock = new Object();
    private Camera camera;
    private Size previewSize;
    private int rotation;
    private Thread processingThread;
    /**
     * Null once the processor has taken the frame, and after stop.
     */
    private byte[] pendingFrame;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public int getCameraFacing() {
        return facing;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * The clockwise degrees that turn a preview frame upright on the current display.
     */
    public int getCameraRotation() {
        return rotation;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts handing frames on.
     * Does nothing while already started.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) return;
        // openCamera also sets previewSize and rotation, which the processor thread reads, so it
        // runs before that thread starts.
        camera = openCamera();
        camera.setPreviewDisplay(holder);
        // The callback only swaps in the newest array and wakes the processor, so no detection
        // work runs on the camera's callback.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (frameLock) {
                    pendingFrame = data;
                    frameLock.notifyAll();
                }
            }
        });
        processingThread = new Thread(new FrameProcessor(), "CameraSource frames");
        processingThread.start();
        // The preview starts last, once the callback and the processor are in place to take the
        // first frames.
        camera.startPreview();
    }

    public synchronized void stop() {
        if (processingThread != null) {
            // An interrupt ends the processor's wait at once; if it is inside receiveFrame, it
            // ends when the loop next checks the flag.
            processingThread.interrupt();
            processingThread = null;
        }
        synchronized (frameLock) {
            // Drops a frame not yet taken, so none from this run is left over for the next start.
            pendingFrame = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and releases the detector; this source is not started again.
     */
    public void release() {
        stop();
        detector.release();
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // Stops at the first camera whose facing matches, so info still holds that camera's data
        // for the rotation below.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        if (cameraId < 0) throw new IOException("No camera with facing " + facing);

        Camera opened;
        try {
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + cameraId + " could not be opened", e);
        }
        Camera.Parameters params = opened.getParameters();

        // Nearest supported size by summed width and height difference, with the first winning
        // ties: asked for 1280x720, 1920x1080 scores 640+360=1000 and 1280x960 scores 240, so
        // 1280x960 is taken.
        Camera.Size size = params.getSupportedPreviewSizes().get(0);
        for (Camera.Size candidate : params.getSupportedPreviewSizes()) {
            if (distance(candidate.width, candidate.height) < distance(size.width, size.height)) size = candidate;
        }
        params.setPreviewSize(size.width, size.height);
        previewSize = new Size(size.width, size.height);

        // Fps ranges are in thousandths of a frame per second, so 30 becomes 30000; the range
        // whose two ends differ least from it in total wins, e.g. [30000,30000] scores 0 against
        // 15000 for [15000,30000].
        int fps = (int) (requestedFps * 1000);
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        int[] range = ranges.get(0);
        for (int[] candidate : ranges) {
            if (Math.abs(fps - candidate[0]) + Math.abs(fps - candidate[1]) < Math.abs(fps - range[0]) + Math.abs(fps - range[1])) {
                range = candidate;
            }
        }
        params.setPreviewFpsRange(range[0], range[1]);
        params.setPreviewFormat(ImageFormat.NV21);
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // getRotation gives 0 to 3 quarter turns, so a display turned once gives 90 degrees.
        int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera with sensor orientation 270 on an unturned display gives rotation
            // 270, and the display is then turned by 90.
            rotation = (info.orientation + degrees) % 360;
            // The front preview is mirrored, so the display turns the other way.
            opened.setDisplayOrientation((360 - rotation) % 360);
        } else {
            // A back camera with orientation 90 gives 90 on an unturned display and 0 on one
            // turned by 90; adding 360 keeps the difference from going negative.
            rotation = (info.orientation - degrees + 360) % 360;
            opened.setDisplayOrientation(rotation);
        }
        // This rotation applies to pictures taken with the camera; preview frames are turned
        // through the Frame's rotation instead.
        params.setRotation(rotation);

        opened.setParameters(params);
        // The listener runs on start's thread, before the preview is shown, and gets the
        // parameters just applied.
        if (listener != null) listener.onCameraConfigured(params);
        return opened;
    }

    private int distance(int width, int height) {
        return Math.abs(width - requestedWidth) + Math.abs(height - requestedHeight);
    }

    /**
     * Takes the latest frame and hands it to the detector, until the thread is interrupted.
     */
    private class FrameProcessor implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data;
                synchronized (frameLock) {
                    // The loop guards against wakeups with no new frame; an interrupt during the
                    // wait ends the thread.
                    while (pendingFrame == null) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    data = pendingFrame;
                    // Clearing marks the frame as taken, so the next wait lasts until the callback
                    // delivers a newer one.
                    pendingFrame = null;
                }
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                        .setRotation(rotation / 90)
                        .build();
                detector.receiveFrame(frame);
            }
        }
    }

    public static class Builder {

        /**
         * The Builder writes straight into one CameraSource, and build returns that same instance.
         */
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setListener(Listener listener) {
            cameraSource.listener = listener;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
