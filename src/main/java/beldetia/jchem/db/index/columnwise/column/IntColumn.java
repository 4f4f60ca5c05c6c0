/*
 * Stores primitive ints in an array that grows by the shared capacity rule when an index lies past
 * its end; slots never set read as zero.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public class IntColumn extends PrimitiveValueColumn implements HasEstimatedSize {
    private int[] array;

    {
        array = new int[INITIAL_CAPACITY];
    }

    public int get(int index) {
        return array[index];
    }

    public void set(int index, int value) {
        Preconditions.checkNotNull(value);

        if (index >= array.length) {
            int newCapacity = calculateNewCapacity(array.length, index);
            array = Arrays.copyOf(array, newCapacity);
        }
        array[index] = value;
    }

    @Override
    public long getEstimatedSize() {
        // Four bytes per capacity slot plus the header, rounded up: the initial 512 slots give 64
        // + 2048 = 2112 bytes before rounding.
        return SizeConstants.roundUp(HEADER_SIZE + 4 * array.length);
    }
}
