package beldetia.marvin.paint.constants;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.StringUtil;

/**
 * Any bond drawing style.
 *
 */
public enum AnyBondStyle {
    /**
     * Auto style for any bond.
     */
    AUTO, //0
    /**
     * Dashed style bond.
     */
    DASHED, //1
    /**
     * Solid line style bond.
     */
    SOLID; //2


    /**
     * Returns a lowercase String representation of the style.
     * @return the lowercase name of the style
     */
    @Override
    public String toString() {
        // The lowercase names are what styles() lists; toAnyBondStyle uppercases its input again,
        // so the round trip works for any case.
        return StringUtil.toLowerCase(super.toString());
    }

    /**
     * Returns the dispopts integer where only the position of the
     * any bond style field is set.
     * @return the dispopts integer
     * @see MolBond#setDispopts(int)
     */
    public int toInt() {
        // The ordinal is the stored value, so reordering the constants changes what existing
        // dispopts decode to. Example: SOLID gives 2 << 21 = 0x400000.
        return ordinal() << getDispOptsOffset();
    }

    /**
     * Returns the flag of the any bond style.
     * @return the flag of the any bond style
     */
    public int toFlag() {
        return ordinal();
    }

    /**
     * Set the dispopts for this any bond style.
     * @param dispopts the dispopts
     * @return the dispopts
     * @see beldetia.struc.MolBond#setDispopts(int)
     */
    public int set(int dispopts) {
        // Clears only bits 21-22 and keeps every other dispopts bit. Example: set(0xFFFFFFFF) on
        // DASHED gives 0xFFBFFFFF.
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    /**
     * Built on first use and then shared. Every caller gets this same array, so writing into it
     * changes later results.
     */
    private static String[] styles = null;

    /**
     * Returns an array of the string representations of any bond styleflags.
     * @return an array of the string representations of any bond style flags
     * @see #getFromFlag(int) valueOf(int)
     */
    public static String[] styles() {
        if (styles == null) {
            AnyBondStyle[] vals = AnyBondStyle.values();
            styles = new String[vals.length];
            for (int i=0; i<vals.length; i++) {
                styles[i] = vals[i].toString();
            }
        }
        return styles;
    }

    /**
     * Two bits hold values 0-3, but only 0-2 exist. A stored 3 makes get throw.
     */
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x3;

    /**
     * The field covers bits 21-22. The other style enums use bits 8, 9 and 17-19, so the fields do
     * not overlap.
     */
    private static final int DISPOPTS_OFFSET = 21;

    /**
     *
     * @return the offset in dispopts
     */
    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    /**
     *
     * @return the dispopts mask of the any bond style field
     */
    public static int getDispOptsMask() {
        return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
    }

    /**
     * Returns the AnyBondStyle value of the field in the dispopts integer.
     * @param dispopts the dispopts integer
     * @return the any bond style value from the dispopts
     * @throws IllegalArgumentException, if the found ordinal is not in range
     */
    public static AnyBondStyle get(int dispopts) {
        // Mask first, then shift, so the index is always 0-3. The mask stays below bit 31, so the
        // signed shift never brings in sign bits.
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    /**
     * Returns the any bond style value corcering to the flag.
     * @param flag the flag for the any bond style
     * @return the any bond style of the flag
     * @throws IllegalArgumentException, if the flag is not in range
     */
    public static AnyBondStyle getFromFlag(int flag) {
        // Checks both bounds, so negative flags also throw instead of causing an index error.
        if (flag>=0 && flag<AnyBondStyle.values().length) {
            return AnyBondStyle.values()[flag];
        }
        throw new IllegalArgumentException("Invalid dispopts! Any Bond style value " + flag + " does not exsits.");
    }

    /**
     * Returns the style value specified by named constant <code>str</code>.
     *
     * @param    str   the name of the AnyBondStyle to be returned.
     * @return the AnyBondStyle with the specified name
     * @throws    IllegalArgumentException   if this enum type has no
     *            constant with the specified name
     */
    public static AnyBondStyle toAnyBondStyle(String str) {
        return  AnyBondStyle.valueOf(StringUtil.toUpperCase(str));
    }

    /**
     * get the number of any bond style values
     * @return the number of any bond style values
     */
    public static int getValueCount() {
        return AnyBondStyle.values().length;
    }

    /**
     * Returns the any bond style regarding to the properties of the bond
     * @param bond the bond
     * @return the any bond style
     */
    public static AnyBondStyle getStyleFromPropertiesOf(MolBond bond) {
        boolean anyBondIsSolidLine = false;
        // Walks up through Molecule parents only. The first parent that has the property decides,
        // and nearer parents win over outer ones.
        for (MoleculeGraph p = bond.getParent(); p!=null && p instanceof Molecule; p=p.getParent()) {
            String s = MPropHandler.convertToString(p.properties(), "anyBondsFromCoords");
            if (s!=null) {
                // Only the exact string "true" selects a solid line. Any other value stops the
                // search and gives DASHED.
                anyBondIsSolidLine = s.equals("true");
                break;
            }
        }
        // Never returns AUTO. With no property anywhere the result is DASHED.
        if (anyBondIsSolidLine) return AnyBondStyle.SOLID;
        return AnyBondStyle.DASHED;
    }
}
