package org.lorvolin.twau123;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.loader.app.services.UpdateNotice;

import java.lang.ref.WeakReference;

import org.lorvolin.twau123.internal.DeliveryTask;
import org.lorvolin.twau123.internal.PresentTask;
import org.lorvolin.twau123.internal.UpdateCheckTask;
import org.json.JSONObject;

/**
 * Application hook that tracks the one activity class named in show and onActivityResumed, and
 * drives the update and ready flow through tasks posted to the main looper.
 */
public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Only ever set to true, by DeliveryTask kind 1. Volatile so isReady sees it from any thread.
     */
    public static volatile boolean ready;
    public static boolean delivered;
    public static JSONObject pendingResponse;
    /**
     * Weak so the tracked activity is never kept alive. Pause, stop and destroy reset it.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static boolean scheduled;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Null always fails. The activity must also be the tracked one and not finishing or destroyed.
     */
    public static boolean canPresent(Activity a) {
        return a != null && activityRef.get() == a && !a.isFinishing() && !a.isDestroyed();
    }

    public static void acceptUpdate(final Context c, final JSONObject jsonObject) {
        // Null responses are dropped. Any other thread's call is moved to the main looper.
        if (jsonObject == null) return;

        new Handler(Looper.getMainLooper()).post(new DeliveryTask(jsonObject, 0));
    }

    public static void presentPending() {
        final Activity a = activityRef.get();
        // Presents at most once per process, because delivered is never reset to false.
        if (pendingResponse == null || delivered || !canPresent(a)) return;

        final JSONObject r = pendingResponse;
        // Cleared before presenting and restored on RuntimeException, so a later PresentTask
        // retries the same response.
        pendingResponse = null;
        try {
            UpdateNotice.presentReady(a, r);
            delivered = true;
            Log.i("AV-TWAU123", "update response delivered");
        } catch (RuntimeException e) {
            pendingResponse = r;
            Log.w("AV-TWAU123", "Update presentation deferred", e);
        }
    }

    public static void show(Activity a) {
        // Only the game's main activity is handled.
        if (a != null && a.getClass().getName().equals("com.alradex.fables100.FablesActivityGoogle")) {
            activityRef = new WeakReference<>(a);

            final Handler h = new Handler(Looper.getMainLooper());

            // Every call posts another presentation attempt, and presentPending rechecks
            // everything when it runs.
            h.postDelayed(new PresentTask(), 700);

            // The update check is posted once per process, since scheduled is never reset.
            if (!scheduled) {
                scheduled = true;
                h.postDelayed(new UpdateCheckTask(a), 700);
            }
            h.postDelayed(new DeliveryTask(a, 1), 700);
        }
    }


    /**
     * Missing parts count as 0, so "1.2" against "1.2.0" is not newer. "1.9" against "1.10" is
     * newer because 9 < 10. Unparsable input on either side gives false.
     */
    public static boolean isNewer(String current, String candidate) {
        long[] c = parseVersion(current);
        long[] v = parseVersion(candidate);
        if (c == null || v == null) return false;

        final int n = Math.max(c.length, v.length);
        for (int i = 0; i < n; i++) {
            final long a = i < c.length ? c[i] : 0;
            final long b = i < v.length ? v[i] : 0;
            if (a != b) return b > a;
        }
        return false;
    }

    public static long[] parseVersion(String value) {
        // Limits of 256 chars, 32 parts and 18 digits keep each part within a long. Split with -1
        // keeps empty parts, so "1..2" and "1." are rejected.
        if (value == null || value.length() > 256) return null;
        final String trimmed = value.trim();
        if (trimmed.length() == 0) return null;
        final String[] parts = trimmed.split("\\.", -1);
        if (parts.length > 32) return null;

        final long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            if (part.length() == 0 || part.length() > 18) return null;
            long v = 0;
            for (int j = 0; j < part.length(); j++) {
                final char c = part.charAt(j);
                if (c < '0' || c > '9') return null;
                v = v * 10 + (c - '0');
            }
            out[i] = v;
        }
        return out;
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}

    @Override
    public void onActivityResumed(final Activity a) {
        if (a == null || !a.getClass().getName().equals("com.alradex.fables100.FablesActivityGoogle")) return;
        activityRef = new WeakReference<>(a);
        show(a);
    }

    /**
     * Only the tracked activity clears the reference, so other activities' callbacks leave it
     * alone.
     */
    @Override public void onActivityPaused(Activity a) { clearActivity(a); }
    @Override public void onActivityStopped(Activity a) { clearActivity(a); }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) { clearActivity(a); }
    public static void clearActivity(Activity a) { if (activityRef.get() == a) activityRef = new WeakReference<>(null); }
}
