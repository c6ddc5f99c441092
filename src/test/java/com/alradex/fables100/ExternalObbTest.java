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

@Config(shadows = ExternalObbTest.RealStat.class)
public class ExternalObbTest extends AppTest {
    /** Robolectric's libcore never reports a missing file nor a descriptor's size; this does. */
    @Implements(Os.class)
    public static class RealStat {
        @Implementation
        protected static StructStat stat(String path) throws ErrnoException {
            File file = new File(path);
            if (!file.exists()) throw new ErrnoException("stat", OsConstants.ENOENT);
            return status(file.isFile() ? OsConstants.S_IFREG : OsConstants.S_IFDIR, file.length());
        }

        @Implementation
        protected static StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
            try {
                return status(OsConstants.S_IFREG, new FileInputStream(descriptor).getChannel().size());
            } catch (IOException e) {
                throw new ErrnoException("fstat", OsConstants.EIO);
            }
        }

        private static StructStat status(int mode, long size) {
            return new StructStat(0, 0, mode | 0644, 1, 0, 0, 0, size, 0, 0, 0, 4096, 0);
        }
    }

    private File[] folders;

    /** Pins main and patch of profile 0 at lengths 70 and 71, of profile 1 at 72 and 73. */
    @Before
    public void pinExternalProfiles() throws Exception {
        for (int index = 0; index < 4; index++) {
            CacheCatalog.EXTERNAL_LENGTHS[index] = 70 + index;
            CacheCatalog.EXTERNAL_PREFIX_BYTES[index] = 60;
            CacheCatalog.EXTERNAL_PREFIX_SHA256[index] = CacheIndexGuard.hex(MessageDigest
                    .getInstance("SHA-256").digest(Arrays.copyOf(obb(70 + index), 60)));
        }
        ShadowEnvironment.addExternalDir("first");
        ShadowEnvironment.addExternalDir("second");
        ShadowEnvironment.addExternalDir("third");
        folders = Robolectric.buildActivity(CacheLaunchActivity.class).get().getObbDirs();
    }

    private void put(int folder, String name, int length) throws IOException {
        folders[folder].mkdirs();
        Files.write(new File(folders[folder], name).toPath(), obb(length));
    }

    @Test
    public void firstCompleteFolderIsHandedToTheGame() throws Exception {
        put(0, "main.0.com.alradex.fables100.obb", 72);
        put(1, "main.0.com.alradex.fables100.obb", 72);
        put(1, "patch.0.com.alradex.fables100.obb", 73);
        put(2, "main.0.com.alradex.fables100.obb", 70);
        put(2, "patch.0.com.alradex.fables100.obb", 71);
        Intent started = shadowOf(launch()).getNextStartedActivity();
        assertEquals(CacheSourcePolicy.EXTERNAL,
                started.getIntExtra("com.alradex.fables100.cache.mode", 0));
        String main = new File(folders[1], "main.0.com.alradex.fables100.obb").getAbsolutePath();
        String patch = new File(folders[1], "patch.0.com.alradex.fables100.obb").getAbsolutePath();
        assertTrue(logs("RestorationCache").contains("selected=2 embedded_episode_mask=0"
                + " external_profile=1 main=" + main + " patch=" + patch));
        Robolectric.buildActivity(FablesActivityGoogle.class, started).setup();
        assertTrue(logs("SDL").contains(
                "Running main function with arguments [" + main + ", " + patch + "]"));
    }

    @Test
    public void mismatchedPairInAnyFolderFails() throws Exception {
        put(0, "main.0.com.alradex.fables100.obb", 70);
        put(0, "patch.0.com.alradex.fables100.obb", 71);
        put(2, "main.0.com.alradex.fables100.obb", 70);
        put(2, "patch.0.com.alradex.fables100.obb", 73);
        CacheLaunchActivity launcher = launch();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(screen(launcher.getWindow().getDecorView())
                .contains("Внешние main и patch относятся к разным наборам"));
    }

}
