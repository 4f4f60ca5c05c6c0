/*
 * Stores fingerprints as runs of ints inside a shared int block and reads them back without
 * copying. writeBlock copies the fingerprint's int sequence into the block starting at offset.
 * readBlock wraps that same region in a view of fixed length, so any later write to the region
 * shows through views already handed out.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAccessor;
import beldetia.jchem.db.model.AbstractFingerprint;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.LongSequenceViewOverIntSequence;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

public final class IntArrayBlockAccessor implements BlockAccessor<Fingerprint, int[]> {

    /**
     * Ints per element. Only readBlock uses it; writeBlock copies as many ints as the fingerprint
     * itself reports.
     */
    private final int elementSize;

    public IntArrayBlockAccessor(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public void writeBlock(Fingerprint columnElement, int[] block, int offset) {
        IntSequence intSequence = columnElement.asIntSequence();
        // There is no bounds check here: offset plus the fingerprint's size must fit in the block,
        // or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < intSequence.size(); i++) {
            block[offset + i] = intSequence.get(i);
        }
    }

    @Override
    public Fingerprint readBlock(int[] block, int offset) {
        return new FingerprintView(block, offset, elementSize);
    }

    /**
     * Maps get(i) to block[start + i], so a view with start 8 returns block[8] for get(0).
     */
    private static class FingerprintView extends AbstractFingerprint implements IntSequence {
        private int[] block;
        private int start;
        private int size;

        public FingerprintView(int[] block, int start, int size) {
            this.block = block;
            this.start = start;
            this.size = size;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public int get(int index) {
            return block[start + index];
        }

        @Override
        public IntSequence asIntSequence() {
            return this;
        }

        @Override
        public LongSequence asLongSequence() {
            // The long view is built over this int view, so it reads the same block region.
            return new LongSequenceViewOverIntSequence(this);
        }
    }
}
