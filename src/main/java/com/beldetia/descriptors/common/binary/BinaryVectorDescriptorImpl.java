package com.beldetia.descriptors.common.binary;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.BinaryVectors;
import com.google.common.annotations.Beta;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A bit string descriptor, kept packed into longs (bit i is bit i % 64 of word i / 64).
 */
@Beta
public class BinaryVectorDescriptorImpl implements BinaryVectorDescriptor {

    private static final long serialVersionUID = 1L;

    private final long[] bits;
    private final int length;
    private final Object guard;

    /** From bytes packed in the given bit order. */
    public BinaryVectorDescriptorImpl(byte[] data, Object guard, int length, BinaryVectors.Endianness e) {
        this(BinaryVectors.fromBytes(data, length, e), length, guard);
    }

    /** From ints packed in the given bit order. */
    public BinaryVectorDescriptorImpl(int[] data, Object guard, int length, BinaryVectors.Endianness e) {
        this(BinaryVectors.fromInts(data, length, e), length, guard);
    }

    /** From longs packed in the given bit order. */
    public BinaryVectorDescriptorImpl(long[] data, Object guard, int length, BinaryVectors.Endianness e) {
        this(BinaryVectors.fromLongs(data, length, e), length, guard);
    }

    /** From the set bits of a bit set (bits at {@code length} and above are dropped). */
    public BinaryVectorDescriptorImpl(BitSet data, Object guard, int length, BinaryVectors.Endianness e) {
        // get(0, length) clears bits at length and above. toLongArray drops trailing zero words,
        // so copyOf pads them back; e.g. length 100 with only bit 3 set gives one word, padded to
        // two. The words are in BitSet's layout, which is why LITTLE_ENDIAN is passed here.
        this(BinaryVectors.fromLongs(Arrays.copyOf(data.get(0, length).toLongArray(), (length + 63) / 64), length,
            BinaryVectors.Endianness.LITTLE_ENDIAN), length, guard);
    }

    private BinaryVectorDescriptorImpl(long[] canonical, int length, Object guard) {
        this.bits = canonical;
        this.length = length;
        this.guard = guard;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean get(int i) {
        // Checked against length, not the word array, because the last word may hold spare bits
        // beyond length.
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException("Bit " + i + " of " + length);
        }
        // Example: bit 70 is bit 6 of word 1.
        return (bits[i / 64] >>> (i % 64) & 1) != 0;
    }

    @Override
    public int getBitCount() {
        int n = 0;
        for (long w : bits) {
            n += Long.bitCount(w);
        }
        return n;
    }

    @Override
    public long[] toLongArray() {
        // A copy, so callers cannot change this descriptor's bits.
        return bits.clone();
    }

    @Override
    public Object getGuardObject() {
        return guard;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BinaryVectorDescriptorImpl)) {
            return false;
        }
        BinaryVectorDescriptorImpl d = (BinaryVectorDescriptorImpl) o;
        // The guard takes part, so equal bits made by different generators are not equal.
        return length == d.length && Arrays.equals(bits, d.bits) && guard.equals(d.guard);
    }

    @Override
    public int hashCode() {
        // The guard is left out. Equal descriptors still get equal hashes.
        return Arrays.hashCode(bits) * 31 + length;
    }

    /** The bits as '0'/'1' characters, bit 0 first. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(get(i) ? '1' : '0');
        }
        return sb.toString();
    }
}
