package org.lorvolin.twau123.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.lorvolin.twau123.Entry;
import org.json.JSONObject;

/**
 * Runs on the main looper. kind selects whether payload is a JSONObject or an Activity.
 */
public final class DeliveryTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DeliveryTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // kind 0: payload is an update response; otherwise payload is the activity to mark ready.
        switch (kind) {
            case 0:
                // After delivery, later responses are ignored. Before it, a newer response
                // replaces the pending one.
                if (!Entry.delivered) {
                    Entry.pendingResponse = (JSONObject) payload;
                    new Handler(Looper.getMainLooper()).postDelayed(new PresentTask(), 700);
                }
                break;
            default:
                // Liveness is rechecked because 700 ms have passed since posting. The toast and
                // log happen at most once.
                if (!Entry.ready && (Entry.activityRef.get() == payload && !((Activity) payload).isFinishing() && !((Activity) payload).isDestroyed())) {
                    Toast.makeText((Activity) payload, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                    Entry.ready = true;
                    Log.i("AV-TWAU123", "ready " + ((Activity) payload).getClass().getName());
                }
                break;
        }
    }
}
