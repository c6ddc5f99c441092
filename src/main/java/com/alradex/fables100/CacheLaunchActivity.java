/*
 * Checks the game data before it hands off to the native game activity. On creation it validates
 * the embedded cache assets and any external OBB pair against the lengths and prefix digests
 * pinned in CacheCatalog, and it picks a source through CacheSourcePolicy. It then relaunches the
 * incoming intent at FablesActivityGoogle, with the chosen mode and OBB paths as extras.
 * SaveStorage takes a start reservation just before the launch and releases it only if the launch
 * throws. Any failure is logged and replaced by an error screen whose button reruns the whole
 * check.
 */
package com.alradex.fables100;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CacheLaunchActivity extends Activity {

    private static final String TAG = "RestorationCache";
    /**
     * Intent extra keys shared with selectedObbName, which reads the mode and paths back under
     * these exact names.
     */
    private static final String MODE_KEY = "com.alradex.fables100.cache.mode";
    private static final String MAIN_KEY = "com.alradex.fables100.cache.main";
    private static final String PATCH_KEY = "com.alradex.fables100.cache.patch";

    /**
     * Both IOException and RuntimeException are caught, so any failure in preflight, validation or
     * launch lands on the error screen instead of ending the activity.
     */
    private void launchChecked() {
        boolean reserved = false;
        try {
            Intent intent = checkedGameIntent();
            SaveStorage.reserveGameStart(this);
            reserved = true;
            startActivity(intent);
            // The game has started; a failure past this point keeps the reservation.
            reserved = false;
            finish();
        } catch (IOException | RuntimeException exception) {
            // Only true when startActivity itself threw after a successful reservation; checks
            // that fail earlier never reserved anything.
            if (reserved) SaveStorage.cancelGameStart();
            Log.e(TAG, "Refusing native startup", exception);
            showFailure(friendlyFailure(exception));
        }
    }

    private void showFailure(String details) {
        if (getActionBar() != null) getActionBar().hide();
        TextView text = new TextView(this);
        text.setText("The Wolf Among Us\n\n" + details);
        text.setTextSize(18);
        // Converts 24 dp to pixels with rounding: at density 2.75 this is 66 + 0.5 = 66.5,
        // truncated to 66.
        int padding = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.addView(text);
        Button retry = new Button(this);
        retry.setText("Запустить игру");
        // Retry reruns preflight and every file check, so files installed while this screen is
        // shown are picked up.
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchChecked();
            }
        });
        root.addView(retry);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        // From API 30 the padding is set from the system bar and cutout insets; older versions
        // fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) {
            scroll.setOnApplyWindowInsetsListener((view, inset) -> {
                Insets safe = inset.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                Log.i(TAG, "DiagnosticInsets left=" + safe.left + " top=" + safe.top
                        + " right=" + safe.right + " bottom=" + safe.bottom);
                return inset;
            });
        } else scroll.setFitsSystemWindows(true);
        setContentView(scroll);
        // Requests a fresh insets pass so the listener runs for the content view just set.
        scroll.requestApplyInsets();
    }

    /**
     * A message with at least one Cyrillic letter anywhere, newlines included because of (?s), is
     * shown as is; null or Latin-only messages get a generic text.
     */
    private static String friendlyFailure(Throwable failure) {
        String message = failure.getMessage();
        return message != null && message.matches("(?s).*[А-Яа-яЁё].*")
                ? message
                : "Не удалось проверить или перенести данные. Проверьте выбранную папку и доступ "
                        + "к памяти устройства. Исходные и текущие сохранения сохранены.";
    }

    private Intent checkedGameIntent() throws IOException {
        // Preflight runs before any file is opened, so storage problems are reported first.
        SaveStorage.preflight(this);
        int embedded = checkAssets(getAssets());
        File[] directories = getObbDirs();
        if (directories == null) throw new IOException("Не удалось получить каталог внешнего кеша.");
        int external = -1;
        String main = "";
        String patch = "";
        // A mismatched pair in any directory aborts startup, even when an earlier directory
        // already supplied a valid pair.
        for (File directory : directories) {
            if (directory == null) continue;
            File mainFile = new File(directory, CacheCatalog.EXTERNAL_NAMES[0]);
            File patchFile = new File(directory, CacheCatalog.EXTERNAL_NAMES[1]);
            int mainEpisode = checkExternal(mainFile, true);
            int patchEpisode = checkExternal(patchFile, false);
            if (mainEpisode >= 0 && patchEpisode >= 0 && mainEpisode != patchEpisode) {
                throw new IOException("Внешние main и patch относятся к разным наборам. Установите "
                        + "совместимую пару OBB из одного выпуска в " + directory + ".");
            }
            // The first complete pair wins; a directory holding only one of the two files is
            // skipped.
            if (external < 0 && mainEpisode >= 0 && patchEpisode >= 0) {
                external = mainEpisode;
                main = mainFile.getAbsolutePath();
                patch = patchFile.getAbsolutePath();
            }
        }
        int selected = 0;
        try {
            // The single profile found is passed as both main and patch, so the only failure left
            // is missing base data with no complete pair.
            selected = CacheSourcePolicy.select(embedded, external, external);
        } catch (IOException failure) {
            throw new IOException("Отсутствуют обязательные данные: "
                    + "cache_episode_01.obb или полная совместимая пара main/patch OBB. "
                    + "Переустановите базовый APK либо заранее установите оба внешних OBB "
                    + "в каталог Android/obb/" + getPackageName() + ".", failure);
        }
        // Paths are kept only when the external source is chosen; otherwise both extras become
        // empty strings.
        main = CacheSourcePolicy.nativeName(selected, main, patch, true);
        patch = CacheSourcePolicy.nativeName(selected, main, patch, false);
        Log.i(TAG, "selected=" + selected + " embedded_episode_mask=" + embedded
                + " external_profile=" + external
                + " main=" + main + " patch=" + patch);
        // Copying the incoming intent carries its action, data and extras over to the game
        // activity.
        Intent intent = new Intent(getIntent());
        intent.setClassName(getPackageName(), "com.alradex.fables100.FablesActivityGoogle");
        intent.putExtra(MODE_KEY, selected);
        intent.putExtra(MAIN_KEY, main);
        intent.putExtra(PATCH_KEY, patch);
        // Keeps only the incoming URI permission grants.
        intent.setFlags(getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    /**
     * With no intent or no extras, the mode defaults to 0, which is not EXTERNAL, so the result is
     * an empty string.
     */
    public static String selectedObbName(Activity activity, boolean main) {
        if (activity == null || activity.getIntent() == null) return "";
        Intent intent = activity.getIntent();
        return CacheSourcePolicy.nativeName(
                intent.getIntExtra(MODE_KEY, 0), intent.getStringExtra(MAIN_KEY),
                intent.getStringExtra(PATCH_KEY), main);
    }

    /**
     * Returns a bitmask of embedded episodes whose assets pass validation; an absent asset is
     * skipped, but one that is present and fails aborts startup.
     */
    private static int checkAssets(AssetManager assets) throws IOException {
        String[] list;
        try {
            list = assets.list("");
            if (list == null) throw new IOException("NULL_ASSET_LIST");
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG, "Cannot list root assets", exception);
            throw new IOException("Не удалось прочитать данные приложения. Переустановите полный набор APK.",
                    exception);
        }
        // The root listing is read once, so each catalog name is checked against it without
        // opening missing assets.
        Set<String> rootAssets = new HashSet<>(Arrays.asList(list));
        int mask = 0;
        for (int index = 0; index < CacheCatalog.NAMES.length; index++) {
            String name = CacheCatalog.NAMES[index];
            if (!rootAssets.contains(name)) continue;
            try (AssetFileDescriptor descriptor = assets.openFd(name)) {
                logSource(name, descriptor);
                try (InputStream input = descriptor.createInputStream()) {
                    CacheIndexGuard.validate(input, descriptor.getLength(), CacheCatalog.LENGTHS[index],
                            CacheCatalog.PREFIX_BYTES[index], CacheCatalog.PREFIX_SHA256[index]);
                }
                // Entries with episode 0 are validated but add no bit; episode 3 sets 1 << 2 = 4,
                // and episodes 1 to 5 together give 31.
                if (CacheCatalog.EPISODES[index] != 0) {
                    mask |= 1 << (CacheCatalog.EPISODES[index] - 1);
                }
            } catch (IOException | RuntimeException exception) {
                Log.e(TAG, "Refusing native startup: " + name, exception);
                throw new IOException("Данные повреждены, недоступны или относятся к другой версии: "
                        + name + ". Переустановите соответствующий APK из того же полного набора."
                        + (index == 0 ? "" : " Можно удалить этот дополнительный пакет и открыть "
                        + "игру с базовым эпизодом."), exception);
            }
        }
        return mask;
    }

    /**
     * Returns the profile of the pinned entry that matches the file, or -1 when the file or a
     * parent directory does not exist.
     */
    private static int checkExternal(File file, boolean main) throws IOException {
        try {
            // Stat by path separates absent files from unreadable ones before anything is opened.
            Os.stat(file.getAbsolutePath());
        } catch (ErrnoException statError) {
            if (statError.errno == OsConstants.ENOENT
                    || statError.errno == OsConstants.ENOTDIR) return -1;
            // Only a missing file counts as absent; any other stat failure is reported.
            throw new IOException("Не удалось прочитать внешний кеш: " + file
                    + ". Проверьте доступ или переустановите OBB.", statError);
        }
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // fstat on the opened descriptor makes the type and size checks apply to the file
            // actually read.
            StructStat status = Os.fstat(descriptor.getFileDescriptor());
            if (!OsConstants.S_ISREG(status.st_mode)) throw new IOException("NOT_REGULAR_FILE");
            int candidate = -1;
            // EXTERNAL_LENGTHS interleaves main and patch entries, so main files scan even indices
            // and patch files odd ones, and the first size match wins.
            for (int index = main ? 0 : 1; index < CacheCatalog.EXTERNAL_LENGTHS.length; index += 2) {
                if (status.st_size == CacheCatalog.EXTERNAL_LENGTHS[index]) {
                    candidate = index;
                    break;
                }
            }
            if (candidate < 0) throw new IOException("UNPINNED_EXTERNAL_LENGTH: " + status.st_size);
            logSource(file.getName(), descriptor, 0, status.st_size);
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(descriptor.getFileDescriptor()))) {
                CacheIndexGuard.validate(input, status.st_size, CacheCatalog.EXTERNAL_LENGTHS[candidate],
                        CacheCatalog.EXTERNAL_PREFIX_BYTES[candidate],
                        CacheCatalog.EXTERNAL_PREFIX_SHA256[candidate]);
            }
            // Halving maps a pair position to its profile: main at index 2 and patch at index 3
            // both give 1, which is how the caller detects matching pairs.
            return candidate / 2;
        } catch (IOException | ErrnoException | RuntimeException exception) {
            throw new IOException("Внешний кеш повреждён, недоступен или относится к неподдерживаемому "
                    + "набору: " + file + ". Установите совместимую пару main/patch OBB из одного выпуска.",
                    exception);
        }
    }

    private static void logSource(String name, AssetFileDescriptor descriptor) {
        // An asset descriptor can point into the APK, so the start offset and length locate the
        // asset inside that file.
        logSource(name, descriptor.getParcelFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
    }

    private static void logSource(String name, ParcelFileDescriptor descriptor,
                                  long start, long length) {
        String path = "unavailable";
        try (ParcelFileDescriptor duplicate =
                     ParcelFileDescriptor.dup(descriptor.getFileDescriptor())) {
            // readlink on /proc/self/fd resolves the real file behind the descriptor for the log.
            path = Os.readlink("/proc/self/fd/" + duplicate.getFd());
        } catch (Exception ignored) {
            // Diagnostic only; failure must not affect startup.
        }
        Log.i(TAG, name + " source=" + path + " start=" + start + " length=" + length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchChecked();
    }
}
