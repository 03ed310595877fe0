/*
 * Holds the latest face from the tracker and draws its box, scaled and mirrored by the overlay. It
 * also keeps a start time that setId and reset restart.
 */
package com.midavel.facetracker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;

/**
 * Outlines the tracked face and remembers when its tracking began.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {

    private final Paint paint = new Paint();
    /**
     * Written by the detection thread and read on the UI thread while drawing; volatile makes a
     * new face visible to draw.
     */
    private volatile Face face;
    private volatile long timeStart = System.currentTimeMillis();

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
    }

    /**
     * A new face: its tracking time starts now.
     */
    public void setId(int id) {
        reset();
    }

    /**
     * When tracking began, in milliseconds since the epoch.
     */
    public long getTimeStart() {
        return timeStart;
    }

    public void reset() {
        timeStart = System.currentTimeMillis();
    }

    public void updateFace(Face face) {
        this.face = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once, so all four edges come from the same face even if updateFace runs meanwhile.
        Face current = face;
        if (current == null) return;
        float left = translateX(current.getPosition().x);
        float right = translateX(current.getPosition().x + current.getWidth());
        float top = translateY(current.getPosition().y);
        float bottom = translateY(current.getPosition().y + current.getHeight());
        // min and max are needed because translateX mirrors for the front camera, which leaves
        // left greater than right.
        canvas.drawRect(Math.min(left, right), top, Math.max(left, right), bottom, paint);
    }
}
