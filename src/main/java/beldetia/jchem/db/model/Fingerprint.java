package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

/**
 * A binary fingerprint, read as 32-bit words ({@link #asIntSequence()}) or 64-bit words
 * ({@link #asLongSequence()}: long k holds int 2k in its low half and int 2k+1 in its high half).
 * Storage layers subclass it over their own buffers; {@link Fingerprints#fromIntArray} gives one
 * over an int array.
 */
public abstract class Fingerprint {

    protected Fingerprint() {
    }

    public abstract IntSequence asIntSequence();

    public abstract LongSequence asLongSequence();

    /** A copy of the fingerprint's ints. */
    public int[] asArray() {
        // A new array each call, so callers may modify it.
        IntSequence s = asIntSequence();
        int[] a = new int[s.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = s.get(i);
        }
        return a;
    }

    /** True if every bit set in {@code other} is also set here (the screening test of a substructure). */
    public boolean contains(Fingerprint other) {
        IntSequence mine = asIntSequence();
        IntSequence theirs = other.asIntSequence();
        for (int i = 0; i < theirs.size(); i++) {
            // Words missing from this fingerprint count as zero. A set bit beyond its length fails
            // the test, while extra words here are ignored.
            int m = i < mine.size() ? mine.get(i) : 0;
            // For example, 0b1011 contains 0b0011, but not 0b0100.
            if ((theirs.get(i) & ~m) != 0) {
                return false;
            }
        }
        return true;
    }
}
