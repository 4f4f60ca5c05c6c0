package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

/**
 * Conversions of bit strings between packed word arrays.
 */
@Beta
public final class BinaryVectors {

    private BinaryVectors() {
    }

    /** The order of the bits within the words (bytes, ints, longs) of a packed bit string. */
    @Beta
    public enum Endianness {
        /** Bit 0 of the fingerprint is the most significant bit of the first word. */
        BIG_ENDIAN,
        /** Bit 0 of the fingerprint is the least significant bit of the first word. */
        LITTLE_ENDIAN;

        /** The position within a word of {@code width} bits of the fingerprint's bit i. */
        int shift(int i, int width) {
            // For width 8 and i = 10, LITTLE_ENDIAN gives 2 and BIG_ENDIAN gives 8 - 1 - 2 = 5.
            return this == LITTLE_ENDIAN ? i % width : width - 1 - i % width;
        }
    }

    /** Reads {@code length} bits packed into bytes. */
    public static long[] fromBytes(byte[] data, int length, Endianness e) {
        // Rounded up to whole longs: 65 bits need 2 words, 0 bits give an empty array.
        long[] r = new long[(length + 63) / 64];
        // Stops at the end of the data, so bits past it stay 0.
        for (int i = 0; i < length && i / 8 < data.length; i++) {
            // The byte is widened with its sign, but a shift of at most 7 and the & 1 keep only
            // the wanted bit.
            if ((data[i / 8] >>> e.shift(i, 8) & 1) != 0) {
                r[i / 64] |= 1L << (i % 64);
            }
        }
        return r;
    }

    /** Reads {@code length} bits packed into ints. */
    public static long[] fromInts(int[] data, int length, Endianness e) {
        long[] r = new long[(length + 63) / 64];
        for (int i = 0; i < length && i / 32 < data.length; i++) {
            if ((data[i / 32] >>> e.shift(i, 32) & 1) != 0) {
                r[i / 64] |= 1L << (i % 64);
            }
        }
        return r;
    }

    /** Reads {@code length} bits packed into longs. */
    public static long[] fromLongs(long[] data, int length, Endianness e) {
        long[] r = new long[(length + 63) / 64];
        for (int i = 0; i < length && i / 64 < data.length; i++) {
            // With LITTLE_ENDIAN each bit keeps its place, so this is a copy limited to length
            // bits.
            if ((data[i / 64] >>> e.shift(i, 64) & 1) != 0) {
                r[i / 64] |= 1L << (i % 64);
            }
        }
        return r;
    }

    /** Packs {@code length} bits (in the canonical long form) into bytes. */
    public static byte[] toBytes(long[] bits, int length, Endianness e) {
        byte[] r = new byte[(length + 7) / 8];
        for (int i = 0; i < length; i++) {
            // The input is in the canonical form, bit i at bit i % 64 of word i / 64. It must hold
            // at least (length + 63) / 64 words.
            if ((bits[i / 64] >>> (i % 64) & 1) != 0) {
                // 1 << 7 is 128, which becomes -128 as a byte: still the top bit.
                r[i / 8] |= (byte) (1 << e.shift(i, 8));
            }
        }
        return r;
    }
}
