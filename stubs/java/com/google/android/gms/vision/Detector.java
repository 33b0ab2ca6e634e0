/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * A detector: takes camera frames, finds items of type T in them and hands what it found to its processor.
 */
public abstract class Detector<T> {

    private final Object processorLock = new Object();
    private Processor<T> processor;

    /**
     * Finds the items in one frame.
     * @return the items found, keyed by a tracking id
     */
    public abstract SparseArray<T> detect(Frame frame);

    /** Whether the detector can work (its dependencies are available). */
    public boolean isOperational() {
        return true;
    }

    /** Sets the processor that receives the results of each frame; replaces (and releases) the previous one. */
    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null && this.processor != processor) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    /** Runs detection on a frame and passes the results to the processor. */
    public void receiveFrame(Frame frame) {
        deliver(detect(frame));
    }

    /** Hands detection results to the processor. */
    protected void deliver(SparseArray<T> items) {
        synchronized (processorLock) {
            // With no processor set, this stub drops the results; Play Services Vision throws
            // IllegalStateException instead.
            if (processor != null) {
                processor.receiveDetections(new Detections<>(items));
            }
        }
    }

    /** Releases the detector and its processor. */
    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** Receives the results of each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The results of one frame. */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
