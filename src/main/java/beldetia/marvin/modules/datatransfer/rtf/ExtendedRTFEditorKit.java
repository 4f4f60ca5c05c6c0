package beldetia.marvin.modules.datatransfer.rtf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF editor kit that also reads and writes character streams. RTF itself is 7-bit text (other characters
 * are escaped), so the byte form of Swing's kit is passed through as ISO-8859-1.
 */
public class ExtendedRTFEditorKit extends RTFEditorKit {

    private static final long serialVersionUID = 1L;

    @Override
    public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes, doc, pos, len);
        // ISO-8859-1 maps each byte to the char of the same value, so the kit's output passes
        // through unchanged. For example, byte 0xE9 becomes U+00E9.
        out.write(bytes.toString(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        // The whole reader is read before parsing starts. It is not closed here.
        while ((n = in.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        // Characters above U+00FF cannot be encoded in ISO-8859-1 and are replaced.
        read(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)), doc, pos);
    }
}
