/*
 * Stores fixed-width byte records in heap ByteBuffer pages, each holding a power-of-two number of
 * records. An index is split by shifting and masking: the high bits choose the page and the low
 * bits the slot within it. Set and get both work on a duplicate buffer narrowed to one record, so
 * the page's own position and limit never move. The size estimate grows only when a page is
 * allocated.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NIOFixedWidthColumn implements IndexColumn<ByteBuffer> {
    private static final long HEADER_SIZE = 96;
    private static final long BYTE_BUFFER_HEADER_SIZE = 64;

    private List<ByteBuffer> pages;
    private final int pageSize;
    private int offsetBitCount;
    private int offsetMask;

    private int elementSize;

    private long currentSizeInBytes = HEADER_SIZE;

    public NIOFixedWidthColumn(int elementSize, int desiredElementsPerPage) {
        this.elementSize = elementSize;
        // Rounds the requested count down to a power of two: 1000 gives 9 bits, so 512 records per
        // page.
        offsetBitCount = (int) (Math.log(desiredElementsPerPage) / Math.log(2));
        assert offsetBitCount > 0;
        assert elementSize > 0;
        offsetMask = (1 << offsetBitCount) - 1;
        // With 16-byte records and 9 bits, a page is 8192 bytes.
        pageSize = elementSize << offsetBitCount;
        pages = new ArrayList<ByteBuffer>();
    }

    private void ensureCapacity(int index) {
        int page = index >> offsetBitCount;
        if (pages.size() <= page) {
            pages.add(ByteBuffer.allocate(pageSize));
            currentSizeInBytes += SizeConstants.REFERENCE_SIZE;
            // Each new page adds one list reference plus the buffer header and its bytes, rounded
            // up.
            currentSizeInBytes += SizeConstants.roundUp(BYTE_BUFFER_HEADER_SIZE + pageSize);
        }
    }

    @Override
    public long getEstimatedSize() {
        return SizeConstants.roundUp(currentSizeInBytes);
    }

    @Override
    public void set(int index, ByteBuffer value) {
        Preconditions.checkNotNull(value);
        ensureCapacity(index);

        // With 9 bits, index 1030 is page 2, slot 6, starting at six times the record width.
        final int offset = index & offsetMask;
        final int page = index >> offsetBitCount;
        ByteBuffer b = pages.get(page).duplicate();
        b.position(elementSize * offset);
        b.limit(b.position() + elementSize);
        b.put(value.array());
    }

    @Override
    public ByteBuffer get(int index) {
        final int offset = index & offsetMask;
        final int page = index >> offsetBitCount;
        ByteBuffer b = pages.get(page).duplicate();
        b.position(elementSize * offset);
        b.limit(b.position() + elementSize);
        // The returned view shares the page's bytes, so writing through it changes the stored
        // record.
        return b;
    }

}
