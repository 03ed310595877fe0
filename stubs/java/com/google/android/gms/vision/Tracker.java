// Stand-in for play-services-vision's Tracker (not served): only the members this app calls.
package com.google.android.gms.vision;

/**
 * Follows one item over frames; every callback does nothing unless overridden.
 */
public abstract class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
