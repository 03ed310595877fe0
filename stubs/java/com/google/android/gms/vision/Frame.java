// Stand-in for play-services-vision's Frame (not served): only the members this app calls.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * One camera image (its data, size, format and rotation) handed to a detector.
 */
public class Frame {

    private ByteBuffer data;
    private int width;
    private int height;
    private int format;
    private int rotation;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
