/*
 * Tests Entry's version comparison, the limits of its version parser and presentPending's handling
 * of a stored update response. The dialog test starts the game first. It then makes the response
 * throw on its first read, showing that the pending response and the delivered flag survive a
 * failed presentation.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.lorvolin.twau123.Entry;
import org.robolectric.shadows.ShadowDialog;

public class EntryTest extends AppTest {

    @Test
    public void isNewerComparesNumericPartsWithMissingOnesAsZero() {
        // Missing parts count as zero, so 1.2.0 equals 1.2; parts compare as numbers, so 10 beats
        // 9; spaces around the version are trimmed. Empty parts, a trailing dot, non-digits and a
        // null installed version all give false.
        assertFalse(Entry.isNewer("1.2", "1.2.0"));
        assertTrue(Entry.isNewer("1.9", "1.10"));
        assertFalse(Entry.isNewer("1.10", "1.9"));
        assertTrue(Entry.isNewer("1.2", " 1.2.1 "));
        assertFalse(Entry.isNewer("1.0", "1..2"));
        assertFalse(Entry.isNewer("1.0", "2."));
        assertFalse(Entry.isNewer("1.0", "2-beta"));
        assertFalse(Entry.isNewer(null, "2"));
    }

    @Test
    public void parseVersionKeepsWithinItsLimits() {
        // Eighteen nines is the largest part accepted; the nineteen-digit 10^18 is rejected.
        assertEquals(999999999999999999L, Entry.parseVersion("999999999999999999")[0]);
        assertNull(Entry.parseVersion("1000000000000000000"));
        // At most 32 parts are accepted; 33 give null, as do 256 leading spaces and a blank
        // string.
        String parts32 = String.join(".", Collections.nCopies(32, "1"));
        assertEquals(32, Entry.parseVersion(parts32).length);
        assertNull(Entry.parseVersion(parts32 + ".1"));
        assertNull(Entry.parseVersion(" ".repeat(256) + "1"));
        assertNull(Entry.parseVersion("  "));
    }

    @Test
    public void responseIsPresentedOnceAndKeptForARetryWhenPresentingFails() throws Exception {
        startGame();
        // Overrides optString(String), which presentReady calls for the url before building the
        // dialog, so the first presentation throws with no dialog shown.
        JSONObject failsOnce = new JSONObject("{\"version\":\"1.1\",\"url\":\"https://a.example\"}") {
            private boolean failed;

            @Override
            public String optString(String name) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("window not ready");
                }
                return super.optString(name);
            }
        };
        Entry.pendingResponse = failsOnce;
        Entry.presentPending();
        assertSame(failsOnce, Entry.pendingResponse);
        assertFalse(Entry.delivered);
        Entry.presentPending();
        assertTrue(Entry.delivered);
        // Once delivered, a new pending response adds no dialog, so exactly one is shown in all.
        Entry.pendingResponse = new JSONObject();
        Entry.presentPending();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
