package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.AtomPropertyType;
import beldetia.struc.PeriodicSystem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chemistry tables and constants of the SKC export.
 */
public class ChemUtil {

    /**
     * Labels that are written as pseudo atom symbols (property 232), which the import turns back
     * into pseudo atoms: the three-letter amino acid codes.
     */
    public static final List<String> pseudoAtoms =
            Collections.unmodifiableList(new ArrayList<>(AtomPropertyType.aminoAcids));

    /**
     * Template of the free text property (21) of a reaction "+" sign, in the layout the import's
     * text box parser reads: bytes 0-1 the record size (65), 14-15 the text length (1), 18-19 the
     * number of font records (1), 26-27 the alignment (top, centered), then one 35-byte font
     * record from byte 28 (family "Arial" zero-padded to 22 bytes, style byte at 60, size in
     * tenths of a point at 61-62, filled in by the exporter), then the text as (character,
     * font index) byte pairs. All numbers are little-endian.
     */
    public static final byte[] baseReactionData = createPlusTemplate();

    /** Symbols of the SKC atom type codes that are not plain atomic numbers. */
    private static final Map<Integer, String> SPECIAL_TYPES = new HashMap<>();

    static {
        // These codes lie above the element range; they are reached only when the code gives no
        // element symbol.
        SPECIAL_TYPES.put(0x84, "H+");
        SPECIAL_TYPES.put(0x85, "H2");
        SPECIAL_TYPES.put(0x9f, "Pol");
        SPECIAL_TYPES.put(0xa0, "Mod");
        SPECIAL_TYPES.put(0x101, "Q");
        SPECIAL_TYPES.put(0x102, "A");
        SPECIAL_TYPES.put(0x103, "*");
        // 0x10e and 0x10f equal getFactorValue(7, -14) and getFactorValue(7, -15).
        SPECIAL_TYPES.put(0x10e, "L");
        SPECIAL_TYPES.put(0x10f, "!L");
        SPECIAL_TYPES.put(0x113, "R#");
    }

    private ChemUtil() {
    }

    /**
     * Returns 2<sup>n+1</sup>: getFactorValue(2) = 8 (a byte shift), getFactorValue(3) = 16 (the
     * "top" bit of a text alignment), getFactorValue(7) = 256.
     */
    public static int getFactorValue(int n) {
        // The result is positive only for n from 0 to 29. n = 30 gives Integer.MIN_VALUE, and
        // larger n wrap, because Java uses only the low five bits of the shift count.
        return 1 << (n + 1);
    }

    /**
     * Returns 2<sup>n+1</sup> minus the offset: getFactorValue(7, 1) = 0xff (low byte mask),
     * getFactorValue(15, 256) = 0xff00 (high byte mask), getFactorValue(7, -14) = 0x10e and
     * getFactorValue(7, -15) = 0x10f (the atom list and "not list" type codes),
     * getFactorValue(5, 3) = 61 (offset of the font size in a text record).
     */
    public static int getFactorValue(int n, int offset) {
        return getFactorValue(n) - offset;
    }

    /**
     * Returns the symbol of an SKC atom type code: the element symbol for an atomic number, the
     * query or special symbol for the other known codes, null for an unknown code.
     */
    public static String getAtomSymbolByType(int type) {
        // This keeps the element lookup in range; 0, negative and larger codes go straight to the
        // special table.
        if (type > 0 && type <= PeriodicSystem.getElementCount()) {
            String symbol = PeriodicSystem.getSymbol(type);
            // An element number without a symbol falls back to the special table, which may also
            // return null.
            if (symbol != null && !symbol.isEmpty()) {
                return symbol;
            }
        }
        return SPECIAL_TYPES.get(type);
    }

    private static byte[] createPlusTemplate() {
        byte[] data = new byte[65];
        // The size 65 fits in the low byte; the high byte stays 0.
        data[0] = 65;
        data[14] = 1;
        data[18] = 1;
        // 16 | 2 = 0x12: the top bit plus the centered code 2.
        data[26] = (byte) (getFactorValue(3) | 2);
        byte[] family = "Arial".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(family, 0, data, 28, family.length);
        // (byte) 180 stores 0xB4. Read unsigned, with byte 62 left 0, it is 180 tenths, that is 18
        // pt, until the exporter sets the size.
        data[61] = (byte) 180;
        // The only text character; its font index at byte 64 stays 0, the first font record.
        data[63] = '+';
        return data;
    }
}
