package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.Coordinate;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the records of an SKC stream. Every record is a one-byte tag, a two-byte length that
 * counts itself and the data (so an empty record has length 2), and the data; numbers are
 * little-endian. Tag 0 starts a new object, its data being the two-byte object type; the empty
 * records 19 and 20 open and close the child block of the last object started (20 at the top
 * level ends the file); every other record is a property of the current object.
 * <p>
 * A property is kept open until the next record starts, so {@link #outputShortData(short)} can
 * append values to it; after {@link #outputSpecialFlag(int)} the caller writes the length word
 * and the data itself.
 */
public class SkcWriterHelper {

    /** Tag of the record that starts an object. */
    public static final int OBJECT_TAG = 0;

    private final OutputStream out;
    private int openTag = -1;
    /**
     * While openData is not null, a property record is open, and it is written only when the next
     * record starts. A property still open when output ends is never written, so the stream must
     * end with a record that closes it, such as 20.
     */
    private ByteArrayOutputStream openData;

    public SkcWriterHelper(OutputStream out) {
        this.out = out;
    }

    // ----- number conversions

    public float convertDoubleToFloat(double d) {
        return (float) d;
    }

    public int convertDoubleToInt(double d) {
        // Halves round up: 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(d);
    }

    /** Rounds to the nearest short, clamped to the short range. */
    public short convertDoubleToShort(double d) {
        // Clamped before the cast, which would otherwise wrap: 40000.4 becomes 32767 and -1e6
        // becomes -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(d)));
    }

    public short convertFloatToShort(float f) {
        return convertDoubleToShort(f);
    }

    /** Keeps the low 8 bits (e.g. 255 becomes the byte 0xff). */
    public byte convertIntToByte(int i) {
        return (byte) i;
    }

    /** Keeps the low 16 bits (e.g. -1 becomes 0xffff). */
    public short convertIntToShort(int i) {
        return (short) i;
    }

    // ----- records

    /** Starts an object of the given type. */
    public void outputFeatureFlagData(int type) {
        // Closed at once, so the properties that follow are separate records. The record length is
        // 4.
        startProperty(OBJECT_TAG);
        writeShort(openData, type);
        close();
    }

    /** Writes a record without data: a flag property, or 19/20 to open/close a child block. */
    public void outputFlagAndShortData(int tag) {
        startProperty(tag);
        // An empty record has length 2.
        close();
    }

    /** Writes a property of one byte. */
    public void outputFlagAndShortAndByteData(int tag, byte value) {
        startProperty(tag);
        // Left open, so outputShortData can append to it.
        openData.write(value);
    }

    /** Writes a property of one byte holding a code (bond order, stereo, topology, ...). */
    public void outputFlagAndFeatureData(int tag, int value) {
        outputFlagAndShortAndByteData(tag, (byte) value);
    }

    /** Writes a property of one short. */
    public void outputShortAndFlagData(int tag, short value) {
        startProperty(tag);
        writeShort(openData, value);
    }

    /** Writes a property of several shorts. */
    public void outputShortArrayData(int tag, List<Short> values) {
        startProperty(tag);
        for (Short s : values) {
            writeShort(openData, s);
        }
    }

    /** Writes a property of raw bytes. */
    public void outputFlagAndByteArrayData(int tag, byte[] data) {
        startProperty(tag);
        openData.write(data, 0, data.length);
    }

    /** Writes a colour property: red, green and blue bytes; nothing for a null colour. */
    public void outputFlagAndColorData(int tag, Color color) {
        // A null colour writes no record and leaves the previous property open.
        if (color == null) {
            return;
        }
        startProperty(tag);
        openData.write(color.getRed());
        openData.write(color.getGreen());
        openData.write(color.getBlue());
    }

    /** Writes a point property as two shorts (x, y), rounded. */
    public void outputCoordinateData(int tag, Coordinate c) {
        startProperty(tag);
        writeShort(openData, convertDoubleToShort(c.getX()));
        writeShort(openData, convertDoubleToShort(c.getY()));
    }

    /** Writes a string property: a length byte and the UTF-8 bytes (at most 255). */
    public void outputSymbolData(int tag, String text) {
        startProperty(tag);
        // Text longer than 255 UTF-8 bytes is cut at 255, which can split a character.
        writeString(text, false);
    }

    /**
     * Writes a property of mixed values: Byte as one byte, Short as two, Integer as four, Float
     * as its four IEEE bytes, String as a length byte and its UTF-8 bytes.
     */
    public void outputPropertyArrayData(int tag, Object[] values) {
        outputPropertyArrayData(tag, values, false);
    }

    /**
     * Like {@link #outputPropertyArrayData(int, Object[])}; with {@code terminated} strings are
     * written zero-terminated instead of with a length byte.
     */
    public void outputPropertyArrayData(int tag, Object[] values, boolean terminated) {
        startProperty(tag);
        for (Object v : values) {
            if (v instanceof Byte) {
                // write(int) keeps the low 8 bits, so negative bytes are written unchanged.
                openData.write((Byte) v);
            } else if (v instanceof Short) {
                writeShort(openData, (Short) v);
            } else if (v instanceof Integer) {
                writeInt((Integer) v);
            } else if (v instanceof Float) {
                // The raw IEEE bits, written little-endian by writeInt.
                writeInt(Float.floatToIntBits((Float) v));
            } else if (v instanceof String) {
                writeString((String) v, terminated);
            } else {
                // Values written before the unsupported one stay in the open property.
                throw new IllegalArgumentException("Cannot write " + v + " in an SKC property");
            }
        }
    }

    /**
     * Writes a text property (21) in the layout of
     * {@link beldetia.marvin.io.formats.skc.utils.ChemUtil#baseReactionData}: the record size,
     * the text length, the number of font records and the alignment code (16 top, 32 middle,
     * 64 bottom; 1 left, 2 center, 4 right), one 35-byte record for each font used (family,
     * style bits 1 bold, 2 italic, 8 superscript, 16 subscript, size in tenths of a point), then
     * each character with the index of its font. The text is either plain, in one Arial font of
     * {@code scale} * 10 points, or the RTF the export makes of a text box (a font table, then
     * sections with {@code \plain}, {@code \f}, {@code \fs}, {@code \b}, {@code \i},
     * {@code \sub}, {@code \super}, {@code \par}), whose sizes are multiplied by scale.
     */
    public void outputTextContentData(String text, int alignment, float scale) {
        List<String> fonts = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        List<Integer> fontOfChar = new ArrayList<>();
        // RTF is recognised by this prefix alone.
        if (text.startsWith("{\\rtf")) {
            readRtf(text, scale, fonts, chars, fontOfChar);
        } else {
            // scale * 100 tenths of a point: for example, scale 1.2 gives 120, which is 12 points.
            fonts.add(fontKey("Arial", Math.round(scale * 100), 0));
            chars.append(text);
            for (int i = 0; i < text.length(); i++) {
                fontOfChar.add(0);
            }
        }
        // At least one 35-byte font record is reserved, even when RTF with no characters leaves
        // the font count (offset 18) at 0.
        int n = Math.max(fonts.size(), 1);
        // A 28-byte header, 35 bytes for each font and 2 for each character. For example, plain
        // "CH3" gives 28 + 35 + 6 = 69 bytes.
        byte[] data = new byte[28 + 35 * n + 2 * chars.length()];
        putShort(data, 0, data.length);
        putShort(data, 14, chars.length());
        putShort(data, 18, fonts.size());
        putShort(data, 26, alignment);
        for (int f = 0; f < fonts.size(); f++) {
            String[] key = fonts.get(f).split("\t");
            // ISO-8859-1 turns characters outside Latin-1 into '?'. The family is cut to 21 bytes,
            // and the rest of its field stays zero.
            byte[] family = key[0].getBytes(StandardCharsets.ISO_8859_1);
            int base = 28 + 35 * f;
            System.arraycopy(family, 0, data, base, Math.min(family.length, 21));
            // The style byte is at offset 32 of the font record, and the size in tenths at 33-34.
            data[base + 32] = (byte) Integer.parseInt(key[2]);
            putShort(data, base + 33, Integer.parseInt(key[1]));
        }
        int start = 28 + 35 * n;
        for (int i = 0; i < chars.length(); i++) {
            // Only the low 8 bits of each character are kept.
            data[start + 2 * i] = (byte) chars.charAt(i);
            // The font index is one byte, so index 256 and higher wrap.
            data[start + 2 * i + 1] = (byte) (int) fontOfChar.get(i);
        }
        outputFlagAndByteArrayData(21, data);
    }

    private static String fontKey(String family, int tenths, int style) {
        return family + "\t" + tenths + "\t" + style;
    }

    /** Reads the characters of the RTF text with the index of their (family, size, style). */
    private static void readRtf(String rtf, float scale, List<String> fonts, StringBuilder chars,
                                List<Integer> fontOfChar) {
        Map<Integer, String> families = new HashMap<>();
        // Matches font table entries such as "{\f1\fswiss Helvetica;}": group 1 is the font
        // number, group 2 the name between the first space and ';'.
        Matcher m = Pattern.compile("\\{\\\\f(\\d+)[^ ;]* ([^;]*);\\}").matcher(rtf);
        int table = rtf.indexOf("{\\fonttbl");
        int body = 0;
        if (table >= 0) {
            body = table;
            // Brace depth finds the '}' that closes the font table. body ends there, or at the end
            // of the text if the braces never balance.
            for (int depth = 0; body < rtf.length(); body++) {
                depth += rtf.charAt(body) == '{' ? 1 : rtf.charAt(body) == '}' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
        }
        while (m.find()) {
            // Only entries inside the font table are used, so similar text in the body is not read
            // as a font.
            if (m.start() < body) {
                families.put(Integer.parseInt(m.group(1)), m.group(2).trim());
            }
        }
        int font = 0;
        int halfPoints = 20;
        int style = 0;
        // Without a font table, reading starts at 0, and "\rtf1" is taken as an ignored control
        // word.
        int i = table >= 0 ? body + 1 : 0;
        while (i < rtf.length()) {
            char c = rtf.charAt(i++);
            // A control word: letters, an optional number with a leading '-', and one delimiting
            // space, which is consumed. A backslash before '{', '}' or '\' is an escape instead.
            if (c == '\\' && i < rtf.length() && "{}\\".indexOf(rtf.charAt(i)) < 0) {
                int w = i;
                while (i < rtf.length() && Character.isLetter(rtf.charAt(i))) {
                    i++;
                }
                String word = rtf.substring(w, i);
                int p = i;
                while (i < rtf.length() && (Character.isDigit(rtf.charAt(i)) || (i == p && rtf.charAt(i) == '-'))) {
                    i++;
                }
                // -1 marks a missing parameter, so "\b" sets bold and only "\b0" clears it.
                int param = i > p ? Integer.parseInt(rtf.substring(p, i)) : -1;
                if (i < rtf.length() && rtf.charAt(i) == ' ') {
                    i++;
                }
                switch (word) {
                    case "plain":
                        // Resets to font 0, 10 points (20 half-points) and no style. Superscript
                        // and subscript are cleared only here.
                        font = 0;
                        halfPoints = 20;
                        style = 0;
                        break;
                    case "f":
                        font = param;
                        break;
                    case "fs":
                        halfPoints = param;
                        break;
                    case "b":
                        style = param == 0 ? style & ~1 : style | 1;
                        break;
                    case "i":
                        style = param == 0 ? style & ~2 : style | 2;
                        break;
                    case "super":
                        style |= 8;
                        break;
                    case "sub":
                        style |= 16;
                        break;
                    case "par":
                        addChar('\n', font, halfPoints, style, scale, families, fonts, chars, fontOfChar);
                        break;
                    default:
                        break;
                }
            } else if (c == '\\') {
                addChar(rtf.charAt(i++), font, halfPoints, style, scale, families, fonts, chars, fontOfChar);
            } else if (c != '{' && c != '}' && c != '\n' && c != '\r') {
                addChar(c, font, halfPoints, style, scale, families, fonts, chars, fontOfChar);
            }
        }
    }

    private static void addChar(char c, int font, int halfPoints, int style, float scale,
                                Map<Integer, String> families, List<String> fonts, StringBuilder chars,
                                List<Integer> fontOfChar) {
        // Half-points * 5 gives tenths of a point: \fs24 at scale 1 gives 120. A font number
        // missing from the table becomes Arial.
        String key = fontKey(families.getOrDefault(font, "Arial"), Math.round(halfPoints * 5 * scale), style);
        // Fonts are shared by equal family, size and style, and are indexed in order of first use.
        int index = fonts.indexOf(key);
        if (index < 0) {
            index = fonts.size();
            fonts.add(key);
        }
        chars.append(c);
        fontOfChar.add(index);
    }

    /**
     * Writes only the tag of a record; the caller writes its length word and data with
     * {@link #outputShortData(short)}.
     */
    public void outputSpecialFlag(int tag) {
        // The open property is closed first, so its record comes before this tag.
        close();
        write(tag);
    }

    /** Appends a short to the open property, or writes it as is after a special flag. */
    public void outputShortData(short value) {
        // After outputSpecialFlag nothing is open, so the short goes straight to the stream, low
        // byte first.
        if (openData != null) {
            writeShort(openData, value);
        } else {
            write(value & 0xff);
            write((value >> 8) & 0xff);
        }
    }

    // ----- helpers

    private void startProperty(int tag) {
        close();
        openTag = tag;
        openData = new ByteArrayOutputStream();
    }

    /** Writes the open property, if any, with its length. */
    private void close() {
        if (openData == null) {
            return;
        }
        // The length counts its own two bytes and the data, not the tag: a colour record has
        // length 5.
        int length = openData.size() + 2;
        if (length > 0xffff) {
            throw new IllegalStateException("SKC property " + openTag + " is too long: " + length);
        }
        write(openTag);
        write(length & 0xff);
        write(length >> 8);
        try {
            openData.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Cleared so that the next close does not write the record again.
        openData = null;
    }

    private void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeShort(ByteArrayOutputStream s, int v) {
        s.write(v & 0xff);
        s.write((v >> 8) & 0xff);
    }

    private void writeInt(int v) {
        writeShort(openData, v);
        // Low short first: 0x12345678 is written as 78 56 34 12. This needs an open property.
        writeShort(openData, v >> 16);
    }

    private void writeString(String text, boolean terminated) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // The limit of 255 keeps the length in one byte.
        int n = Math.min(b.length, 255);
        if (!terminated) {
            openData.write(n);
        }
        openData.write(b, 0, n);
        if (terminated) {
            openData.write(0);
        }
    }

    private static void putShort(byte[] data, int offset, int v) {
        data[offset] = (byte) v;
        data[offset + 1] = (byte) (v >> 8);
    }
}
