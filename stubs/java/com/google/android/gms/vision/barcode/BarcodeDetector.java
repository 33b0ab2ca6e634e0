/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Barcode detector. The stand-in cannot read codes from camera images: {@link #detect(Frame)} finds nothing.
 * Instead a code is handed to it with {@link #scan(String)}: the detector that is running (the last one that
 * got a processor and has not been released) passes it to its processor as a detection of one frame, so that
 * it reaches the app's trackers the normal way.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private static final Object RUNNING_LOCK = new Object();
    private static BarcodeDetector running;
    private static int nextTrackingId = 1;

    private BarcodeDetector() {
    }

    /** Finds no codes in camera images (see the class comment). */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        return new SparseArray<>();
    }

    @Override
    public void setProcessor(Processor<Barcode> processor) {
        super.setProcessor(processor);
        synchronized (RUNNING_LOCK) {
            running = this;
        }
    }

    @Override
    public void release() {
        super.release();
        synchronized (RUNNING_LOCK) {
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Hands a code to the running detector as if the camera had just seen it (each call is a new sighting).
     * The call runs the processor on the calling thread.
     *
     * @param value the code's value (raw and display value)
     * @return false if no detector is running
     */
    public static boolean scan(String value) {
        BarcodeDetector detector;
        int trackingId;
        synchronized (RUNNING_LOCK) {
            detector = running;
            // A fresh id on every call means a repeated value never reaches an earlier tracker,
            // unlike Vision, which keeps an id while the code stays in view.
            trackingId = nextTrackingId++;
        }
        if (detector == null) {
            return false;
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(trackingId, barcode);
        detector.deliver(items);
        return true;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
