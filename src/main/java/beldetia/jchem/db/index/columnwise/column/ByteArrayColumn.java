/*
 * Sizes byte array elements for the generic column's running total: an array header plus one byte
 * per element, and zero for null.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

public class ByteArrayColumn extends GenericColumn<byte[]> {
    @Override
    protected long getSizeOf(byte[] element) {
        if (element == null) {
            return 0;
        }

        return SizeConstants.ARRAY_HEADER_SIZE + element.length * 1;
    }
}
