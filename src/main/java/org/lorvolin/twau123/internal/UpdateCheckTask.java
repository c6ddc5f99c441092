package org.lorvolin.twau123.internal;

import android.app.Activity;
import android.util.Log;

import androidx.loader.app.services.UpdateNotice;

public final class UpdateCheckTask implements Runnable {
    public final Activity activity;

    public UpdateCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runtime failures are logged and swallowed so they never propagate out of the main looper
        // task.
        try {
            UpdateNotice.check(this.activity);
        } catch (RuntimeException e) {
            Log.w("AV-TWAU123", "Update check unavailable", e);
        }
    }
}
