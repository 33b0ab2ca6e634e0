/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * A processor that keeps one {@link Tracker} per detected item (by its id): a new item gets a tracker from the
 * factory, onNewItem and onUpdate; an item seen again gets onUpdate; an item missing from a frame gets onMissing and onDone.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();

        ArrayList<Integer> gone = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
            if (items.indexOfKey(trackers.keyAt(i)) < 0) {
                gone.add(trackers.keyAt(i));
            }
        }
        for (Integer id : gone) {
            Tracker<T> tracker = trackers.get(id);
            trackers.remove(id);
            tracker.onMissing(detections);
            // Ends the tracker on the first frame without its item; the Vision MultiProcessor
            // waits some missing frames first (three by default).
            tracker.onDone();
        }

        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            tracker.onUpdate(detections, item);
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
    }

    /** Makes the tracker for a newly detected item. */
    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
