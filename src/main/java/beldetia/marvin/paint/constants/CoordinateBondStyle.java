package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Coordinate bond drawing style.
 *
 */
public enum CoordinateBondStyle {
    /**
     * Solid line style coordinate bond.
     */
    SOLID, //0
    /**
     * Arrow style coordinate bond.
     */
    ARROW; //1

    /**
     * Lowercase name of the style.
     * @return the name of the style
     */
    @Override
    public String toString() {
        // Lowercase names feed styles(); toCoordinateBondStyle uppercases its input before the
        // lookup.
        return StringUtil.toLowerCase(super.toString());
    }

    /**
     * Value of the style flag shifted to the position.
     * @return value of the style flag shifted to the position
     * @see MolBond#setDispopts(int)
     */
    public int toInt() {
        // Stores the ordinal. Example: ARROW gives 1 << 9 = 0x200. Reordering the constants flips
        // stored values.
        return ordinal() << getDispOptsOffset();
    }

    /**
     * The ordinal of the style flag.
     * @return the ordinal of the style flag
     */
    public int toFlag() {
        return ordinal();
    }

    /**
     * Set the dispopts for this coordinate bond style.
     * @param dispopts the dispopts
     * @return the dispopts
     * @see beldetia.struc.MolBond#setDispopts(int)
     */
    public int set(int dispopts) {
        // Replaces only bit 9 and keeps the rest of dispopts.
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    /**
     * Built on first use and shared by all callers; changing an element changes later results.
     */
    private static String[] styles = null;

    /**
     * Returns an array of the string representations of coordinate bond drawing styles.
     * @return an array of the string representations of coordinate bond drawing styles
     * @see #getFromFlag(int) valueOf(int)
     */
    public static String[] styles() {
        if (styles == null) {
            CoordinateBondStyle[] vals = CoordinateBondStyle.values();
            styles = new String[vals.length];
            for (int i=0; i<vals.length; i++) {
                styles[i] = vals[i].toString();
            }
        }
        return styles;
    }
    /**
     * One bit holds both constants. A third constant would also need the mask widened.
     */
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x01;
    /**
     * Offset 9; the mask is 0x200. It sits right above CoordinateBondOnMulticenterStyle's bit 8.
     */
    private static final int DISPOPTS_OFFSET = 4 + 5;

    /**
     * The offset of the ordinal of the style in the dispopts.
     * @return the offset
     */
    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }
    /**
     *
     * @return the dispopts mask of the coordinate bond style field
     */
    public static int getDispOptsMask() {
        return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
    }

    /**
     * Returns the CoordinateBondStyle value of the field in the dispopts integer.
     * @param dispopts the dispopts integer
     * @return the coordinate bond style value from the dispopts
     * @throws IllegalArgumentException, if the found ordinal is not in range
     */
    public static CoordinateBondStyle get(int dispopts) {
        // The result is only ever 0 or 1, both valid.
        int index = ((dispopts & getDispOptsMask()) >> getDispOptsOffset());
        return getFromFlag(index);
    }

    /**
     * Returns the Coordinate bond style of the given index.
     * @param flag the flag for the style
     * @return the coordinate bond style
     * @throws IllegalArgumentException, if the flag is not in range
     */
    public static CoordinateBondStyle getFromFlag(int flag) {
        if (flag >= 0 && flag<CoordinateBondStyle.values().length) {
            return CoordinateBondStyle.values()[flag];
        }
        throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond style value " + flag + " does not exsits.");
    }

    /**
     * Returns the style value specified by named constant <code>str</code>.
     *
     * @param    str   the name of the CoordinateBondStyle to be returned.
     * @return the CoordinateBondStyle with the specified name
     * @throws    IllegalArgumentException   if this enum type has no
     *            constant with the specified name
     */
    public static CoordinateBondStyle toCoordinateBondStyle(String str) {
        return  CoordinateBondStyle.valueOf(StringUtil.toUpperCase(str));
    }

    /**
     * get the number of coordinate bond style values
     * @return the number of coordinate bond style values
     */
    public static int getValueCount() {
        return CoordinateBondStyle.values().length;
    }
}
