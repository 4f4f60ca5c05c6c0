package beldetia.marvin.io.formats.accord;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;

/**
 * Reads an Accord document: a tree of nodes in text form. A node is written as
 * <pre>{ type key value... key value... { child } ... }</pre>
 * where the type and the property keys are integers and each value is one or more tokens whose
 * bytes are joined (little-endian numbers): {@code i:n} a 4-byte integer, {@code s:n} a 2-byte
 * integer, {@code b:n} one byte, {@code f:x} a 4-byte IEEE float, {@code "text"} the UTF-8
 * bytes of the text. Text from {@code #} to the end of the line is a comment. The document is
 * the one top-level node; its first child holds the chemistry.
 */
public class AccordParser {

    private AccordParser() {
    }

    /**
     * Reads the document from the stream.
     *
     * @throws MolFormatException if the text is not a well-formed Accord document
     */
    public static AccordTreeNode read(MolInputStream in) throws IOException {
        // Decodes with the stream's encoding, UTF-8 if it has none.
        Reader reader = new InputStreamReader(in, in.getEncoding() != null ? in.getEncoding().name()
                : StandardCharsets.UTF_8.name());
        StreamTokenizer st = new StreamTokenizer(reader);
        // resetSyntax removes number parsing, so "-5", "i:3" and "f:1.5" come as words. The later
        // calls override wordChars, so braces, quotes and '#' stay special: "{10}" gives '{',
        // "10", '}'.
        st.resetSyntax();
        st.wordChars(33, 255);
        st.whitespaceChars(0, 32);
        st.ordinaryChar('{');
        st.ordinaryChar('}');
        st.quoteChar('"');
        st.commentChar('#');
        if (st.nextToken() != '{') {
            throw error(st, "Accord document expected");
        }
        AccordTreeNode root = readNode(st);
        // Only one top-level node is allowed.
        if (st.nextToken() != StreamTokenizer.TT_EOF) {
            throw error(st, "text after the end of the document");
        }
        return root;
    }

    /** Reads a node whose opening brace has been read. */
    private static AccordTreeNode readNode(StreamTokenizer st) throws IOException {
        AccordTreeNode node = new AccordTreeNode(readInt(st, "node type"));
        int key = -1;
        ByteArrayOutputStream value = null;
        while (true) {
            int t = st.nextToken();
            if (t == StreamTokenizer.TT_EOF) {
                throw error(st, "unexpected end of the document, '}' expected");
            }
            // A brace or a bare integer ends the value being collected; an integer starts the next
            // property.
            if (t == '{' || t == '}' || (t == StreamTokenizer.TT_WORD && isInteger(st.sval))) {
                if (value != null) {
                    // A key with no value, or with only "", is an error: "{ 1 7 }" has none for
                    // property 7.
                    if (value.size() == 0) {
                        throw error(st, "property " + key + " has no value");
                    }
                    node.addProperty(key, value.toByteArray());
                    value = null;
                }
                if (t == '{') {
                    node.addChild(readNode(st));
                } else if (t == '}') {
                    return node;
                } else {
                    key = Integer.parseInt(st.sval);
                    value = new ByteArrayOutputStream();
                }
            } else if (value == null) {
                throw error(st, "property key expected");
            } else if (t == '"') {
                // Quoted text is stored as UTF-8 whatever the input's encoding.
                byte[] b = st.sval.getBytes(StandardCharsets.UTF_8);
                value.write(b, 0, b.length);
            } else {
                writeValue(st, value);
            }
        }
    }

    private static void writeValue(StreamTokenizer st, ByteArrayOutputStream out) throws IOException {
        String s = st.sval;
        int colon = s.indexOf(':');
        // The type letter must be followed by a colon: "s:258" gives bytes 0x02 0x01.
        if (colon != 1) {
            throw error(st, "value expected: " + s);
        }
        String text = s.substring(2);
        try {
            switch (s.charAt(0)) {
                case 'b':
                    // Only the low bytes are kept: "b:300" gives 0x2C, "b:-1" gives 0xFF.
                    write(out, Integer.parseInt(text), 1);
                    break;
                case 's':
                    write(out, Integer.parseInt(text), 2);
                    break;
                case 'i':
                    write(out, Integer.parseInt(text), 4);
                    break;
                case 'f':
                    // "f:1.0" has bits 0x3F800000 and gives 00 00 80 3F.
                    write(out, Float.floatToIntBits(Float.parseFloat(text)), 4);
                    break;
                default:
                    throw error(st, "unknown value type: " + s);
            }
        } catch (NumberFormatException e) {
            throw error(st, "bad number: " + s);
        }
    }

    private static void write(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) {
            // Little-endian: byte i holds bits 8i to 8i+7, since write(int) keeps only the low 8
            // bits.
            out.write(v >> (8 * i));
        }
    }

    private static int readInt(StreamTokenizer st, String what) throws IOException {
        if (st.nextToken() != StreamTokenizer.TT_WORD || !isInteger(st.sval)) {
            throw error(st, what + " expected");
        }
        return Integer.parseInt(st.sval);
    }

    private static boolean isInteger(String s) {
        // "-" alone and "+5" are not integers.
        int start = s.startsWith("-") ? 1 : 0;
        if (s.length() == start) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static MolFormatException error(StreamTokenizer st, String message) {
        MolFormatException e = new MolFormatException("Accord line " + st.lineno() + ": " + message);
        e.setLineNumberInFile(st.lineno());
        return e;
    }
}
