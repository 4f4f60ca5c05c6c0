package com.beldetia.util;

/**
 * Bit-level helpers for binary fingerprints. A fingerprint held in bytes keeps each 32-bit int in
 * four consecutive bytes, lowest byte first.
 */
public final class BinaryDataUtil {

    private BinaryDataUtil() {
    }

    /** Number of bits held by the given number of ints. */
    public static int translateIntCountToBitCount(int intCount) {
        return intCount * Integer.SIZE;
    }

    /** Number of ints needed to hold the given number of bits. */
    public static int translateBitCountToIntCount(int bitCount) {
        // Rounds up: 33 bits need 2 ints, 32 bits need 1, and 0 bits need 0.
        return (bitCount + Integer.SIZE - 1) / Integer.SIZE;
    }

    /** ORs {@code other} into {@code target}, byte by byte over the shorter length. */
    public static void or(byte[] target, byte[] other) {
        // Bytes past the shorter length are ignored, so target keeps its own tail.
        int n = Math.min(target.length, other.length);
        for (int i = 0; i < n; i++) {
            target[i] |= other[i];
        }
    }

    /** ANDs {@code other} into {@code target}, byte by byte over the shorter length. */
    public static void and(byte[] target, byte[] other) {
        int n = Math.min(target.length, other.length);
        for (int i = 0; i < n; i++) {
            target[i] &= other[i];
        }
    }

    /** The int at index {@code i} of a fingerprint held in bytes. */
    public static int getFingerprintInInt(byte[] bytes, int i) {
        int b = 4 * i;
        // The masks stop sign extension. For example, bytes 0x01, 0x00, 0x00, 0x80 give
        // 0x80000001. Bytes 4 * i to 4 * i + 3 must exist.
        return (bytes[b] & 0xFF) | (bytes[b + 1] & 0xFF) << 8 | (bytes[b + 2] & 0xFF) << 16 | (bytes[b + 3] & 0xFF) << 24;
    }

    /** A fingerprint held in bytes as ints; a trailing partial int is padded with zero bits. */
    public static int[] getBytesInInts(byte[] bytes) {
        // The length rounds up: 5 bytes give 2 ints, and the second holds only byte 4 in its low
        // bits.
        int[] ints = new int[(bytes.length + 3) / 4];
        for (int j = 0; j < bytes.length; j++) {
            ints[j / 4] |= (bytes[j] & 0xFF) << (8 * (j % 4));
        }
        return ints;
    }

    /** A fingerprint held in ints as bytes, the inverse of {@link #getBytesInInts}. */
    public static byte[] getFingerprintInBytes(int[] ints) {
        // The output is always 4 * ints.length bytes, so zero padding added by getBytesInInts is
        // kept.
        byte[] bytes = new byte[4 * ints.length];
        for (int j = 0; j < bytes.length; j++) {
            bytes[j] = (byte) (ints[j / 4] >>> (8 * (j % 4)));
        }
        return bytes;
    }
}
