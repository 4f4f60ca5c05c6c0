/*
 * Stores byte arrays of any length, appended strictly in index order, in pages that each hold a
 * fixed number of elements. Each page concatenates its elements' bytes in one growable byte vector
 * and records each element's start offset as a short. A second short array holds the high bits
 * once the data passes 32767 bytes. A null sets a bit and stores no bytes, so it stays distinct
 * from an empty array. Starting a new page trims the previous one and adds its size to a running
 * total, so the estimate only has to measure the open page.
 */
package beldetia.jchem.db.index.columnwise.column;

import beldetia.common.util.ByteVector;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.beldetia.util.sizeinfo.SizeInfo;
import com.beldetia.util.sizeinfo.SizeInfoFactory;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

public class PagedByteArrayColumn implements IndexColumn<byte[]> {

    private final int elementCountPerPage;
    private int addedElementCount = 0;

    private List<BytePage> pageList = new ArrayList<BytePage>();
    private int closedPagesByteSize = 0;

    private static final SizeInfo SIZE_INFO = SizeInfoFactory.newCalculatedInstance();
    /**
     * Shallow sizes are measured once from throwaway instances, with a 1000-bit set counted for
     * each page's null bits.
     */
    private static final int STATIC_SIZE =
            (int) SIZE_INFO.shallowSizeOf(new PagedByteArrayColumn(0));
    private static final int STATIC_PAGE_SIZE =
            (int)SIZE_INFO.shallowSizeOf(new BytePage(0)) +
                    (int) SIZE_INFO.deepSizeOf(new BitSet(1000));

    private static class BytePage {
        public static final int SHORT_ABS_VALUE_SHIFT = 15;
        /**
         * An offset keeps its low 15 bits in dataIndexes and the rest in dataIndexExtensions; this
         * mask is 32767.
         */
        public static final int SHORT_ABS_VALUE_MASK = (1 << SHORT_ABS_VALUE_SHIFT) - 1;
        private final BitSet nullElements;

        private final ByteVector data;

        private final short[] dataIndexes;
        private short[] dataIndexExtensions;

        /**
         * Number of elements in this page, which is also the slot the next add writes.
         */
        private short addedElementCount = 0;

        private BytePage(int capacity) {
            data = new ByteVector();
            dataIndexes = new short[capacity];
            nullElements = new BitSet(capacity);
        }

        void add(byte[] newData) {
            if (newData == null) {
                newData = new byte[0];
                nullElements.set(addedElementCount);
            }

            // The start offset is recorded before the bytes are appended, so it equals the data
            // length so far.
            setDataIndexes();

            addedElementCount++;
            data.addElements(newData, 0, newData.length);
        }

        byte[] get(int elementIndex) {
            int dataIndex = getDataIndex(elementIndex);
            // An element ends where the next begins; for the last element that is the current data
            // length.
            int nextDataIndex = getDataIndex(elementIndex + 1);

            byte[] result = data.copyOfRange(dataIndex, nextDataIndex);

            // Both tests are needed: a null and an empty array both have no bytes, and only the
            // bit tells them apart.
            if (result.length == 0 && nullElements.get(elementIndex)) {
                return null;
            }
            return result;
        }

        public void close() {
            // Dropping spare capacity fits a page that takes no more data.
            data.trimToSize();
        }

        public int size() {
            int indexExtensionsSize = 0;
            if (dataIndexExtensions != null) {
                indexExtensionsSize = SizeConstants.ARRAY_HEADER_SIZE + dataIndexExtensions.length * 2;
            }
            // Counts the vector's capacity rather than its used length, so trimming on close
            // lowers the result.
            return STATIC_PAGE_SIZE +
                    data.capacity() * 1 +
                    indexExtensionsSize + dataIndexes.length * 2;
        }

        private void setDataIndexes() {
            int dataIndex = data.size();
            // Offset 40000 stores 1 in the extension and 40000 & 32767 = 7232 in dataIndexes. The
            // extension array is created only when first needed; earlier slots stay zero, which
            // matches their small offsets.
            if (dataIndex > SHORT_ABS_VALUE_MASK) {
                if (dataIndexExtensions == null) {
                    dataIndexExtensions = new short[dataIndexes.length];
                }
                dataIndexExtensions[addedElementCount] =
                        (short) (dataIndex >> SHORT_ABS_VALUE_SHIFT);
            }
            dataIndexes[addedElementCount] = (short) (dataIndex & SHORT_ABS_VALUE_MASK);
        }

        private int getDataIndex(int elementIndex) {
            if (elementIndex == addedElementCount) {
                return data.size();
            }
            // Once extensions exist, the offset is rebuilt as the high bits shifted left by 15,
            // or'ed with the low 15 bits.
            return dataIndexExtensions == null ? (int)dataIndexes[elementIndex] :
                    ((dataIndexExtensions[elementIndex] << SHORT_ABS_VALUE_SHIFT) |
                            dataIndexes[elementIndex]);
        }
    }

    public PagedByteArrayColumn(int elementCountPerPage) {
        this.elementCountPerPage = elementCountPerPage;
        pageList.add(new BytePage(elementCountPerPage));
    }

    @Override
    public long getEstimatedSize() {
        long size = STATIC_SIZE + closedPagesByteSize;
        // The open page is measured only when it holds a partial page's worth of elements.
        if (addedElementCount % elementCountPerPage != 0) {
            size += pageList.get(pageList.size() - 1).size();
        }
        return size;
    }

    @Override
    public void set(int index, @Nullable byte[] data) {
        // Only the next index may be set, so element i always lands in page i /
        // elementCountPerPage at slot i % elementCountPerPage.
        if (index != addedElementCount) {
            throw new UnsupportedOperationException(
                    "Values can be added only one after the other and can not be reset.");
        }
        // With 100 elements per page, index 250 goes to page 2, slot 50.
        BytePage page = getPage(index / elementCountPerPage);
        page.add(data);
        addedElementCount++;
    }

    @Override
    public byte[] get(int index) {
        if (index < 0 || index >= addedElementCount) {
            throw new IndexOutOfBoundsException("No element with such index: " + index);
        }

        BytePage page = pageList.get(index / elementCountPerPage);
        return page.get(index % elementCountPerPage);
    }

    private BytePage getPage(int index) {
        BytePage lastPage = pageList.get(pageList.size() - 1);

        // Because appends are sequential, a page index equal to the list size means the last page
        // is full. The constructor's first page covers indexes 0 to 99 for 100 per page, and index
        // 100 starts page 1 here.
        if (index == pageList.size()) {
            lastPage.close();
            closedPagesByteSize += lastPage.size();
            BytePage newPage = new BytePage(elementCountPerPage);
            pageList.add(newPage);
            return newPage;
        } else {
            return lastPage;
        }
    }
}
