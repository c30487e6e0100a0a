package com.google.android.gms.vision;

/**
 * Stand-in for Mobile Vision's Tracker (Google Play services is not here): follows one detected
 * item from frame to frame. A {@link MultiProcessor} calls it; each method does nothing unless
 * overridden.
 */
public class Tracker<T> {
    /** The item was seen for the first time, under this id. */
    public void onNewItem(int id, T item) {
    }

    /** The item was seen again in the latest frame. */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item was not in the latest frame; it may come back. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone for good (or the processor was released). */
    public void onDone() {
    }
}
