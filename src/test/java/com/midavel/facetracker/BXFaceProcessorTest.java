/*
 * Runs a real BXFaceProcessor by hand. frame() wraps faces in a Detections and passes it to
 * receiveDetections, while a tracker subclass records each callback as a string in calls, which
 * the tests compare with the expected sequence. The processor allows two gap frames and uses an
 * ROI of 100..300, read along x in landscape and along y in portrait. JUnit builds a new instance
 * for each test, so calls and the processor start empty.
 */
package com.midavel.facetracker;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * The face the processor follows for the tracker: ROI, gap frames and setActive.
 */
@RunWith(RobolectricTestRunner.class)
public class BXFaceProcessorTest {

    private final List<String> calls = new ArrayList<>();
    private final BXFaceProcessor processor;

    public BXFaceProcessorTest() {
        FaceTrackerActivity activity = Robolectric.buildActivity(FaceTrackerActivity.class).get();
        // The activity is built but not set up; it only supplies the enclosing instance that the
        // inner BXFaceTracker class needs.
        FaceTrackerActivity.BXFaceTracker tracker = activity.new BXFaceTracker(null) {
            @Override
            public void onNewItem(int faceId, Face item) {
                calls.add("new " + faceId);
            }

            @Override
            public void onUpdate(Detector.Detections<Face> detections, Face face, ByteBuffer data) {
                calls.add("update " + face.getId());
            }

            @Override
            public void onMissing(Detector.Detections<Face> detections) {
                calls.add("missing");
            }

            @Override
            public void onDone() {
                calls.add("done");
            }
        };
        BXFaceDetector detector = new BXFaceDetector.Builder(RuntimeEnvironment.getApplication()).build();
        processor = new BXFaceProcessor.Builder(detector, tracker).setMaxGapFrames(2).build();
        processor.setRoiHorizintal(100, 300);
    }

    /**
     * A face of the given size whose centre is at (x, y).
     */
    private static Face face(int id, float x, float y, float size) {
        // Face takes its top-left corner, so half the size is subtracted from the centre: face(3,
        // 250, 200, 80) starts at (210, 160).
        return new Face(id, new PointF(x - size / 2, y - size / 2), size, size, 0, 1, 1);
    }

    private void frame(Face... faces) {
        SparseArray<Face> items = new SparseArray<>();
        for (Face face : faces) items.put(face.getId(), face);
        processor.receiveDetections(new Detector.Detections<>(items));
    }

    @Test
    public void followsTheLargestFaceInTheRoiUntilItIsGone() {
        processor.setOrientationLandscape(true);
        frame(face(1, 400, 200, 300));
        assertEquals(asList(), calls);
        // Face 1 is the largest, but its centre x of 400 lies outside 100..300. Of faces 2 and 3
        // inside the ROI, face 3 (size 80) beats face 2 (size 50).
        frame(face(1, 400, 200, 300), face(2, 200, 200, 50), face(3, 250, 200, 80));
        // Face 4 is larger than face 3 and inside the ROI, yet the expected calls show the
        // processor staying with face 3.
        frame(face(3, 250, 200, 80), face(4, 150, 200, 120));
        assertEquals(asList("new 3", "update 3", "update 3"), calls);

        calls.clear();
        frame(face(4, 150, 200, 120));
        frame();
        // This is the third frame in a row without face 3 in the ROI, since it moved to x 350.
        // With two gap frames allowed, the expected calls are two misses and then done.
        frame(face(3, 350, 200, 80));
        assertEquals(asList("missing", "missing", "done"), calls);
        frame(face(4, 150, 200, 120));
        assertEquals("new 4", calls.get(3));
    }

    @Test
    public void inPortraitTheRoiRunsAlongY() {
        processor.setOrientationLandscape(false);
        // In portrait, y 400 is outside the ROI, while face 2's y of 200 is inside even though its
        // x of 400 is not.
        frame(face(1, 200, 400, 50));
        frame(face(2, 400, 200, 50));
        assertEquals(asList("new 2", "update 2"), calls);
    }

    @Test
    public void anInactiveProcessorPassesNothingOn() {
        processor.setOrientationLandscape(true);
        processor.setActive(false);
        frame(face(1, 200, 200, 50));
        assertEquals(asList(), calls);
        processor.setActive(true);
        frame(face(1, 200, 200, 50));
        assertEquals(asList("new 1", "update 1"), calls);
    }
}
