/*
 * Checks that a stream begins with an expected archive header and index before the rest is used.
 * validate rejects bad lengths up front, then reads the 28-byte header, checks its two tags,
 * declared length and index bounds. It then hashes the header plus the rest of the prefix with
 * SHA-256 and compares that to a lowercase hex digest. Each failure is an IOException with a short
 * code. On success, exactly indexPrefixBytes bytes have been consumed from the stream.
 */
package com.alradex.fables100;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CacheIndexGuard {
    private CacheIndexGuard() {}

    public static void validate(InputStream in, long entryLength, long expectedLength,
                                int indexPrefixBytes, String expectedIndexSha256)
            throws IOException {
        // The entry must hold at least the header and stay below 2^31 bytes. This check runs
        // before anything is read.
        if (entryLength < 28L || entryLength >= 2147483648L || entryLength != expectedLength) {
            throw new IOException("LENGTH: " + entryLength + " expected " + expectedLength);
        }
        if (indexPrefixBytes < 28 || indexPrefixBytes > 262144) {
            throw new IOException("PREFIX_LIMIT");
        }
        // 28-byte header: magic at 0, 64-bit length at 4, second magic at 12, index sizes at 20 and 24
        byte[] head = new byte[28];
        readFully(in, head, 28);
        if (!checkMagic(head, 0, "NCTT") || !checkMagic(head, 12, "3ATT")) {
            throw new IOException("MAGIC: expected NCTT/3ATT");
        }
        // Joins two unsigned little-endian words into one 64-bit value. The declared size omits
        // the first 12 bytes, so a 1000-byte entry must declare 988.
        long declared = readU32(head, 4) | (readU32(head, 8) << 32);
        if (declared != entryLength - 12L) {
            throw new IOException("DECLARED_LENGTH");
        }
        long first = readU32(head, 20);
        long count = readU32(head, 24);
        // Bounding first and count here keeps count*28 + first small before the sum is formed.
        if (first == 0L || first > 262144L || count == 0L || count > 4096L) {
            throw new IOException("INDEX_BOUNDS");
        }
        // For example, count 2 and first 100 give 28 + 56 + 100 = 184 bytes, which must match both
        // the catalog value and fit in the entry.
        long expectedPrefix = 28L + count * 28L + first;
        if (expectedPrefix != indexPrefixBytes || expectedPrefix > entryLength) {
            throw new IOException("INDEX_LENGTH");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA256_UNAVAILABLE", e);
        }
        // The header has already been consumed, so it is fed to the digest first; the hash then
        // covers bytes 0 through indexPrefixBytes - 1.
        digest.update(head);
        long remaining = indexPrefixBytes - 28L;
        byte[] buf = new byte[8192];
        while (remaining != 0L) {
            // chunk is at most 8192, so the int cast cannot overflow.
            int chunk = (int) Math.min(remaining, buf.length);
            readFully(in, buf, chunk);
            digest.update(buf, 0, chunk);
            remaining -= chunk;
        }
        // The comparison is case-sensitive, so the expected digest must be lowercase hex, as hex
        // produces.
        if (!hex(digest.digest()).equals(expectedIndexSha256)) {
            throw new IOException("INDEX_SHA256");
        }
    }

    private static void readFully(InputStream in, byte[] out, int length) throws IOException {
        int off = 0;
        while (off < length) {
            int got = in.read(out, off, length - off);
            if (got < 0) throw new EOFException("TRUNCATED_INDEX");
            // A zero-byte read falls back to a single read(), so the loop always advances or ends
            // with EOFException.
            if (got == 0) {
                int oneByte = in.read();
                if (oneByte < 0) throw new EOFException("TRUNCATED_INDEX");
                out[off++] = (byte) oneByte;
            } else {
                off += got;
            }
        }
    }

    /**
     * Masking each byte with 255 stops sign extension, so the result is an unsigned value from 0
     * to 2^32 - 1.
     */
    private static long readU32(byte[] data, int off) {
        return ((long) data[off] & 255L)
                | (((long) data[off + 1] & 255L) << 8)
                | (((long) data[off + 2] & 255L) << 16)
                | (((long) data[off + 3] & 255L) << 24);
    }

    private static boolean checkMagic(byte[] head, int off, String text) {
        for (int i = 0; i < 4; i++) {
            if (head[off + i] != text.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Writes two lowercase digits per byte, high nibble first; byte -91 (0xA5) gives 165 >>> 4 =
     * 10 for 'a' and 165 & 15 = 5, so the result is "a5".
     */
    static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            out[i << 1] = alphabet[(bytes[i] & 255) >>> 4];
            out[(i << 1) + 1] = alphabet[bytes[i] & 15];
        }
        return new String(out);
    }
}
