/*
 * Stand-in for SDL's Java layer and the native engine behind it, which can't be had here. It keeps
 * SDL's pause, focus and surface flags, shows one view whose touches go to TouchAdapter, and logs
 * the arguments and touches that the engine would receive.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static boolean mIsPaused;
    public static boolean mHasFocus;
    public static boolean mIsSurfaceReady;

    /** The arguments the engine's main function starts with. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "Running main function with arguments " + Arrays.toString(getArguments()));
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { mIsSurfaceReady = true; }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                                 int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { mIsSurfaceReady = false; }
        });
        surface.setOnTouchListener(TouchAdapter::onTouch);
        setContentView(surface);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        TouchAdapter.releaseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }

    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x,
                                     float y, float p) {
        Log.v(TAG, "onNativeTouch device=" + touchDevId + " slot=" + pointerFingerId
                + " action=" + action + " x=" + x + " y=" + y + " pressure=" + p);
    }
}
