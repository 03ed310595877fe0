// Stand-in for play-services-vision's FaceDetector (not served): only the members this app calls.
// Detection is a model that no served package has, so detect reports the faces that whoever plays
// the person before the camera handed in through setFacesInView; none by default.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {

    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;

    private static volatile Face[] facesInView = new Face[0];

    public static void setFacesInView(Face... faces) {
        facesInView = faces.clone();
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        for (Face face : facesInView) {
            faces.append(face.getId(), face);
        }
        return faces;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
