package com.alradex.fables100;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its host: launches the launcher from the manifest, then
 * the activity it starts, runs the main looper for a few seconds and prints what happened.
 * Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity shown = Robolectric.buildActivity(CacheLaunchActivity.class, launch).setup().get();
        Intent started = shadowOf(shown).getNextStartedActivity();
        if (started != null) {
            Class<? extends Activity> next = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            shown = Robolectric.buildActivity(next, started).setup().get();
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
        System.out.println("== screen of " + shown.getClass().getName());
        System.out.print(AppTest.screen(shown.getWindow().getDecorView()));
        System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== latest dialog:" + (dialog == null ? " none" : ""));
        if (dialog != null) System.out.print(AppTest.screen(dialog.getWindow().getDecorView()));
    }
}
