package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Style of coordination bond on multicenter atom drawing.
 *
 */
public enum CoordinateBondOnMulticenterStyle {
    /**
     * Solid line style coordination bond.
     */
    SOLID, // 0
    /**
     * Hashed line style coordination bond.
     */
    HASHED; //1

    /**
     * Lowercase name of the style.
     * @return the name of the style
     */
    @Override
    public String toString() {
        // Lowercase names feed styles(); toCoordinateBondStyle accepts them in any case.
        return StringUtil.toLowerCase(super.toString());
    }

    /**
     * Value of the style flag shifted to the given position.
     * @return value of the style flag shifted to the given position
     * @see MolBond#setDispopts(int)
     */
    public int toInt() {
        // The ordinal is the stored value, so reordering constants changes how stored dispopts
        // decode. Example: HASHED gives 1 << 8 = 0x100.
        return ordinal() << getDispOptsOffset();
    }

    /**
     * The flag of the style.
     * @return the flag of the style
     */
    public int toFlag() {
        return ordinal();
    }

    /**
     * Set the dispopts for this coordination bond on multicenter style.
     * @param dispopts the dispopts
     * @return the dispopts
     * @see beldetia.struc.MolBond#setDispopts(int)
     */
    public int set(int dispopts) {
        // Replaces only bit 8 and leaves all other dispopts bits as they were.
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
            CoordinateBondOnMulticenterStyle[] vals = CoordinateBondOnMulticenterStyle.values();
            styles = new String[vals.length];
            for (int i=0; i<vals.length; i++) {
                styles[i] = vals[i].toString();
            }
        }
        return styles;
    }
    /**
     * One bit, which fits exactly the two constants, so get can never throw here.
     */
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x01;
    /**
     * Offset 8; the mask is 0x100. It sits next to CoordinateBondStyle's bit 9, so a third
     * constant would need a wider mask and a new offset.
     */
    private static final int DISPOPTS_OFFSET = 3 + 5;

    /**
     * The offset of the style flag in the dispopts.
     * @return the offset
     */
    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    /**
     *
     * @return the dispopts mask of the coordinate bond on multicenter style field
     */
    public static int getDispOptsMask() {
        return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
    }

    /**
     * Returns the CoordinateBondOnMulticenterStyle value of the field in the dispopts integer.
     * @param dispopts the dispopts integer
     * @return the coordinate bond on multicenter style value from the dispopts
     * @throws IllegalArgumentException, if the found ordinal is not in range
     */
    public static CoordinateBondOnMulticenterStyle get(int dispopts) {
        // Masking leaves only 0 or 1 before the shift, so getFromFlag always finds a constant.
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    /**
     * Returns the coordinate bond on multicenter style of the given flag.
     * @param flag the flag for the style
     * @return the coordinate bond on multicenter style of the given flag
     * @throws IllegalArgumentException, if the flag is not in range
     */
    public static CoordinateBondOnMulticenterStyle getFromFlag(int flag) {
        // Negative and too-large flags both throw.
        if (flag>=0 && flag<CoordinateBondOnMulticenterStyle.values().length) {
            return CoordinateBondOnMulticenterStyle.values()[flag];
        }
        throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond On Multicenter style value " + flag + " does not exsits.");
    }

    /**
     * Returns the style value specified by named constant <code>str</code>.
     *
     * @param    str   the name of the CoordinateBondOnMulticenterStyle to be returned.
     * @return the CoordinateBondOnMulticenterStyle with the specified name
     * @throws    IllegalArgumentException   if this enum type has no
     *            constant with the specified name
     */
    public static CoordinateBondOnMulticenterStyle toCoordinateBondStyle(String str) {
        return  CoordinateBondOnMulticenterStyle.valueOf(StringUtil.toUpperCase(str));
    }

    /**
     * get the number of coordinate bond on multicenter style values
     * @return the number of coordinate bond on multicenter style values
     */
    public static int getValueCount() {
        return CoordinateBondOnMulticenterStyle.values().length;
    }
}
