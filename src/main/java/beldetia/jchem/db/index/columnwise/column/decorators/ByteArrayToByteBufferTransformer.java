/*
 * Converts between byte arrays and ByteBuffers whose elements are a fixed number of bytes.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class ByteArrayToByteBufferTransformer implements ElementTransformer<
        byte[], ByteBuffer> {

    private int elementSize;

    public ByteArrayToByteBufferTransformer(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public ByteBuffer transform(byte[] original) {
        Preconditions.checkNotNull(original);
        // The buffer wraps the caller's array, so later changes to the array show through it.
        return ByteBuffer.wrap(original);
    }

    @Override
    public byte[] transformBack(ByteBuffer transformed) {
        Preconditions.checkNotNull(transformed);
        byte[] result = new byte[elementSize];
        // Reads elementSize bytes from the buffer's current position and moves that position
        // forward; it throws if fewer bytes remain.
        transformed.get(result);
        return result;
    }

}
