/*
 * Tests how DisplayCadence picks a display mode for a frame cap. Pure cases pass choose parallel
 * arrays of mode ids, sizes and rates, the current id and the current size, and expect an array
 * index or -1. One case runs the game under Robolectric with three extra modes, sends fps-limit
 * URLs and reads the window's preferred mode id and the RestorationDisplay log. compatibleRate and
 * parseProfile are checked directly.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

public class DisplayCadenceTest extends AppTest {
    /**
     * Index 4 is the only 30 Hz mode and the only one at 720 by 1600.
     */
    private static final int[] IDS = {1, 2, 3, 4, 5};
    private static final int[] WIDTHS = {1080, 1080, 1080, 1080, 720};
    private static final int[] HEIGHTS = {2400, 2400, 2400, 2400, 1600};
    private static final float[] RATES = {90f, 120f, 60f, 119.88f, 30f};

    /**
     * The current size is 1080 by 2400, so only indexes 0 to 3 are at the current size.
     */
    private static int choose(int cap, int currentId) {
        return DisplayCadence.choose(cap, currentId, 1080, 2400, IDS, WIDTHS, HEIGHTS, RATES);
    }

    @Test
    public void frameLimitUrlsRequestTheModeThatSuitsTheCap() {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // The default display keeps its current mode and gains modes 6, 7 and 8 at 60, 90 and 120
        // Hz, all at its own size.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), current,
                new Display.Mode(6, width, height, 60f), new Display.Mode(7, width, height, 90f),
                new Display.Mode(8, width, height, 120f));
        FablesActivityGoogle game = startGame().get();
        // Caps 30 and 60 both land on the 60 Hz mode 6, 45 on the 90 Hz mode 7, and "display",
        // logged as cap 0, on the fastest, mode 8.
        String[] urls = {"30", "45", "60", "display"};
        int[] modes = {6, 7, 6, 8};
        String[] caps = {"30", "45", "60", "0"};
        for (int i = 0; i < urls.length; i++) {
            assertTrue(DisplayCadence.handleFrameLimitUrl("twau-restoration://fps-limit/" + urls[i]));
            // The mode is read only after idling the main looper, where the handler's work takes
            // effect.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(modes[i], game.getWindow().getAttributes().preferredDisplayModeId);
            List<String> lines = logs("RestorationDisplay");
            assertTrue(lines.get(lines.size() - 1)
                    .startsWith("reason=limit display=0 cap=" + caps[i] + " "));
        }
        // The URL handler rejects 90 even though parseProfile maps it to 60.
        assertFalse(DisplayCadence.handleFrameLimitUrl("twau-restoration://fps-limit/90"));
    }

    /**
     * choose returns an index into the arrays, not a mode id: index 2 here is id 3.
     */
    @Test
    public void chooseTakesTheSlowestCompatibleModeAtTheCurrentSize() {
        assertEquals(2, choose(60, 1));  // 60 Hz, not the 120 Hz multiple
        assertEquals(0, choose(45, 1));  // 90 Hz
        assertEquals(2, choose(30, 1));  // 60 Hz; the 30 Hz mode has another size
        assertEquals(1, choose(0, 1));   // cap 0: the fastest
        // A current width of 0 matches no mode, giving -1.
        assertEquals(-1, DisplayCadence.choose(60, 1, 0, 2400, IDS, WIDTHS, HEIGHTS, RATES));
    }

    @Test
    public void chooseFallsBackToTheFastestAndBreaksTiesByCurrentThenLowerId() {
        // Three equal 90 Hz modes, none compatible with 60, so the fastest is taken and ties
        // decide: with no current id among them the lowest id, 3 at index 2, wins; with current id
        // 9, index 1 wins.
        int[] ids = {5, 9, 3};
        int[] widths = {1080, 1080, 1080};
        int[] heights = {2400, 2400, 2400};
        float[] rates = {90f, 90f, 90f};
        assertEquals(2, DisplayCadence.choose(60, 1, 1080, 2400, ids, widths, heights, rates));
        assertEquals(1, DisplayCadence.choose(60, 9, 1080, 2400, ids, widths, heights, rates));
        // 50 is no profile and counts as 60: 120 Hz suits it, 100 Hz doesn't.
        assertEquals(1, DisplayCadence.choose(50, 0, 1080, 2400, new int[] {1, 2},
                new int[] {1080, 1080}, new int[] {2400, 2400}, new float[] {100f, 120f}));
    }

    @Test
    public void compatibleRateAndProfiles() {
        // 119.88 counts as compatible with 30, so a near multiple is accepted; 90 is no multiple
        // of 60, NaN never matches, and cap 0 matches nothing.
        assertTrue(DisplayCadence.compatibleRate(119.88f, 30));
        assertFalse(DisplayCadence.compatibleRate(90f, 60));
        assertFalse(DisplayCadence.compatibleRate(Float.NaN, 60));
        assertFalse(DisplayCadence.compatibleRate(60f, 0));
        // "display" maps to 0, 45 stays 45, and both 90 and null become the default 60.
        assertEquals(0, DisplayCadence.parseProfile("display"));
        assertEquals(45, DisplayCadence.parseProfile("45"));
        assertEquals(60, DisplayCadence.parseProfile("90"));
        assertEquals(60, DisplayCadence.parseProfile(null));
    }
}
