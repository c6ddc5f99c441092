/*
 * Tests that the launcher searches several OBB folders for an external main and patch file,
 * matches them to pinned catalog profiles and hands the chosen pair to the game. A Robolectric
 * shadow of Os.stat and Os.fstat reports real file existence and sizes. Setup pins two profiles,
 * each a main and a patch with known lengths and prefix hashes, and creates three external storage
 * folders. Each test writes files of chosen lengths into those folders and launches.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Installs RealStat for every test in this class.
 */
@Config(shadows = ExternalObbTest.RealStat.class)
public class ExternalObbTest extends AppTest {
    /** Robolectric's libcore never reports a missing file nor a descriptor's size; this does. */
    @Implements(Os.class)
    public static class RealStat {
        @Implementation
        protected static StructStat stat(String path) throws ErrnoException {
            // A missing path throws ENOENT; an existing one reports a regular file or a directory
            // with the length File gives.
            File file = new File(path);
            if (!file.exists()) throw new ErrnoException("stat", OsConstants.ENOENT);
            return status(file.isFile() ? OsConstants.S_IFREG : OsConstants.S_IFDIR, file.length());
        }

        @Implementation
        protected static StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
            try {
                // Opens a stream on the descriptor only to read its channel's size; the mode is
                // always reported as regular.
                return status(OsConstants.S_IFREG, new FileInputStream(descriptor).getChannel().size());
            } catch (IOException e) {
                throw new ErrnoException("fstat", OsConstants.EIO);
            }
        }

        private static StructStat status(int mode, long size) {
            // Only the mode, with permissions 0644 added, and the size carry meaning; 1 is the
            // link count, 4096 the block size and the rest zero.
            return new StructStat(0, 0, mode | 0644, 1, 0, 0, 0, size, 0, 0, 0, 4096, 0);
        }
    }

    /**
     * The file names the launcher looks for in each OBB folder.
     */
    private static final String MAIN = "main.0.com.alradex.fables100.obb";
    private static final String PATCH = "patch.0.com.alradex.fables100.obb";
    private File[] folders;

    /** Pins main and patch of profile 0 at lengths 70 and 71, of profile 1 at 72 and 73. */
    @Before
    public void pinExternalProfiles() throws Exception {
        // Indexes 0 and 1 are main and patch of profile 0, 2 and 3 of profile 1, with lengths 70
        // to 73; each hash covers the first 60 bytes of obb of that length.
        for (int index = 0; index < 4; index++) {
            CacheCatalog.EXTERNAL_LENGTHS[index] = 70 + index;
            CacheCatalog.EXTERNAL_PREFIX_BYTES[index] = 60;
            CacheCatalog.EXTERNAL_PREFIX_SHA256[index] = CacheIndexGuard.hex(MessageDigest
                    .getInstance("SHA-256").digest(Arrays.copyOf(obb(70 + index), 60)));
        }
        // Three external storage roots give three OBB folders, indexes 0 to 2.
        ShadowEnvironment.addExternalDir("first");
        ShadowEnvironment.addExternalDir("second");
        ShadowEnvironment.addExternalDir("third");
        // The activity is built but not created, only to ask for its OBB folders.
        folders = Robolectric.buildActivity(CacheLaunchActivity.class).get().getObbDirs();
    }

    /** Puts a main and a patch file of those lengths in the folder; length 0 puts none. */
    private void put(int folder, int mainLength, int patchLength) throws IOException {
        // Creates the folder so the files can be written even if it doesn't exist yet.
        folders[folder].mkdirs();
        if (mainLength > 0) Files.write(new File(folders[folder], MAIN).toPath(), obb(mainLength));
        if (patchLength > 0) Files.write(new File(folders[folder], PATCH).toPath(), obb(patchLength));
    }

    @Test
    public void firstCompleteFolderIsHandedToTheGame() throws Exception {
        // Folder 0 has only a main, folder 1 the full profile-1 pair, folder 2 the profile-0 pair;
        // the first complete folder, 1, wins over the later one.
        put(0, 72, 0);
        put(1, 72, 73);
        put(2, 70, 71);
        Intent started = shadowOf(launch()).getNextStartedActivity();
        assertEquals(CacheSourcePolicy.EXTERNAL,
                started.getIntExtra("com.alradex.fables100.cache.mode", 0));
        String main = new File(folders[1], MAIN).getAbsolutePath();
        String patch = new File(folders[1], PATCH).getAbsolutePath();
        // One log line records the selection, the empty embedded mask, profile 1 and both absolute
        // paths.
        assertTrue(logs("RestorationCache").contains("selected=2 embedded_episode_mask=0"
                + " external_profile=1 main=" + main + " patch=" + patch));
        Robolectric.buildActivity(FablesActivityGoogle.class, started).setup();
        // The engine receives the main path first and the patch path second.
        assertTrue(logs("SDL").contains(
                "Running main function with arguments [" + main + ", " + patch + "]"));
    }

    @Test
    public void mismatchedPairInAnyFolderFails() throws Exception {
        // Folder 0 holds a valid profile-0 pair, yet folder 2 pairs a profile-0 main with a
        // profile-1 patch, and that mismatch alone stops the launch.
        put(0, 70, 71);
        put(2, 70, 73);
        CacheLaunchActivity launcher = launch();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // No game starts; the launcher shows that the external main and patch belong to different
        // sets.
        assertTrue(screen(launcher.getWindow().getDecorView())
                .contains("Внешние main и patch относятся к разным наборам"));
    }
}
