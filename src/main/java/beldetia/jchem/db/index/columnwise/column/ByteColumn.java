/*
 * Stores boxed Byte values in a primitive byte array, which grows by the shared capacity rule when
 * an index lies past its end.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public class ByteColumn extends PrimitiveValueColumn implements IndexColumn<Byte> {
    private byte[] array;

    {
        array = new byte[INITIAL_CAPACITY];
    }

    @Override
    public Byte get(int index) {
        return array[index];
    }

    @Override
    public void set(int index, Byte value) {
        // Null is rejected because the value is unboxed into the primitive array.
        Preconditions.checkNotNull(value);
        if (index >= array.length) {
            int newCapacity = calculateNewCapacity(array.length, index);
            array = Arrays.copyOf(array, newCapacity);
        }
        array[index] = value;
    }

    @Override
    public long getEstimatedSize() {
        // The estimate counts every slot of capacity, not only the values set, plus the fixed
        // header, rounded up.
        return SizeConstants.roundUp(HEADER_SIZE + array.length);
    }
}
