/*
 * Tests the launcher's decisions. With only episode 1 pinned it starts the game in partial
 * embedded mode and finishes itself. With the shipped catalog it shows the missing-file reason and
 * a retry button that runs the checks again. While a started game lives, a second launch is
 * refused until that game is destroyed.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    @Test
    public void launcherStartsTheGameWithTheSelectedSource() {
        pinEpisode1();
        CacheLaunchActivity launcher = launch();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FablesActivityGoogle.class.getName(), started.getComponent().getClassName());
        assertEquals(CacheSourcePolicy.EMBEDDED_PARTIAL,
                started.getIntExtra("com.alradex.fables100.cache.mode", 0));
        // Embedded modes hand the game an empty main name, matching nativeName.
        assertEquals("", started.getStringExtra("com.alradex.fables100.cache.main"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void failureShowsItsReasonAndRetryRepeatsEveryCheck() {
        CacheLaunchActivity launcher = launch();
        // With the shipped catalog the test environment lacks cache_episode_01.obb, so no activity
        // starts.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        View content = launcher.findViewById(android.R.id.content);
        assertTrue(screen(content).contains("Отсутствуют обязательные данные: cache_episode_01.obb"));
        // The retry button is found by position, through the content's first child, its first
        // child and then that one's second child, so a layout change there breaks this lookup.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) content).getChildAt(0);
        Button retry = (Button) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
        assertEquals("Запустить игру", retry.getText().toString());

        // Pinning only before the click shows that retry reads the catalog afresh instead of
        // reusing the first result.
        pinEpisode1();
        retry.performClick();
        assertEquals(FablesActivityGoogle.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameHoldsTheStartUntilItIsDestroyed() {
        ActivityController<FablesActivityGoogle> game = startGame();
        // Both arguments are empty, since the embedded source yields no native names.
        assertTrue(logs("SDL").contains("Running main function with arguments [, ]"));
        assertTrue(logs("RestorationDisplay").stream().anyMatch(m -> m.startsWith("reason=attach")));

        // A second launch while the game exists starts nothing and shows that the game is already
        // starting.
        CacheLaunchActivity again = launch();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(screen(again.getWindow().getDecorView()).contains("Игра уже запускается"));

        // Destroying the game releases the start, so the next launch starts the game again.
        game.pause().stop().destroy();
        assertEquals(FablesActivityGoogle.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }
}
