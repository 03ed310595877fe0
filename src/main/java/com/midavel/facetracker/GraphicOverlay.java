package com.midavel.facetracker;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview. Graphics give positions in upright frame pixels, which
 * the overlay scales to its own size and mirrors for the front camera. Graphics may be added,
 * removed and updated from any thread.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final Set<Graphic> graphics = new LinkedHashSet<>();
    private int frameWidth;
    private int frameHeight;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Something drawn over the preview.
     */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * The view x of the frame x, mirrored for the front camera.
         */
        public float translateX(float x) {
            float scaled = scale(x, overlay.getWidth(), overlay.frameWidth);
            return overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return scale(y, overlay.getHeight(), overlay.frameHeight);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }

        private static float scale(float value, int viewSize, int frameSize) {
            return frameSize == 0 ? value : value * viewSize / frameSize;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of the upright frame that graphics are given in, and the camera's facing.
     */
    public void setCameraInfo(int frameWidth, int frameHeight, int facing) {
        synchronized (lock) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void reset() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
