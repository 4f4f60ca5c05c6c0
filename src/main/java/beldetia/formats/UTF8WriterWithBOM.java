package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 writer that starts its output with the byte order mark.
 */
public class UTF8WriterWithBOM extends OutputStreamWriter {

    public UTF8WriterWithBOM(OutputStream out) throws IOException {
        super(out, StandardCharsets.UTF_8);
        // U+FEFF is encoded as the three UTF-8 bytes EF BB BF, ahead of all other output.
        write('\uFEFF');
    }
}
