package beldetia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Small stream and file helpers.
 */
public class IO {

    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final Charset ASCII = StandardCharsets.US_ASCII;

    private IO() {
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Writes the bytes to the file, replacing its contents. */
    public static void writeBytes(byte[] data, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The lines of a UTF-8 text file. */
    public static List<String> readLines(File file) throws IOException {
        // Bytes that are not valid UTF-8 make this throw MalformedInputException.
        return Files.readAllLines(file.toPath(), UTF8);
    }

    /** A buffered stream of the file. */
    public static InputStream fileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * A reader of the text in the stream: the charset is taken from a byte order mark (UTF-8,
     * UTF-16 BE/LE), UTF-8 if there is none; the mark itself is skipped.
     */
    public static Reader readerDetectingBOM(InputStream in) throws IOException {
        // The wrapper reads ahead from in, so after this only the returned reader may be used, not
        // in.
        InputStream is = in.markSupported() ? in : new BufferedInputStream(in);
        // Three bytes cover the longest mark, UTF-8's EF BB BF.
        is.mark(3);
        // read returns -1 at the end of input, which matches no mark, so short or empty input is
        // read as UTF-8.
        int b0 = is.read(), b1 = is.read(), b2 = is.read();
        Charset cs = UTF8;
        int skip = 0;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            skip = 3;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            cs = StandardCharsets.UTF_16BE;
            skip = 2;
        } else if (b0 == 0xFF && b1 == 0xFE) {
            cs = StandardCharsets.UTF_16LE;
            skip = 2;
        }
        // Returns to the start and then skips only the mark's bytes, so text after a partial match
        // is not lost.
        is.reset();
        is.skip(skip);
        return new InputStreamReader(is, cs);
    }
}
