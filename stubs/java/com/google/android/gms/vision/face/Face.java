// Stand-in for play-services-vision's Face (not served): only the members this app calls, and a
// constructor for whoever plays the person before the camera.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * A face in an upright frame: its top-left corner, size and the classification probabilities.
 */
public class Face {

    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final float isSmilingProbability;
    private final float isLeftEyeOpenProbability;
    private final float isRightEyeOpenProbability;

    public Face(int id, PointF position, float width, float height, float isSmilingProbability,
                float isLeftEyeOpenProbability, float isRightEyeOpenProbability) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.isSmilingProbability = isSmilingProbability;
        this.isLeftEyeOpenProbability = isLeftEyeOpenProbability;
        this.isRightEyeOpenProbability = isRightEyeOpenProbability;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsSmilingProbability() {
        return isSmilingProbability;
    }

    public float getIsLeftEyeOpenProbability() {
        return isLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return isRightEyeOpenProbability;
    }
}
