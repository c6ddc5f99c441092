package org.libsdl.app;

import android.view.MotionEvent;

/**
 * TouchSlots maps Android touch points to reusable SDL touch slots.
 */
public final class TouchSlots {
    /**
     * At most 11 points across all devices. Further downs get -1 and send nothing.
     */
    private static final int LIMIT = 11;

    public interface Sink {
        void touch(int id, int pointerId, int action, float x, float y, float pressure);
    }

    /**
     * The last positions are kept so cancelDevice and releaseAll can report where each touch
     * ended.
     */
    private final boolean[] active = new boolean[LIMIT];
    private final int[] devices = new int[LIMIT];
    private final int[] pointers = new int[LIMIT];
    private final float[] xs = new float[LIMIT];
    private final float[] ys = new float[LIMIT];
    private final Sink sink;

    public TouchSlots(Sink sink) {
        this.sink = sink;
    }

    /**
     * Pixel to fraction of extent, for example 540 on a 1080-wide view gives 0.5. The result is
     * not clamped, and extent must be above 0.
     */
    public static float normalize(float value, int extent) {
        return value / extent;
    }

    /**
     * Private helpers assume the caller holds the instance lock.
     */
    private int find(int deviceId, int pointerId) {
        for (int i = 0; i < LIMIT; i++) {
            if (active[i] && devices[i] == deviceId && pointers[i] == pointerId) {
                return i;
            }
        }
        return -1;
    }

    private int deviceCount(int deviceId) {
        int count = 0;
        for (int i = 0; i < LIMIT; i++) {
            if (active[i] && devices[i] == deviceId) {
                count++;
            }
        }
        return count;
    }

    public synchronized int down(int deviceId, int pointerId, float x, float y,
                                 float pressure) {
        int existing = find(deviceId, pointerId);
        // A repeated down for a held pointer returns its slot without sending an event.
        if (existing >= 0) {
            return existing;
        }
        for (int i = 0; i < LIMIT; i++) {
            if (!active[i]) {
                // Counted before this slot is marked active, so the device's first slot sends DOWN
                // and later ones POINTER_DOWN.
                int action = deviceCount(deviceId) == 0 ?
                    MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN;
                devices[i] = deviceId;
                pointers[i] = pointerId;
                xs[i] = x;
                ys[i] = y;
                active[i] = true;
                sink.touch(deviceId, i, action, x, y, pressure);
                return i;
            }
        }
        return -1;
    }

    public synchronized void move(int deviceId, int pointerId, float x, float y,
                                  float pressure) {
        int index = find(deviceId, pointerId);
        if (index >= 0) {
            xs[index] = x;
            ys[index] = y;
            sink.touch(deviceId, index, MotionEvent.ACTION_MOVE, x, y, pressure);
        }
    }

    private void release(int index, float x, float y) {
        // Counted while this slot is still active, so 1 means it is the device's last slot and
        // gets UP. Pressure is reported as 0.
        int action = deviceCount(devices[index]) == 1 ?
            MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
        sink.touch(devices[index], index, action, x, y, 0.0f);
        active[index] = false;
        xs[index] = 0.0f;
        ys[index] = 0.0f;
    }

    public synchronized void up(int deviceId, int pointerId, float x, float y) {
        int index = find(deviceId, pointerId);
        if (index >= 0) {
            release(index, x, y);
        }
    }

    public synchronized void cancelDevice(int deviceId) {
        for (int i = 0; i < LIMIT; i++) {
            if (active[i] && devices[i] == deviceId) {
                release(i, xs[i], ys[i]);
            }
        }
    }

    public synchronized void releaseAll() {
        for (int i = 0; i < LIMIT; i++) {
            if (active[i]) {
                release(i, xs[i], ys[i]);
            }
        }
    }
}
