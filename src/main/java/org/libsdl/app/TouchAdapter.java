package org.libsdl.app;

import android.view.MotionEvent;
import android.view.View;

/**
 * TouchAdapter forwards Android touch events from a view to SDL's native touch input.
 */
public final class TouchAdapter {
    /**
     * One slot table is shared by every view and device. SDL receives the slot index as its
     * pointer id.
     */
    private static final TouchSlots SLOTS =
        new TouchSlots(new TouchSlots.Sink() {
            @Override
            public void touch(int id, int pointerId, int action, float x, float y, float pressure) {
                SDLActivity.onNativeTouch(id, pointerId, action, x, y, pressure);
            }
        });

    private TouchAdapter() {
    }

    public static void releaseAll() {
        SLOTS.releaseAll();
    }

    public static boolean onTouch(View view, MotionEvent event) {
        int deviceId = event.getDeviceId();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel sends UP events for every slot the device holds, so SDL keeps no stuck
            // touches.
            SLOTS.cancelDevice(deviceId);
            return true;
        }
        // While paused, unfocused or without a surface, every slot is released and events are
        // still consumed.
        if (SDLActivity.mIsPaused || !SDLActivity.mHasFocus
            || !SDLActivity.mIsSurfaceReady) {
            SLOTS.releaseAll();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:
                return true;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        // A zero extent would make normalize divide by zero.
        if (width <= 0 || height <= 0) {
            SLOTS.cancelDevice(deviceId);
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A fresh DOWN starts a new gesture, so slots left from a lost UP are released first.
            SLOTS.cancelDevice(deviceId);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // MOVE reports every pointer. Pointers without a slot are ignored by move.
            for (int i = 0; i < event.getPointerCount(); i++) {
                SLOTS.move(deviceId, event.getPointerId(i),
                           TouchSlots.normalize(event.getX(i), width),
                           TouchSlots.normalize(event.getY(i), height),
                           Math.min(event.getPressure(i), 1.0f));
            }
            return true;
        }
        int index = event.getActionIndex();
        // Malformed events drop the device's slots instead of indexing out of range.
        if (index < 0 || index >= event.getPointerCount()) {
            SLOTS.cancelDevice(deviceId);
            return true;
        }
        int pointerId = event.getPointerId(index);
        float x = TouchSlots.normalize(event.getX(index), width);
        float y = TouchSlots.normalize(event.getY(index), height);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            SLOTS.down(deviceId, pointerId, x, y,
                       Math.min(event.getPressure(index), 1.0f));
        } else {
            SLOTS.up(deviceId, pointerId, x, y);
            if (action == MotionEvent.ACTION_UP) {
                // ACTION_UP ends the gesture, so any slots this device still holds are released as
                // well.
                SLOTS.cancelDevice(deviceId);
            }
        }
        return true;
    }
}
