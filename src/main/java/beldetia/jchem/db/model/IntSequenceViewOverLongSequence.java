package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

/**
 * A 32-bit word view of 64-bit words: word 2k is the low half of long k, word 2k+1 its high
 * half (the inverse of {@link LongSequenceViewOverIntSequence}).
 */
public class IntSequenceViewOverLongSequence implements IntSequence {

    private final LongSequence longs;

    public IntSequenceViewOverLongSequence(LongSequence longs) {
        this.longs = longs;
    }

    @Override
    public int get(int index) {
        long l = longs.get(index >> 1);
        // Even index narrows to the low 32 bits; odd index shifts the high half down, so index 3
        // reads the high half of long 1.
        return (index & 1) == 0 ? (int) l : (int) (l >>> 32);
    }

    @Override
    public int size() {
        return longs.size() * 2;
    }
}
