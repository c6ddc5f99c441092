/*
 * Tests TouchSlots directly, with a callback that records each sent touch as device/slot, action,
 * x,y and pressure. The cases cover which action a new touch gets, the eleven-slot limit and reuse
 * of freed slots, and lifting held touches at their last positions.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TouchSlotsTest {
    private final List<String> sent = new ArrayList<>();
    /**
     * The second value the callback receives is the slot, not the caller's pointer id.
     */
    private final TouchSlots slots = new TouchSlots(
            (id, pointerId, action, x, y, pressure) ->
                    sent.add(id + "/" + pointerId + " " + action + " " + x + "," + y + " " + pressure));

    @Test
    public void firstTouchOfEachDeviceIsDownAndLaterOnesPointerDown() {
        assertEquals(0, slots.down(1, 7, 0.1f, 0.1f, 1f));
        assertEquals(1, slots.down(2, 7, 0.2f, 0.2f, 1f));
        // Device 1 already holds a touch, so this one is sent as POINTER_DOWN with its own
        // pressure 0.5.
        assertEquals(2, slots.down(1, 8, 0.3f, 0.3f, 0.5f));
        // A repeated down for a held pointer returns its slot again and sends nothing, leaving
        // three entries.
        assertEquals(2, slots.down(1, 8, 0.4f, 0.4f, 1f));
        assertEquals(Arrays.asList(
                "1/0 " + MotionEvent.ACTION_DOWN + " 0.1,0.1 1.0",
                "2/1 " + MotionEvent.ACTION_DOWN + " 0.2,0.2 1.0",
                "1/2 " + MotionEvent.ACTION_POINTER_DOWN + " 0.3,0.3 0.5"), sent);
    }

    @Test
    public void elevenSlotsAtMostAndFreedSlotsAreReused() {
        for (int pointer = 0; pointer < 11; pointer++) {
            assertEquals(pointer, slots.down(pointer % 2, pointer, 0f, 0f, 1f));
        }
        // A twelfth touch gets -1 and nothing is sent.
        assertEquals(-1, slots.down(5, 0, 0f, 0f, 1f));
        assertEquals(11, sent.size());
        // Pointer 3 was on device 1 (3 % 2) in slot 3, so freeing it makes slot 3 the next one
        // given.
        slots.up(1, 3, 0f, 0f);
        assertEquals(3, slots.down(5, 0, 0f, 0f, 1f));
    }

    @Test
    public void cancelAndReleaseLiftHeldTouchesWhereTheyLastWere() {
        slots.down(1, 0, 0.1f, 0.1f, 1f);
        slots.down(1, 1, 0.2f, 0.2f, 1f);
        slots.down(2, 0, 0.3f, 0.3f, 1f);
        slots.down(3, 0, 0.4f, 0.4f, 1f);
        slots.move(1, 1, 0.6f, 0.7f, 1f);
        sent.clear();
        // Device 1 lifts in slot order: slot 0 as POINTER_UP because another touch stays, then
        // slot 1 as the final UP at its moved place 0.6,0.7.
        slots.cancelDevice(1);
        assertEquals(Arrays.asList(
                "1/0 " + MotionEvent.ACTION_POINTER_UP + " 0.1,0.1 0.0",
                "1/1 " + MotionEvent.ACTION_UP + " 0.6,0.7 0.0"), sent);
        sent.clear();
        slots.releaseAll();
        assertEquals(Arrays.asList(
                "2/2 " + MotionEvent.ACTION_UP + " 0.3,0.3 0.0",
                "3/3 " + MotionEvent.ACTION_UP + " 0.4,0.4 0.0"), sent);
        sent.clear();
        // A second release and a move on a released touch both send nothing.
        slots.releaseAll();
        slots.move(2, 0, 0.5f, 0.5f, 1f);
        assertEquals(0, sent.size());
    }
}
