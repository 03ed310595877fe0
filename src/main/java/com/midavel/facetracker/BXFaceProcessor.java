package com.midavel.facetracker;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;

/**
 * Follows one face for the tracker: the largest whose centre lies in the ROI, kept until it has
 * been missing for more than maxGapFrames frames. The ROI is a range of preview pixels along the
 * sensor's width: the frame's x in landscape, its y in portrait, where the frame is turned.
 */
public class BXFaceProcessor implements Detector.Processor<Face> {

    private final BXFaceDetector detector;
    private final FaceTrackerActivity.BXFaceTracker tracker;
    private int maxGapFrames;

    private volatile boolean active = true;
    private volatile int roiFrom = 0;
    private volatile int roiTo = Integer.MAX_VALUE;
    private volatile boolean orientationLandscape;

    private boolean tracking;
    private int trackedId;
    private int gapFrames;

    private BXFaceProcessor(BXFaceDetector detector, FaceTrackerActivity.BXFaceTracker tracker) {
        this.detector = detector;
        this.tracker = tracker;
    }

    /**
     * While inactive, detections are dropped and the tracker is told nothing.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRoiHorizintal(int from, int to) {
        roiFrom = from;
        roiTo = to;
    }

    public void setOrientationLandscape(boolean orientationLandscape) {
        this.orientationLandscape = orientationLandscape;
    }

    @Override
    public void receiveDetections(Detector.Detections<Face> detections) {
        if (!active) return;
        Face face = pickFace(detections.getDetectedItems());
        if (face == null) {
            if (tracking) {
                if (++gapFrames > maxGapFrames) {
                    tracking = false;
                    tracker.onDone();
                } else {
                    tracker.onMissing(detections);
                }
            }
            return;
        }
        if (!tracking) {
            tracking = true;
            trackedId = face.getId();
            tracker.onNewItem(trackedId, face);
        }
        gapFrames = 0;
        tracker.onUpdate(detections, face, detector.getFrameData());
    }

    /**
     * The tracked face while it is in the ROI; with none tracked, the largest face in the ROI.
     */
    private Face pickFace(SparseArray<Face> faces) {
        Face largest = null;
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            if (!inRoi(face)) continue;
            if (tracking) {
                if (face.getId() == trackedId) return face;
            } else if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
        }
        return largest;
    }

    private boolean inRoi(Face face) {
        float centre = orientationLandscape
                ? face.getPosition().x + face.getWidth() / 2
                : face.getPosition().y + face.getHeight() / 2;
        return centre >= roiFrom && centre <= roiTo;
    }

    @Override
    public void release() {
        if (tracking) {
            tracking = false;
            tracker.onDone();
        }
    }

    public static class Builder {

        private final BXFaceProcessor processor;

        public Builder(BXFaceDetector detector, FaceTrackerActivity.BXFaceTracker tracker) {
            processor = new BXFaceProcessor(detector, tracker);
        }

        public Builder setMaxGapFrames(int maxGapFrames) {
            processor.maxGapFrames = maxGapFrames;
            return this;
        }

        public BXFaceProcessor build() {
            return processor;
        }
    }
}
