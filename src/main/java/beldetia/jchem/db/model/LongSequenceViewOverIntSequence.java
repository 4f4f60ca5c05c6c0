package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

/**
 * A 64-bit word view of 32-bit words: long k holds word 2k in its low half and word 2k+1 (0 past
 * the end) in its high half.
 */
public class LongSequenceViewOverIntSequence implements LongSequence {

    private final IntSequence ints;

    public LongSequenceViewOverIntSequence(IntSequence ints) {
        this.ints = ints;
    }

    @Override
    public long get(int index) {
        int lo = 2 * index;
        long high = lo + 1 < ints.size() ? ints.get(lo + 1) : 0;
        // The mask keeps a negative low word from sign-extending into the high half; the high
        // word's sign bits fall off in the shift.
        return (ints.get(lo) & 0xffffffffL) | (high << 32);
    }

    @Override
    public int size() {
        // Rounds up, so 5 ints give 3 longs, the last with a zero high half.
        return (ints.size() + 1) / 2;
    }
}
