package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

import java.util.Arrays;

/**
 * Factory of {@link Fingerprint}s.
 */
public final class Fingerprints {

    private Fingerprints() {
    }

    /** A fingerprint over a copy of the ints. */
    public static Fingerprint fromIntArray(int[] bits) {
        // The copy means later changes to the caller's array do not affect the fingerprint.
        return new IntArrayFingerprint(bits.clone());
    }

    private static final class IntArrayFingerprint extends Fingerprint {

        private final int[] bits;

        IntArrayFingerprint(int[] bits) {
            this.bits = bits;
        }

        @Override
        public IntSequence asIntSequence() {
            return new IntSequence() {
                @Override
                public int get(int index) {
                    return bits[index];
                }

                @Override
                public int size() {
                    return bits.length;
                }
            };
        }

        @Override
        public LongSequence asLongSequence() {
            return new LongSequence() {
                @Override
                public long get(int index) {
                    // Long k is built from ints 2k and 2k+1.
                    int lo = 2 * index;
                    // With an odd int count, the last long's high half is zero.
                    long high = lo + 1 < bits.length ? bits[lo + 1] : 0;
                    // The low int is masked so its sign does not spill into the high half. The
                    // high int's sign bits are shifted out. For example, {-1, 1} gives
                    // 0x00000001ffffffff.
                    return (bits[lo] & 0xffffffffL) | (high << 32);
                }

                @Override
                public int size() {
                    // This rounds up, so 5 ints give 3 longs.
                    return (bits.length + 1) / 2;
                }
            };
        }

        @Override
        public int[] asArray() {
            // A copy, so the internal array cannot be changed through it.
            return bits.clone();
        }

        @Override
        public boolean equals(Object o) {
            // Compares against any Fingerprint's ints, consistent with AbstractFingerprint.equals.
            return o instanceof Fingerprint && Arrays.equals(bits, ((Fingerprint) o).asArray());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bits);
        }
    }
}
