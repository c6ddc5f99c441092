/*
 * Chooses the game's data source from the embedded episode bitmask and the external OBB profile
 * numbers, then maps that choice to the OBB paths the native side receives.
 */
package com.alradex.fables100;

import java.io.IOException;

public final class CacheSourcePolicy {
    public static final int EMBEDDED_FULL = 1;
    public static final int EXTERNAL = 2;
    public static final int EMBEDDED_PARTIAL = 3;

    private CacheSourcePolicy() {}

    /**
     * A negative episode means that external file is absent; embedded data beats an external pair
     * only when all five bits are set, and partial embedded data runs only with bit 0.
     */
    public static int select(int embeddedMask, int mainEpisode, int patchEpisode)
            throws IOException {
        if (mainEpisode >= 0 && patchEpisode >= 0 && mainEpisode != patchEpisode) {
            throw new IOException("EXTERNAL_PAIR_MISMATCH");
        }
        if (embeddedMask == 31) return EMBEDDED_FULL;   // Episodes 1..5 are all embedded.
        if (mainEpisode >= 0 && patchEpisode >= 0) return EXTERNAL;
        // Neither embedded episode 1 nor a complete external pair is available.
        if ((embeddedMask & 1) == 0) {
            throw new IOException("NO_BASE_AND_NO_COMPLETE_EXTERNAL_PAIR");
        }
        return EMBEDDED_PARTIAL;
    }

    public static String nativeName(int selected, String external, String patch, boolean main) {
        if (selected != EXTERNAL) return "";
        // Null paths become empty strings, so callers always get a non-null name.
        return main ? (external != null ? external : "") : (patch != null ? patch : "");
    }
}
