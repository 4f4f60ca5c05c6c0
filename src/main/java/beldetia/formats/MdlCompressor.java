package beldetia.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses molfile bytes for storage (the compressed "cs" MDL formats) and restores them.
 */
public final class MdlCompressor {

    /** Conversion mode: compress. */
    public static final int COMPRESS = 1;
    /** Conversion mode: decompress. */
    public static final int DECOMPRESS = 2;

    private MdlCompressor() {
    }

    /**
     * Compresses or decompresses the data. Decompressing data that is not compressed (a plain
     * molfile) returns it unchanged.
     * @param data the bytes
     * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
     * @throws IOException if compressed data breaks off or is corrupt
     */
    public static byte[] convert(byte[] data, int mode) throws IOException {
        // Starts at least 64 bytes, or the input length if larger, to cut down on growth while
        // writing.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length));
        byte[] buf = new byte[4096];
        if (mode == COMPRESS) {
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(data);
            d.finish();
            // The output can be larger than the buffer, so deflate is called until the stream is
            // finished. Each call gives 0 to 4096 bytes.
            while (!d.finished()) {
                out.write(buf, 0, d.deflate(buf));
            }
            // Frees the deflater's native memory. The deflater is not usable afterwards.
            d.end();
            return out.toByteArray();
        }
        Inflater inf = new Inflater();
        inf.setInput(data);
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // An inflater that produces nothing while it needs more input or a dictionary
                // cannot go on. The input is then returned as given.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    return data;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException ex) {
            // Failing before any output means the data was never compressed, so the plain molfile
            // is returned.
            if (out.size() == 0) {
                return data;
            }
            throw new IOException("Corrupt compressed data", ex);
        } finally {
            // Runs on every path, including the early returns, so the native memory is always
            // freed.
            inf.end();
        }
        return out.toByteArray();
    }
}
