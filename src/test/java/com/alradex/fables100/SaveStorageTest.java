/*
 * Tests SaveStorage's single game-start reservation and its check that the save folder exists.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SaveStorageTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reservationBlocksASecondUntilTakenOrCancelled() throws IOException {
        // Only one reservation is held at a time: a second fails with IOException until
        // cancelGameStart, or, once the game is marked active, until it is marked inactive;
        // marking it active twice throws IllegalStateException.
        SaveStorage.reserveGameStart(context);
        assertThrows(IOException.class, () -> SaveStorage.reserveGameStart(context));
        SaveStorage.cancelGameStart();
        SaveStorage.reserveGameStart(context);
        SaveStorage.setGameActive(true);
        assertThrows(IOException.class, () -> SaveStorage.reserveGameStart(context));
        assertThrows(IllegalStateException.class, () -> SaveStorage.setGameActive(true));
        SaveStorage.setGameActive(false);
        SaveStorage.reserveGameStart(context);
    }

    @Test
    public void missingSaveFolderFailsAndReservesNothing() throws IOException {
        // Points the external files folder at a path under the files folder that is never created.
        Context missing = new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return new File(context.getFilesDir(), "missing");
            }
        };
        // Both calls throw for that folder, and the successful reservation on the real context
        // afterwards shows the failed call left nothing reserved.
        assertThrows(IllegalStateException.class, () -> SaveStorage.preflight(missing));
        assertThrows(IllegalStateException.class, () -> SaveStorage.reserveGameStart(missing));
        SaveStorage.reserveGameStart(context);
    }
}
