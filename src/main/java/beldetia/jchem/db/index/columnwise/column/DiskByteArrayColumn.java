/*
 * Keeps byte arrays of any length in a temporary file, with an in-memory start offset and length
 * for each index. Each non-null set appends the bytes at the end of the file and records where
 * they went. Get seeks to that offset and reads that many bytes back. Seeks and transfers share
 * the column's monitor, so one thread's seek is not followed by another thread's read or write.
 * Only the two offset vectors count toward the estimated size.
 */
package beldetia.jchem.db.index.columnwise.column;

import beldetia.common.util.IntVector;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskByteArrayColumn extends PrimitiveValueColumn implements IndexColumn<byte[]> {
    public static final String TMP_FILE_PREFIX = "jchem-search-data";

    private RandomAccessFile file;

    private IntVector startPositions = new IntVector();
    private IntVector sizes = new IntVector();

    public DiskByteArrayColumn() {
        try {
            File tempFile = File.createTempFile(TMP_FILE_PREFIX, null);
            // The file is removed when the JVM exits.
            tempFile.deleteOnExit();

            file = new RandomAccessFile(tempFile, "rw");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getEstimatedSize() {
        // Two int vectors of four bytes per slot; the file contents are not counted.
        return startPositions.size() * 4 * 2;
    }

    @Override
    public void set(int index, byte[] value) {
        try {
            if (index >= startPositions.size()) {
                int newCapacity = calculateNewCapacity(startPositions.size(), index);
                startPositions.setSize(newCapacity);
                sizes.setSize(newCapacity);
            }

            // Null is stored as length zero, and get returns null for any length zero, so an empty
            // array also reads back as null.
            if (value == null) {
                sizes.set(index, 0);
                // Ints.saturatedCast clamps any offset above the int range to Integer.MAX_VALUE.
                startPositions.set(index, Ints.saturatedCast(file.getFilePointer()));
                return;
            }

            // Values are always appended at the end of the file; setting an index again
            // leaves the old bytes in the file.
            synchronized (this) {
                file.seek(file.length());
                startPositions.set(index, Ints.saturatedCast(file.getFilePointer()));
                sizes.set(index, value.length);
                file.write(value);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] get(int index) {
        if (sizes.get(index) == 0) {
            return null;
        }

        try {
            byte[] result = new byte[sizes.get(index)];

            synchronized (this) {
                file.seek(startPositions.get(index));
                file.read(result);
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
