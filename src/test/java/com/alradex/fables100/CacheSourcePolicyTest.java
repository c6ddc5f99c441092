/*
 * Tests CacheSourcePolicy.select, which picks a cache source from a bitmask of embedded episodes
 * and the profile indexes of an external main and patch file, with -1 meaning none. It also tests
 * nativeName, which gives the file names the engine receives.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class CacheSourcePolicyTest {

    /**
     * Passes only if select throws IOException with exactly this message.
     */
    private static void assertFails(int mask, int main, int patch, String code) {
        try {
            CacheSourcePolicy.select(mask, main, patch);
            fail("selected with mask " + mask);
        } catch (IOException expected) {
            assertEquals(code, expected.getMessage());
        }
    }

    @Test
    public void fullSetBeatsExternalPairWhichBeatsPartialSet() throws IOException {
        // Mask 31 has bits 0 to 4 set, the full embedded set, which wins over even a matching
        // external pair.
        assertEquals(CacheSourcePolicy.EMBEDDED_FULL, CacheSourcePolicy.select(31, 1, 1));
        // Mask 1 has only episode one, yet the matching pair 0/0 still wins over that partial set.
        assertEquals(CacheSourcePolicy.EXTERNAL, CacheSourcePolicy.select(1, 0, 0));
        assertEquals(CacheSourcePolicy.EXTERNAL, CacheSourcePolicy.select(0, 1, 1));
        // Mask 5 includes bit 0, episode one, so without a pair the partial set is chosen; mask 30
        // below lacks that bit and fails.
        assertEquals(CacheSourcePolicy.EMBEDDED_PARTIAL, CacheSourcePolicy.select(5, -1, -1));
        assertEquals(CacheSourcePolicy.EMBEDDED_PARTIAL, CacheSourcePolicy.select(1, 0, -1));
    }

    @Test
    public void noEpisodeOneAndNoPairOrMismatchedPairFails() {
        assertFails(30, -1, -1, "NO_BASE_AND_NO_COMPLETE_EXTERNAL_PAIR");
        assertFails(30, 0, -1, "NO_BASE_AND_NO_COMPLETE_EXTERNAL_PAIR");
        // Even a full embedded set fails when main and patch name different profiles.
        assertFails(31, 0, 1, "EXTERNAL_PAIR_MISMATCH");
    }

    @Test
    public void onlyExternalYieldsNames() {
        // Only EXTERNAL yields a name; a null name or any embedded mode gives an empty string.
        assertEquals("m", CacheSourcePolicy.nativeName(CacheSourcePolicy.EXTERNAL, "m", "p", true));
        assertEquals("p", CacheSourcePolicy.nativeName(CacheSourcePolicy.EXTERNAL, "m", "p", false));
        assertEquals("", CacheSourcePolicy.nativeName(CacheSourcePolicy.EXTERNAL, "m", null, false));
        assertEquals("", CacheSourcePolicy.nativeName(CacheSourcePolicy.EMBEDDED_FULL, "m", "p", true));
    }
}
