/*
 * Allocates plain long arrays as blocks and counts eight bytes per long, so a block of 100 longs
 * reports 800 bytes.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAllocator;

public final class LongArrayBlockAllocator implements BlockAllocator<long[]> {

    @Override
    public long getBlockSizeInBytes(int blockSize) {
        return blockSize * 8;
    }

    @Override
    public long[] allocateBlock(int blockSize) {
        return new long[blockSize];
    }
}
