package beldetia.formats;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An input stream of the characters of a reader, encoded in the given charset.
 */
public class ReaderInputStream extends InputStream {

    private final Reader reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(1024);
    private final ByteBuffer bytes = ByteBuffer.allocate(4096);
    private boolean eof;

    public ReaderInputStream(Reader reader, Charset charset) {
        this.reader = reader;
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Flipping both fresh buffers leaves them empty and in read mode. The first fill then
        // starts by reading.
        chars.flip();
        bytes.flip();
    }

    private boolean fill() throws IOException {
        // Loops because one round of encoding can give no bytes, for example when only half a
        // surrogate pair is buffered.
        while (!bytes.hasRemaining()) {
            if (eof && !chars.hasRemaining()) {
                return false;
            }
            if (!eof) {
                // Compacting keeps unencoded characters in front of the newly read ones.
                chars.compact();
                int n = reader.read(chars);
                chars.flip();
                if (n < 0) {
                    eof = true;
                }
            }
            bytes.clear();
            // Passing eof lets the encoder treat the buffered characters as the last ones.
            encoder.encode(chars, bytes, eof);
            if (eof && !chars.hasRemaining()) {
                // Only once every character is encoded does flush write out what the encoder still
                // holds.
                encoder.flush(bytes);
            }
            bytes.flip();
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        // Masking gives 0 to 255, so -1 only ever means end of stream.
        return fill() ? bytes.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns 0 without reading, as the InputStream contract asks for a zero length.
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // This may return fewer bytes than asked, only those already encoded.
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
