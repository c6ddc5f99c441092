/*
 * Drives the game activity's touch surface with synthetic multi-pointer MotionEvents and compares
 * the onNativeTouch lines logged under the SDL tag. The first half checks that two fingers land in
 * slots 0 and 1, with coordinates divided by the surface size. The second half checks that cancel,
 * loss of window focus and pause each end a held touch with an up at its last place.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TouchTest extends AppTest {

    /** Touches the view with pointers 0, 1, ... at the given x, y pairs. */
    private static void touch(View view, int action, float... xy) {
        // Each pointer takes an x and a y, so an odd trailing value would be dropped. Pointer i
        // gets id i, which the expected slot numbers follow.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        // Device id 3 is what appears as device=3 in the expected lines.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0,
                1f, 1f, 3, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void touchesReachTheEngineBySlotAndCancelFocusLossOrPauseLiftThem() {
        ActivityController<FablesActivityGoogle> game = startGame();
        // The host's part: the window gains focus and the engine's surface is created.
        game.windowFocusChanged(true);
        ViewGroup content = game.get().findViewById(android.R.id.content);
        SurfaceView surface = (SurfaceView) content.getChildAt(0);
        // The stub's callback marks the surface ready only when it is called, so the test calls
        // every registered callback itself.
        for (SurfaceHolder.Callback callback :
                shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        float w = surface.getWidth();
        float h = surface.getHeight();
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Clearing the log leaves only these touches' lines, not the start-up message.
        ShadowLog.clear();
        touch(surface, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | second, w / 2, h / 4, w / 4, h / 2);
        // A two-pointer move is expected as one action=2 line per slot.
        touch(surface, MotionEvent.ACTION_MOVE, w / 2, h / 2, w / 4, h / 2);
        touch(surface, MotionEvent.ACTION_POINTER_UP | second, w / 2, h / 2, w / 4, h / 2);
        // x = w / w gives 1.0, and every lift reports pressure 0.
        touch(surface, MotionEvent.ACTION_UP, w, h / 2);
        // Actions are MotionEvent codes: 0 down, 5 pointer down, 2 move, 6 pointer up, 1 up.
        assertEquals(Arrays.asList(
                "onNativeTouch device=3 slot=0 action=0 x=0.5 y=0.25 pressure=1.0",
                "onNativeTouch device=3 slot=1 action=5 x=0.25 y=0.5 pressure=1.0",
                "onNativeTouch device=3 slot=0 action=2 x=0.5 y=0.5 pressure=1.0",
                "onNativeTouch device=3 slot=1 action=2 x=0.25 y=0.5 pressure=1.0",
                "onNativeTouch device=3 slot=1 action=6 x=0.25 y=0.5 pressure=0.0",
                "onNativeTouch device=3 slot=0 action=1 x=1.0 y=0.5 pressure=0.0"), logs("SDL"));

        String down = "onNativeTouch device=3 slot=0 action=0 x=0.0 y=0.0 pressure=1.0";
        String up = "onNativeTouch device=3 slot=0 action=1 x=0.0 y=0.0 pressure=0.0";
        ShadowLog.clear();
        touch(surface, MotionEvent.ACTION_DOWN, 0, 0);
        // The cancel is expected as action 1 at the touch's last place, not as action 3.
        touch(surface, MotionEvent.ACTION_CANCEL, 0, 0);
        assertEquals(Arrays.asList(down, up), logs("SDL"));
        touch(surface, MotionEvent.ACTION_DOWN, 0, 0);
        game.windowFocusChanged(false);
        // This move comes after the focus-loss lift, so no line at (1.0, 1.0) is expected.
        touch(surface, MotionEvent.ACTION_MOVE, w, h);
        game.windowFocusChanged(true);
        touch(surface, MotionEvent.ACTION_DOWN, 0, 0);
        // The stub's onPause calls TouchAdapter.releaseAll, which lifts this third touch.
        game.pause();
        assertEquals(Arrays.asList(down, up, down, up, down, up), logs("SDL"));
    }
}
