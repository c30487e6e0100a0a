package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Mobile Vision's MultiProcessor (Google Play services is not here): gives each
 * detected item, by id, a tracker made by the factory, and ends it after it has been missing from
 * a few frames in a row.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    /**
     * Here the gap is fixed at three frames, so an item is dropped on its fourth missing frame in
     * a row; Mobile Vision's builder can change it with setMaxGapFrames, which defaults to three.
     */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final Map<Integer, Tracker<T>> trackers = new HashMap<>();
    private final Map<Integer, Integer> gaps = new HashMap<>();

    /** Makes the tracker of a newly seen item. */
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

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                tracker.onNewItem(id, item);
                trackers.put(id, tracker);
            }
            gaps.put(id, 0);
            tracker.onUpdate(detections, item);
        }
        for (Iterator<Map.Entry<Integer, Tracker<T>>> it = trackers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Tracker<T>> entry = it.next();
            int id = entry.getKey();
            if (items.indexOfKey(id) < 0) {
                int gap = gaps.get(id) + 1;
                gaps.put(id, gap);
                if (gap > MAX_GAP_FRAMES) {
                    entry.getValue().onDone();
                    it.remove();
                    gaps.remove(id);
                } else {
                    entry.getValue().onMissing(detections);
                }
            }
        }
    }

    @Override
    public synchronized void release() {
        for (Tracker<T> tracker : trackers.values()) {
            tracker.onDone();
        }
        trackers.clear();
        gaps.clear();
    }
}
