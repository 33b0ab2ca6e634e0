/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision;

/**
 * Follows one detected item over the frames: new, updated, missing in a frame, gone.
 */
public class Tracker<T> {

    /** The item was detected for the first time. */
    public void onNewItem(int id, T item) {
    }

    /** The item was detected (again) in a frame. */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item was not found in a frame. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone; the tracker is not used any more. */
    public void onDone() {
    }
}
