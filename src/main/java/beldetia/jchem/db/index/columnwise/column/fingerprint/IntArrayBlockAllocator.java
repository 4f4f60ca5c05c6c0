/*
 * Allocates plain int arrays as blocks and counts four bytes per int, so a block of 100 ints
 * reports 400 bytes.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAllocator;

public final class IntArrayBlockAllocator implements BlockAllocator<int[]> {

    @Override
    public long getBlockSizeInBytes(int blockSize) {
        return 4 * blockSize;
    }

    @Override
    public int[] allocateBlock(int blockSize) {
        return new int[blockSize];
    }
}
