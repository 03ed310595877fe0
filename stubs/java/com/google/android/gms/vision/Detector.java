// Stand-in for play-services-vision's Detector (not served): only the members this app calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Detects items in each frame it receives and hands them, as Detections, to its processor.
 */
public abstract class Detector<T> {

    private volatile Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current = processor;
        if (current != null) current.receiveDetections(new Detections<>(items));
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        Processor<T> current = processor;
        processor = null;
        if (current != null) current.release();
    }

    public static class Detections<T> {

        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }
}
