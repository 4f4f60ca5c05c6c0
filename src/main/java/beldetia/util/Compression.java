/*
 * Gzip-compresses and decompresses byte arrays, and detects gzip input by its two-byte signature
 * so that other data passes through unchanged. Each compress and decompress call caps the length
 * to the bytes left after the offset and turns any IOException into an IllegalArgumentException.
 * Decompression collects output in 8 KiB blocks and joins them once the total size is known.
 */
package beldetia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Compression {

    public static byte[] compress(byte[] data) {
        return compress(data, 0, data.length);
    }

    public static byte[] compress(byte[] data, int offset, int length) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            // The length is capped to what remains after the offset; for example, data of length
            // 10 with offset 4 and length 100 writes only 6 bytes.
            gos.write(data, offset, Math.min(length, data.length - offset));
        } catch (IOException e) {
            throw new IllegalArgumentException("Error: could not compress data", e);
        } finally {
            if (gos != null) {
                try {
                    // Closing the gzip stream finishes it and writes the trailer, so the byte
                    // array is read only after this finally block.
                    gos.close();
                } catch (IOException e) {
                    throw new IllegalArgumentException("Error: could not compress data", e);
                }
            }
        }
        return baos.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        return decompress(data, 0, data.length);
    }

    public static byte[] decompress(byte[] data, int offset, int length) {
        return decompressWithListOfArrays(data, offset, length);
    }

    /**
     * Decompresses the data if it starts with the gzip signature,
     * otherwise returns it unchanged.
     */
    public static byte[] decompressIfNeeded(byte[] data) {
        // Arrays of two or fewer bytes are returned unchanged without a signature check.
        if (data.length <= 2) {
            return data;
        }
        // The first byte is the low byte and the second the high byte; the masks stop negative
        // bytes from sign-extending into the upper bits.
        int signature = (data[0] & 0xff) | (data[1] << 8 & 0xff00);
        if (GZIPInputStream.GZIP_MAGIC != signature) {
            return data;
        }
        return Compression.decompress(data);
    }

    /**
     * Wraps the stream in a decompressing stream if it starts with the
     * gzip signature, otherwise returns a buffered stream of the input.
     */
    public static InputStream decompressIfNeeded(InputStream input) throws IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(input);
        // Mark and reset let the two signature bytes be peeked and then read again by whichever
        // stream is returned.
        bufferedInput.mark(2);
        byte[] signBytes = new byte[2];
        // If fewer than two bytes come back, including -1 at end of stream, the plain buffered
        // stream is returned.
        int count = bufferedInput.read(signBytes);
        bufferedInput.reset();
        if (count == 2) {
            int signature = (signBytes[0] & 0xff) | (signBytes[1] << 8 & 0xff00);
            if (GZIPInputStream.GZIP_MAGIC == signature) {
                return new GZIPInputStream(bufferedInput);
            }
        }
        return bufferedInput;
    }

    /**
     * Decompresses into a list of fixed-size blocks, then joins them
     * into a single array.
     */
    private static byte[] decompressWithListOfArrays(byte[] data, int offset, int length) {
        final int blockSize = 8 * 1024;
        ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, Math.min(length, data.length - offset));
        InputStream is = null;
        List<byte[]> blocks = new ArrayList<byte[]>();
        int totalSize = 0;
        try {
            is = new GZIPInputStream(bais);
            byte[] buffer = new byte[blockSize];
            int readCount = 0;
            while ((readCount = is.read(buffer)) > 0) {
                // A full read keeps that buffer as a block and allocates a fresh one. A partial
                // read is copied to an exact-size array, so reads of 8192 and 3616 bytes give
                // blocks of those sizes and a totalSize of 11808.
                if (readCount == buffer.length) {
                    blocks.add(buffer);
                    buffer = new byte[blockSize];
                } else {
                    byte[] tmp = new byte[readCount];
                    System.arraycopy(buffer, 0, tmp, 0, readCount);
                    blocks.add(tmp);
                }
                totalSize += readCount;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Error: could not decompress data", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new IllegalArgumentException("Error: could not decompress data", e);
                }
            }
        }
        // totalSize is the sum of the block lengths, so the copies below fill the result exactly.
        byte[] result = new byte[totalSize];
        int pos = 0;
        for (byte[] b : blocks) {
            System.arraycopy(b, 0, result, pos, b.length);
            pos += b.length;
        }
        return result;
    }
}
