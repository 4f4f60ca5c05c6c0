/*
 * Sizes int array elements for the generic column's running total: an array header plus four bytes
 * per element, and zero for null.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

public class IntArrayColumn extends GenericColumn<int[]> {
    @Override
    protected long getSizeOf(int[] element) {
        if (element == null) {
            return 0;
        }

        return SizeConstants.ARRAY_HEADER_SIZE + element.length * 4;
    }
}
