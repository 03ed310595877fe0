/*
 * Starts a camera source only when a start has been asked for and the preview surface exists,
 * whichever comes second. It then tells the overlay the upright frame size and the facing, so
 * graphics line up with the preview. stop cancels a pending start and stops the camera; release
 * also frees it for good.
 */
package com.midavel.facetracker;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview on a surface of its own, below its children (the graphic overlay).
 * A camera source handed to start runs once that surface exists.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable;
    /**
     * Set by start and cleared once the camera runs or stop is called, so a recreated surface does
     * not restart the camera on its own.
     */
    private boolean startRequested;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // The preview size is only known once start has opened the camera, so it is read after
            // that call.
            Size size = cameraSource.getPreviewSize();
            // In portrait the upright frame is the preview turned on its side.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // A 1280x720 preview gives the overlay 720x1280.
                overlay.setCameraInfo(size.getHeight(), size.getWidth(), cameraSource.getCameraFacing());
            } else {
                overlay.setCameraInfo(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start the camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared; stopping the camera is left to stop.
            surfaceAvailable = false;
        }
    }
}
