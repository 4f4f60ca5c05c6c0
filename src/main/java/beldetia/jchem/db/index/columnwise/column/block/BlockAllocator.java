package beldetia.jchem.db.index.columnwise.column.block;

/**
 * Creates the storage for one block and reports its footprint for size estimates.
 */
public interface BlockAllocator<T> {

    /**
     * @param blockSize element count of a block
     * @return size of an allocated block in bytes 
     */
    public long getBlockSizeInBytes(int blockSize);

    /**
     * The block size passed in is the one the column computes, elementSize shifted left by the
     * offset bit count.
     */
    public T allocateBlock(int blockSize);
    
}
