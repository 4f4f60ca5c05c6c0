package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream of known length (e.g. from a URL connection) that counts the bytes read, so
 * the reading progress can be followed.
 */
public class MonitorableInputStream extends FilterInputStream {

    private final long length;
    /**
     * Counts only bytes passed through this stream, starting from 0.
     */
    private long position;

    /**
     * @param in the stream to read
     * @param length the number of bytes expected, negative if unknown
     */
    public MonitorableInputStream(InputStream in, int length) {
        super(in);
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        // The -1 returned at the end of the stream is not counted.
        if (c >= 0) {
            ++position;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A return of 0 or -1 leaves the position unchanged.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = super.skip(n);
        // skip may skip fewer than n bytes, so the actual count is added.
        position += k;
        return k;
    }

    /** The number of bytes read so far. */
    public long getPosition() {
        return position;
    }

    /** The expected length, negative if unknown. */
    public long getLength() {
        return length;
    }
}
