/*
 * Guards game launches with two flags under the class lock. reserveGameStart claims a start,
 * setGameActive(true) turns the claim into a running game, cancelGameStart drops an unused claim,
 * and setGameActive(false) ends the run. It also proves the external files directory can be
 * written and read back, and logs a bounded inventory of the internal files, shared_prefs and
 * databases directories.
 */
package com.alradex.fables100;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {
  private static final String TAG = "RestorationStorage";
  private static final int MAX_FILES = 128;
  /**
   * Both flags are read and written only inside synchronized methods.
   */
  private static volatile boolean gameActive;
  private static boolean startReserved;

  private SaveStorage() {}

  /**
   * Activating while already active throws; activating while a reservation is held consumes that
   * reservation. Deactivating never throws.
   */
  public static synchronized void setGameActive(boolean active) {
    if (active && gameActive) {
      throw new IllegalStateException("\u0418\u0433\u0440\u0430 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0441"
          + "\u043a\u0430\u0435\u0442\u0441\u044f \u0438\u043b\u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442. "
          + "\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f "
          + "\u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0437\u0430\u043f\u0443\u0441\u043a\u0430.");
    }
    gameActive = active;
    if (active) startReserved = false;
  }

  /**
   * Throws if a game is running or a start is already claimed. The claim is taken only after
   * requireRoot passes, so a missing directory leaves nothing to cancel.
   */
  public static synchronized void reserveGameStart(Context context) throws IOException {
    if (gameActive || startReserved) {
      throw new IOException("\u0418\u0433\u0440\u0430 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443"
          + "\u0441\u043a\u0430\u0435\u0442\u0441\u044f \u0438\u043b\u0438 \u0440\u0430\u0431\u043e"
          + "\u0442\u0430\u0435\u0442. \u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c "
          + "\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0442\u0435\u043a\u0443"
          + "\u0449\u0435\u0433\u043e \u0437\u0430\u043f\u0443\u0441\u043a\u0430.");
    }
    requireRoot(context);
    startReserved = true;
  }

  public static synchronized void cancelGameStart() {
    startReserved = false;
  }

  /**
   * Throws IllegalStateException for a null context, a missing external files directory, or a path
   * that is not a directory.
   */
  public static File requireRoot(Context context) {
    File root = context != null ? context.getExternalFilesDir(null) : null;
    if (root == null || !root.isDirectory()) {
      throw new IllegalStateException("\u0425\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 "
          + "\u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439 \u043d\u0435\u0434\u043e"
          + "\u0441\u0442\u0443\u043f\u043d\u043e. \u0412\u043e\u0441\u0441\u0442\u0430\u043d"
          + "\u043e\u0432\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043f"
          + "\u0430\u043c\u044f\u0442\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432"
          + "\u0430 \u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0438\u0433\u0440\u0443 "
          + "\u0441\u043d\u043e\u0432\u0430.");
    }
    return root;
  }

  /**
   * Writes one byte, syncs it to storage, then reads it back; the read must return exactly that
   * byte followed by end of file. Deletion is attempted in finally, and a probe that cannot be
   * removed fails the check.
   */
  public static void preflight(Context context) throws IOException {
    File root = requireRoot(context);
    File probe = File.createTempFile(".restoration-write-", ".tmp", root);
    try {
      try (FileOutputStream output = new FileOutputStream(probe)) {
        output.write('W');
        output.getFD().sync();
      }
      try (FileInputStream input = new FileInputStream(probe)) {
        if (input.read() != 'W' || input.read() != -1) {
          throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c "
              + "\u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441"
              + "\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439.");
        }
      }
    } finally {
      if (!probe.delete() && probe.exists()) {
        throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c "
            + "\u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u043f\u0440\u043e\u0432"
            + "\u0435\u0440\u043a\u0443 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0430 "
            + "\u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439.");
      }
    }
    Log.i(TAG, "external_root=" + root.getAbsolutePath());
    logInternal(context, "preflight");
  }

  /**
   * Each root is canonicalised so that metadata's link check compares like with like. Each root
   * gets its own counters and its own 128-entry budget; a missing directory logs zero files and
   * counts as complete.
   */
  public static void logInternal(Context context, String phase) throws IOException {
    Context application = context.getApplicationContext();
    if (application == null || application.getApplicationInfo().dataDir == null) {
      throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c "
          + "\u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043a\u0430\u0442\u0430"
          + "\u043b\u043e\u0433\u0438 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u0440"
          + "\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.");
    }
    File dataDirectory = new File(application.getApplicationInfo().dataDir);
    File[] roots = { application.getFilesDir(), new File(dataDirectory, "shared_prefs"),
        new File(dataDirectory, "databases") };
    String[] names = { "files", "shared_prefs", "databases" };
    for (int i = 0; i < roots.length; i++) {
      if (roots[i] == null) throw new IOException("NULL_INTERNAL_ROOT");
      roots[i] = roots[i].getCanonicalFile();
      Log.i(TAG, phase + "/" + names[i] + " root=" + roots[i].getAbsolutePath());
      // counts[0] = entries visited, counts[1] = regular files found
      int[] counts = { 0, 0 };
      boolean complete = metadata(roots[i], roots[i], phase + "/" + names[i], 0, counts);
      Log.i(TAG, phase + "/" + names[i] + " files=" + counts[1]
          + " visited=" + counts[0]
          + " complete=" + complete
          + " truncated=" + !complete);
    }
  }

  /**
   * Depth-first walk that counts an entry before inspecting it. It returns false, which stops the
   * whole walk, once 128 entries are visited or the depth passes 8. It throws when canonical and
   * absolute paths differ (for example, at a symbolic link) or when a directory cannot be listed.
   * With 130 files in one root, the root and 127 files are counted, and the log shows visited=128
   * and truncated=true.
   */
  private static boolean metadata(File base, File file, String phase, int depth, int[] counts)
      throws IOException {
    if (file == null) throw new IOException("NULL_INTERNAL_ROOT");
    if (!file.exists()) return true;
    if (counts[0] >= MAX_FILES || depth > 8) return false;
    counts[0]++;
    if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
      throw new IOException("INTERNAL_INVENTORY_LINK");
    }
    if (file.isFile()) {
      counts[1]++;
      // Logs each name relative to the root, with its size in bytes.
      Log.i(TAG, phase + " name=" + base.toURI().relativize(file.toURI())
          + " bytes=" + file.length());
      return true;
    }
    File[] children = file.listFiles();
    if (children == null) {
      throw new IOException("INTERNAL_INVENTORY_UNREADABLE");
    }
    for (File child : children) {
      if (!metadata(base, child, phase, depth + 1, counts)) return false;
    }
    return true;
  }
}
