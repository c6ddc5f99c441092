/*
 * Tests CacheIndexGuard.validate on a 100-byte file built by AppTest.obb. One test feeds the valid
 * file through a stream whose bulk reads return nothing. The other changes one header field or one
 * argument at a time and checks the exact message of the IOException, which names the check that
 * failed.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class CacheIndexGuardTest {
    /**
     * Little-endian layout: NCTT at 0, the long 88 (100 - 12) at 4, 3ATT at 12, then the ints 0, 4
     * and 1 at 16, 20 and 24; every later byte holds its own position.
     */
    private static final byte[] FILE = AppTest.obb(100);

    /**
     * Hashes the first length bytes with CacheIndexGuard's own hex encoding, so the strings
     * compare in its format.
     */
    private static String sha256(byte[] data, int length) throws Exception {
        return CacheIndexGuard.hex(
                MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(data, length)));
    }

    /**
     * Returns the exception message, or "passed" when validate accepts, so one assert shows which
     * check fired.
     */
    private static String failure(byte[] data, long length, long expected, int prefix, String hash) {
        try {
            CacheIndexGuard.validate(new ByteArrayInputStream(data), length, expected, prefix, hash);
            return "passed";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Works on a clone, so FILE stays unchanged for the other cases.
     */
    private static byte[] patched(int offset, int value) {
        byte[] data = FILE.clone();
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(offset, value);
        return data;
    }

    /**
     * The timeout turns endless retrying of zero-length bulk reads into a failure instead of a
     * hang.
     */
    @Test(timeout = 10000)
    public void goodPrefixPassesEvenFromAStreamWhoseBulkReadsGiveNothing() throws Exception {
        // Bulk reads always return 0 while FilterInputStream's single-byte read still reaches the
        // data; passing shows validate still collects all 60 bytes.
        InputStream stingy = new FilterInputStream(new ByteArrayInputStream(FILE)) {
            @Override public int read(byte[] b, int off, int len) {
                return 0;
            }
        };
        CacheIndexGuard.validate(stingy, 100, 100, 60, sha256(FILE, 60));
    }

    @Test
    public void eachFaultFailsWithItsOwnCode() throws Exception {
        String hash = sha256(FILE, 60);
        assertEquals("LENGTH: 100 expected 101", failure(FILE, 100, 101, 60, hash));
        // Even matching lengths fail this check at 20 bytes.
        assertEquals("LENGTH: 20 expected 20", failure(FILE, 20, 20, 60, hash));
        // A prefix of 27 bytes is one short of the 28-byte header that ends after the int at 24.
        assertEquals("PREFIX_LIMIT", failure(FILE, 100, 100, 27, hash));
        assertEquals("MAGIC: expected NCTT/3ATT", failure(patched(0, 0), 100, 100, 60, hash));
        assertEquals("MAGIC: expected NCTT/3ATT", failure(patched(12, 0), 100, 100, 60, hash));
        // 100 at offset 4 replaces the low half of the declared 88; 1 at offset 8 sets its high
        // half, so neither equals length - 12.
        assertEquals("DECLARED_LENGTH", failure(patched(4, 100), 100, 100, 60, hash));
        assertEquals("DECLARED_LENGTH", failure(patched(8, 1), 100, 100, 60, hash));
        // Offsets 20 and 24 hold the header's 4 and 1; zero or 4097 there is out of bounds.
        assertEquals("INDEX_BOUNDS", failure(patched(20, 0), 100, 100, 60, hash));
        assertEquals("INDEX_BOUNDS", failure(patched(24, 4097), 100, 100, 60, hash));
        // A prefix length the header's index fields don't account for fails as INDEX_LENGTH.
        assertEquals("INDEX_LENGTH", failure(FILE, 100, 100, 61, hash));
        assertEquals("INDEX_LENGTH", failure(patched(20, 80), 100, 100, 136, hash));
        assertEquals("INDEX_SHA256", failure(FILE, 100, 100, 60, sha256(FILE, 59)));
        // A 59-byte stream ends before the 60-byte prefix is read.
        assertEquals("TRUNCATED_INDEX", failure(Arrays.copyOf(FILE, 59), 100, 100, 60, hash));
    }
}
