package com.midavel.facetracker;

public class MathUtils {

    /**
     * True when value lies between min and max, both bounds included.
     */
    public static boolean inRange(float value, float min, float max) {
        return value >= min && value <= max;
    }
}
