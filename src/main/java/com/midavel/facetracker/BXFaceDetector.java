package com.midavel.facetracker;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.nio.ByteBuffer;

/**
 * Detects faces through FaceDetector and keeps the NV21 data of the frame being processed, so the
 * processor can hand it to the tracker together with the face.
 */
public class BXFaceDetector extends Detector<Face> {

    private final FaceDetector faceDetector;
    private volatile ByteBuffer frameData;

    private BXFaceDetector(FaceDetector faceDetector) {
        this.faceDetector = faceDetector;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        frameData = frame.getGrayscaleImageData();
        return faceDetector.detect(frame);
    }

    /**
     * The NV21 data of the last frame given to detect.
     */
    public ByteBuffer getFrameData() {
        return frameData;
    }

    public static class Builder {

        private final FaceDetector.Builder builder;

        public Builder(Context context) {
            builder = new FaceDetector.Builder(context);
        }

        public Builder setClassificationType(int classificationType) {
            builder.setClassificationType(classificationType);
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            builder.setLandmarkType(landmarkType);
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            builder.setMinFaceSize(proportionalMinFaceSize);
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            builder.setTrackingEnabled(trackingEnabled);
            return this;
        }

        public BXFaceDetector build() {
            return new BXFaceDetector(builder.build());
        }
    }
}
