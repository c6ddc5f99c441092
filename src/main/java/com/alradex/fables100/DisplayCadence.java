/*
 * Keeps one live instance in the static current field, tied to one activity. That instance asks
 * the window for the display mode that best fits the selected frame cap, then passes the cap and
 * the reported refresh rate to the native frame limiter. attach registers it, resume and cap
 * changes post a refresh to the UI thread, listener callbacks refresh directly, and detach removes
 * it only for the same activity.
 */
package com.alradex.fables100;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayCadence implements DisplayManager.DisplayListener {
  private static final String TAG = "RestorationDisplay";
  /**
   * Posted work and listener callbacks compare themselves with this field, so an instance that has
   * been replaced or detached stops acting.
   */
  private static volatile DisplayCadence current;

  private final Activity activity;
  private final DisplayManager manager;
  /**
   * Limits the UnsatisfiedLinkError warning to one per run of failures; a successful native call
   * clears it.
   */
  private boolean warnedNativeUnavailable;
  /**
   * Values from the last logged refresh; the NaN start of lastHz makes the first refresh that
   * finds a valid display always log.
   */
  private int lastDisplay = -1;
  private int lastMode = -1;
  private int lastRequest = -1;
  private int lastCap = -1;
  private float lastHz = Float.NaN;
  private float lastDesiredHz = Float.NaN;
  /**
   * Frame cap in frames per second, shared across attaches: 30, 45, 60, or 0 for no cap.
   */
  private static volatile int selectedCap = 60;

  private DisplayCadence(Activity owner) {
    activity = owner;
    manager = (DisplayManager) owner.getSystemService(Context.DISPLAY_SERVICE);
  }

  /**
   * Unknown profiles become 60; with no instance attached, the value waits for the next attach.
   */
  public static void setFrameLimit(String profile) {
    selectedCap = parseProfile(profile);
    DisplayCadence cadence = current;
    if (cadence != null) {
      cadence.requestRefresh("limit");
    }
  }

  /**
   * Only these four exact strings are accepted; anything else, null included, returns false so the
   * caller can route it elsewhere.
   */
  public static boolean handleFrameLimitUrl(String value) {
    if ("twau-restoration://fps-limit/30".equals(value)) {
      setFrameLimit("30");
      return true;
    }
    if ("twau-restoration://fps-limit/45".equals(value)) {
      setFrameLimit("45");
      return true;
    }
    if ("twau-restoration://fps-limit/60".equals(value)) {
      setFrameLimit("60");
      return true;
    }
    if ("twau-restoration://fps-limit/display".equals(value)) {
      setFrameLimit("display");
      return true;
    }
    return false;
  }

  /**
   * Clears current before building the new instance so that stale callbacks bail out. current is
   * set only once registration succeeds and before the first refresh; a runtime failure
   * unregisters and leaves nothing attached.
   */
  public static void attach(Activity activity) {
    DisplayCadence cadence = current;
    if (cadence != null) {
      cadence.close();
    }
    current = null;
    cadence = new DisplayCadence(activity);
    try {
      if (cadence.manager == null) {
        throw new IllegalStateException("DisplayManager unavailable");
      }
      cadence.manager.registerDisplayListener(cadence, new Handler(Looper.getMainLooper()));
      current = cadence;
      cadence.refresh("attach");
    } catch (RuntimeException error) {
      cadence.close();
      current = null;
      Log.w(TAG, "Display preference unavailable", error);
    }
  }

  public static void resume(Activity activity) {
    DisplayCadence cadence = current;
    if (cadence != null && cadence.activity == activity) {
      cadence.requestRefresh("resume");
    }
  }

  public static void detach(Activity activity) {
    DisplayCadence cadence = current;
    if (cadence != null && cadence.activity == activity) {
      cadence.close();
      current = null;
    }
  }

  /**
   * Runs on the UI thread because setFrameLimit may be called from elsewhere, and rechecks current
   * because the instance may have been replaced before the task runs.
   */
  private void requestRefresh(final String reason) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (current != DisplayCadence.this) return;
        try { refresh(reason); } catch (RuntimeException error) { Log.w(TAG, "Display readback failed", error); }
      }
    });
  }

  private void close() {
    if (manager != null) {
      try { manager.unregisterDisplayListener(this); }
      catch (RuntimeException error) { Log.w(TAG, "Display listener cleanup", error); }
    }
  }

  /**
   * The decor view has no display until the window is attached, hence the fallback to the default
   * display.
   */
  private Display display() {
    Display display = activity.getWindow().getDecorView().getDisplay();
    return display != null ? display : activity.getWindowManager().getDefaultDisplay();
  }

  private void refresh(String reason) {
    Display display = display();
    int cap = selectedCap;
    // Without a usable display the limiter still gets the cap but a NaN rate, and the logged
    // target assumes 60 Hz: cap 45 logs 45, cap 0 logs 60.
    if (display == null || !display.isValid()) {
      try {
        nativeSetFrameLimit(cap, Float.NaN);
        warnedNativeUnavailable = false;
      } catch (UnsatisfiedLinkError error) {
        if (!warnedNativeUnavailable) {
          Log.w(TAG, "Frame limiter unavailable; retrying on display lifecycle", error);
          warnedNativeUnavailable = true;
        }
      }
      Log.w(TAG, "Display unavailable: cap=" + cap + " reported_hz=NaN effective_target="
          + (cap != 0 ? Math.min(cap, 60) : 60));
      return;
    }

    Display.Mode currentMode = display.getMode();
    Display.Mode[] supported = display.getSupportedModes();
    int[] ids = new int[supported.length];
    int[] widths = new int[supported.length];
    int[] heights = new int[supported.length];
    float[] rates = new float[supported.length];
    for (int i = 0; i < supported.length; i++) {
      ids[i] = supported[i].getModeId();
      widths[i] = supported[i].getPhysicalWidth();
      heights[i] = supported[i].getPhysicalHeight();
      rates[i] = supported[i].getRefreshRate();
    }

    int choice = choose(cap, currentMode.getModeId(), currentMode.getPhysicalWidth(),
        currentMode.getPhysicalHeight(), ids, widths, heights, rates);
    // A negative choice, such as when no valid mode exists at the current size, leaves the mode id
    // at 0 and keeps the current rate as the wanted one.
    int requestedMode = choice >= 0 ? ids[choice] : 0;
    float desiredHz = choice >= 0 ? rates[choice] : currentMode.getRefreshRate();
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    // Writes attributes only when the mode differs; if the write is rejected, the code drops to
    // the refresh-rate path below.
    if (requestedMode != 0 && params.preferredDisplayModeId != requestedMode) {
      params.preferredDisplayModeId = requestedMode;
      try { activity.getWindow().setAttributes(params); }
      catch (RuntimeException error) {
        Log.w(TAG, "Mode request failed; trying refresh-rate preference", error);
        requestedMode = 0;
      }
    }
    // Fallback path: clears any mode preference so that only the rate preference remains, and
    // skips the write when both already match.
    if (requestedMode == 0 && validRate(desiredHz)
        && (params.preferredDisplayModeId != 0 || params.preferredRefreshRate != desiredHz)) {
      params.preferredDisplayModeId = 0;
      params.preferredRefreshRate = desiredHz;
      try { activity.getWindow().setAttributes(params); }
      catch (RuntimeException error) { Log.w(TAG, "Refresh-rate preference failed", error); }
    }

    Display.Mode actual = display.getMode();
    float actualHz = display.getRefreshRate();
    if (!validRate(actualHz)) Log.w(TAG, "Invalid display refresh readback: " + actualHz);
    // The target is the reported rate, or 60 if that rate is invalid, lowered to the cap: 120 Hz
    // with cap 45 gives 45, and cap 0 keeps 120.
    float target = validRate(actualHz) ? actualHz : 60f;
    if (cap != 0) target = Math.min(cap, target);
    try {
      nativeSetFrameLimit(cap, actualHz);
      warnedNativeUnavailable = false;
    } catch (UnsatisfiedLinkError error) {
      if (!warnedNativeUnavailable) {
        Log.w(TAG, "Frame limiter unavailable; retrying on display lifecycle", error);
        warnedNativeUnavailable = true;
      }
    }
    int displayId = display.getDisplayId();
    // Logs only when something differs from the last log, so repeated callbacks with the same
    // state stay quiet.
    if (lastDisplay != displayId || lastMode != actual.getModeId()
        || lastRequest != requestedMode || lastCap != cap || lastHz != actualHz
        || lastDesiredHz != desiredHz) {
      Log.i(TAG, "reason=" + reason + " display=" + displayId + " cap=" + cap
          + " requested_mode=" + requestedMode + " requested_hz=" + desiredHz
          + " reported_mode=" + actual.getModeId() + " reported_hz=" + actualHz
          + " effective_target=" + target + " mode_hz=" + actual.getRefreshRate()
          + " pixels=" + actual.getPhysicalWidth() + "x" + actual.getPhysicalHeight());
      lastDisplay = displayId;
      lastMode = actual.getModeId();
      lastRequest = requestedMode;
      lastCap = cap;
      lastHz = actualHz;
      lastDesiredHz = desiredHz;
    }
  }

  static int parseProfile(String value) {
    if ("30".equals(value)) return 30;
    if ("45".equals(value)) return 45;
    if ("display".equals(value)) return 0;
    return 60;
  }

  static boolean validRate(float hz) {
    return hz >= 1f && hz <= 1000f && !Float.isInfinite(hz) && !Float.isNaN(hz);
  }

  /**
   * True when hz is near a whole multiple of target, allowing 0.5% of target per multiple:
   * 119.88/60 = 1.998, which rounds to 2 and is off by 0.002 (within 0.01), so true; 120/45 =
   * 2.667, which rounds to 3 and is off by 0.333, so false.
   */
  static boolean compatibleRate(float hz, int target) {
    if (target <= 0 || !validRate(hz)) return false;
    float ratio = hz / target;
    int divisor = Math.round(ratio);
    return divisor >= 1 && Math.abs(ratio - divisor) <= divisor * 0.005f;
  }

  // Picks the slowest mode at the current resolution that is a multiple of the cap,
  // otherwise the fastest mode at that resolution.
  static int choose(int target, int currentId, int currentWidth, int currentHeight,
      int[] ids, int[] widths, int[] heights, float[] rates) {
    // Counts only modes with a positive id, the current pixel size and a valid rate. With modes of
    // 60, 90 and 120 Hz, cap 60 finds 60 and 120 compatible and picks the slowest, 60; cap 45
    // finds nothing compatible and returns the 120 Hz mode; cap 0 never searches for compatible
    // modes. Returns -1 if no mode qualifies.
    if (ids == null || widths == null || heights == null || rates == null
        || ids.length != widths.length || ids.length != heights.length || ids.length != rates.length)
      throw new IllegalArgumentException("mode arrays");
    // Any target other than 0, 30, 45 or 60 is treated as 60.
    if (target != 0 && target != 30 && target != 45 && target != 60) target = 60;
    int bestCompatible = -1;
    int bestAny = -1;
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] <= 0 || widths[i] != currentWidth || heights[i] != currentHeight
          || currentWidth <= 0 || currentHeight <= 0 || !validRate(rates[i])) continue;
      boolean equalTie = bestAny >= 0 && rates[i] == rates[bestAny]
          && preferId(ids[i], ids[bestAny], currentId);
      if (bestAny < 0 || rates[i] > rates[bestAny] || equalTie) bestAny = i;
      if (target == 0 || !compatibleRate(rates[i], target)) continue;
      equalTie = bestCompatible >= 0 && rates[i] == rates[bestCompatible]
          && preferId(ids[i], ids[bestCompatible], currentId);
      if (bestCompatible < 0 || rates[i] < rates[bestCompatible] || equalTie) bestCompatible = i;
    }
    return bestCompatible >= 0 ? bestCompatible : bestAny;
  }

  /**
   * When rates are equal, the current mode wins the tie; otherwise the lowest id does.
   */
  private static boolean preferId(int candidate, int existing, int currentId) {
    return existing != currentId && (candidate == currentId || candidate < existing);
  }

  /**
   * Refreshes only while this instance is current and only for the display the activity is on now;
   * added and removed events take the same path.
   */
  @Override public void onDisplayChanged(int displayId) {
    if (current != this) return;
    try {
      Display display = display();
      if (display != null && display.getDisplayId() == displayId) refresh("change");
    } catch (RuntimeException error) { Log.w(TAG, "Display readback failed", error); }
  }
  @Override public void onDisplayAdded(int displayId) { onDisplayChanged(displayId); }
  @Override public void onDisplayRemoved(int displayId) { onDisplayChanged(displayId); }

  /**
   * Calls made while the native library is not loaded throw UnsatisfiedLinkError, which refresh
   * catches.
   */
  private static native void nativeSetFrameLimit(int cap, float displayHz);
}
