/*
 * Stores fingerprints as runs of longs inside a shared long block and reads them back without
 * copying. writeBlock copies the fingerprint's long sequence into the block starting at offset.
 * readBlock wraps that same region in a view of elementSize longs, so any later write to the
 * region shows through views already handed out.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAccessor;
import beldetia.jchem.db.model.AbstractFingerprint;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.IntSequenceViewOverLongSequence;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

public final class LongArrayAccessor implements BlockAccessor<Fingerprint, long[]> {

    /**
     * Longs per element. Only readBlock uses it; writeBlock copies as many longs as the
     * fingerprint reports.
     */
    private final int elementSize;

    public LongArrayAccessor(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public void writeBlock(Fingerprint columnElement, long[] block, int offset) {
        LongSequence longSequence = columnElement.asLongSequence();
        // There is no bounds check: offset plus the sequence size must fit in the block, or the
        // loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < longSequence.size(); i++) {
            block[offset + i] = longSequence.get(i);
        }
    }

    @Override
    public Fingerprint readBlock(long[] block, int offset) {
        return new LongFingerprintView(block, offset, elementSize);
    }

    /**
     * Maps get(i) to block[start + i], so a view with start 4 returns block[4] for get(0).
     */
    private static class LongFingerprintView extends AbstractFingerprint implements LongSequence {
        private long[] block;
        private int start;
        private int size;

        public LongFingerprintView(long[] block, int start, int size) {
            this.block = block;
            this.start = start;
            this.size = size;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public long get(int index) {
            return block[start + index];
        }

        @Override
        public IntSequence asIntSequence() {
            // The int view is built over this long view and reads the same block region.
            return new IntSequenceViewOverLongSequence(this);
        }

        @Override
        public LongSequence asLongSequence() {
            return this;
        }
    }
}
