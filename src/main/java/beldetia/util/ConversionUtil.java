package beldetia.util;

/**
 * Conversions between integers and the little-endian byte groups of the binary structure
 * formats (SKC, Accord): the byte at the lowest offset is the least significant one.
 */
public class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * Joins all bytes of the array into an integer, least significant byte first. Up to three
     * bytes give an unsigned value; four bytes give the signed 32-bit value.
     */
    public static int joinToInt(byte[] bytes) {
        return joinToInt(bytes, 0, bytes.length);
    }

    /**
     * Joins bytes {@code from} (inclusive) to {@code to} (exclusive) into an integer, least
     * significant byte first; e.g. {0x34, 0x12} gives 0x1234.
     */
    public static int joinToInt(byte[] bytes, int from, int to) {
        int value = 0;
        // Walks from the highest offset down, so each earlier byte ends up below the later ones.
        // Masking with 0xff keeps a negative byte from sign-extending over the higher bytes.
        for (int i = to - 1; i >= from; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Writes the value into the whole array, least significant byte first; bits that do not fit
     * are dropped (a two-byte array receives the low 16 bits).
     */
    public static void joinToBytes(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits of each shift; e.g. 0x1234 written into two bytes
            // gives {0x34, 0x12}.
            bytes[i] = (byte) (value >> (8 * i));
        }
    }
}
