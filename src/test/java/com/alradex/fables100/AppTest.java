package com.alradex.fables100;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.app.TouchAdapter;
import org.lorvolin.twau123.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric keeps static state between tests in one sandbox, so each test starts from the
 * catalog and the app state that the app itself starts with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Object[] CATALOG = {CacheCatalog.NAMES, CacheCatalog.LENGTHS,
        CacheCatalog.PREFIX_BYTES, CacheCatalog.PREFIX_SHA256, CacheCatalog.EXTERNAL_LENGTHS,
        CacheCatalog.EXTERNAL_PREFIX_BYTES, CacheCatalog.EXTERNAL_PREFIX_SHA256};
    private static final Object[] SHIPPED = new Object[CATALOG.length];

    static {
        for (int i = 0; i < CATALOG.length; i++) {
            int length = Array.getLength(CATALOG[i]);
            SHIPPED[i] = Array.newInstance(CATALOG[i].getClass().getComponentType(), length);
            System.arraycopy(CATALOG[i], 0, SHIPPED[i], 0, length);
        }
    }

    @Before
    public void resetApp() {
        for (int i = 0; i < CATALOG.length; i++) {
            System.arraycopy(SHIPPED[i], 0, CATALOG[i], 0, Array.getLength(SHIPPED[i]));
        }
        SaveStorage.cancelGameStart();
        SaveStorage.setGameActive(false);
        DisplayCadence.setFrameLimit(null);
        TouchAdapter.releaseAll();
        Entry.ready = false;
        Entry.delivered = false;
        Entry.pendingResponse = null;
        Entry.activityRef = new WeakReference<>(null);
        // The update check asks the network; only the update test lets it run.
        Entry.scheduled = true;
    }

    /** Pins the small test asset (src/test/assets) in as episode 1. */
    static void pinEpisode1() {
        CacheCatalog.NAMES[0] = "test_episode_01.obb";
        CacheCatalog.LENGTHS[0] = 64;
        CacheCatalog.PREFIX_BYTES[0] = 60;
        CacheCatalog.PREFIX_SHA256[0] =
                "85abb02891b3e469b1deb2c88bc06434d1332a91ad7e8aace8510f8c53c0b44e";
    }

    /** Starts the launcher as the app starts. */
    static CacheLaunchActivity launch() {
        return Robolectric.buildActivity(CacheLaunchActivity.class).setup().get();
    }

    /** Launches with episode 1, then starts the activity the launcher started, with its intent. */
    static ActivityController<FablesActivityGoogle> startGame() {
        pinEpisode1();
        Intent started = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(FablesActivityGoogle.class, started).setup();
    }

    /** A data file of that length whose header declares one index record and 4 index bytes. */
    static byte[] obb(int length) {
        ByteBuffer data = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        data.put("NCTT".getBytes()).putLong(length - 12L).put("3ATT".getBytes());
        data.putInt(0).putInt(4).putInt(1);
        while (data.hasRemaining()) data.put((byte) data.position());
        return data.array();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** The text of every TextView (buttons too) in the window of the view. */
    static String screen(View view) {
        StringBuilder text = new StringBuilder();
        collect(view.getRootView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
