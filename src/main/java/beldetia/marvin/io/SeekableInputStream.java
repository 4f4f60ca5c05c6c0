package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream on a file that can be repositioned with {@link #seek(long)}.
 */
public class SeekableInputStream extends InputStream {

    private final RandomAccessFile file;

    public SeekableInputStream(File f) throws IOException {
        // Opened read-only. A missing file throws FileNotFoundException.
        file = new RandomAccessFile(f, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        long p = file.getFilePointer();
        // Negative n skips nothing, and the pointer never goes past the end. Example: length 100,
        // pointer 90, n 50 moves to 100 and returns 10.
        long q = Math.min(file.length(), p + Math.max(0, n));
        file.seek(q);
        return q - p;
    }

    @Override
    public int available() throws IOException {
        // Capped at Integer.MAX_VALUE for large remainders, and 0 at the end.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    /** Moves to byte offset p. */
    public void seek(long p) throws IOException {
        // RandomAccessFile allows positions past the end, where reads return -1. A negative offset
        // throws IOException.
        file.seek(p);
    }

    /** The file length in bytes. */
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
