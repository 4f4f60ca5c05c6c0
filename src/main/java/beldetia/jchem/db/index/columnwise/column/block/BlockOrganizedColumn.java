/*
 * Stores a growable indexed column in fixed-size blocks, splitting each index into a block number
 * (high bits) and a slot within the block (low bits). Blocks come from the allocator, and element
 * bytes are moved by the accessor. Writes allocate missing blocks up to the target index; reads
 * allocate nothing. The size estimate adds up the header, one reference per block and each block's
 * allocated bytes.
 */
package beldetia.jchem.db.index.columnwise.column.block;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class BlockOrganizedColumn<T, B> implements IndexColumn<T> {

    private static final long HEADER_SIZE = 96;

    private final int elementSize;
    private final BlockAllocator<B> allocator;
    private final int offsetBitCount;
    private final int offsetMask; 
    private final int blockSize;
    private final List<B> blocks;
    private final BlockAccessor<T, B> accessor;
    private long currentSizeInBytes = HEADER_SIZE;

    public BlockOrganizedColumn(int elementSize, int desiredElementsPerBlock, BlockAllocator<B> allocator, BlockAccessor<T, B> accessor) {
        Preconditions.checkArgument(elementSize > 0);
        Preconditions.checkArgument(desiredElementsPerBlock > 0);
        Preconditions.checkNotNull(allocator);
        Preconditions.checkNotNull(accessor);

        this.accessor = accessor;
        this.elementSize = elementSize;
        this.allocator = allocator;
        // Rounds up to a power of two above the request, e.g. 1000 gives floor(9.97)+1 = 10 bits
        // (1024 slots), and an exact power such as 1024 gives 11 bits (2048 slots).
        offsetBitCount = (int) (Math.log(desiredElementsPerBlock) / Math.log(2)) + 1;
        assert offsetBitCount > 0;
        offsetMask = ((1 << offsetBitCount) - 1);
        // Element size times slots per block, e.g. 4 bytes with 10 bits gives 4096.
        blockSize = elementSize << offsetBitCount;
        blocks = new ArrayList<B>();
    }

    /**
     * Appends blocks until the block that holds the index exists.
     */
    private void ensureCapacity(int index) {
        // Appends every block from the current count up to this one, so writing far ahead also
        // allocates all the blocks before it.
        int block = index >> offsetBitCount;
        while (blocks.size() <= block) {
            blocks.add(allocator.allocateBlock(blockSize));
            currentSizeInBytes += SizeConstants.REFERENCE_SIZE;
            currentSizeInBytes += allocator.getBlockSizeInBytes(blockSize);
        }
    }

    @Override
    public long getEstimatedSize() {
        return SizeConstants.roundUp(currentSizeInBytes);
    }

    @Override
    public void set(int index, T value) {
        Preconditions.checkNotNull(value);
        ensureCapacity(index);

        // With 10 bits, index 2500 maps to block 2 and slot 452, at position 452 * elementSize.
        int offset = index & offsetMask;
        int blockIndex = index >> offsetBitCount;

        B block = blocks.get(blockIndex);
        int position = elementSize * offset;
        accessor.writeBlock(value, block, position);
    }

    @Override
    public T get(int index) {
        // Reading an index whose block was never allocated fails in the list lookup.
        int offset = index & offsetMask;
        int blockIndex = index >> offsetBitCount;

        B block = blocks.get(blockIndex);
        int pos = offset * elementSize;
        return accessor.readBlock(block, pos);
    }
    

}
