package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Style of the molecule drawing.
 *
 */
public enum RenderingStyle  {
    /**
     * Wireframe molecule drawing style.
     */
    WIREFRAME, //0
    /**
     * Wire model with atom knobs drawing style.
     */
    WIREKNOBS, //1
    /**
     * Sticks model drawing style.
     */
    STICKS, //2
    /**
     * Ball and stick model drawing style.
     */
    BALLSTICK, //3
    /**
     * Spacefill drawing style.
     */
    SPACEFILL; //4


    /**
     * Returns a lowercase String representation of the style.
     * @return the lowercase name of the style
     */
    @Override
    public String toString() {
        // Lowercase names feed styles(); toRenderingStyle uppercases its input before the valueOf
        // lookup.
        return StringUtil.toLowerCase(super.toString());
    }

    /**
     * Returns the flag for the rendering style field.
     * @return the ordinal shifted to the rendering style offset
     */
    public int toInt() {
        // Stores the ordinal. Example: SPACEFILL gives 4 << 17 = 0x80000. lt and lessOrEquals also
        // depend on this order.
        return ordinal() << getDispOptsOffset();
    }

    /**
     * Sets the rendering style bits in the dispopts integer regarding to this rendering style.
     * @param dispopts the dispopts integer
     * @return the dispopts integer with the rendering style bits
     */
    public int set(int dispopts) {
        // Replaces only bits 17-19 and keeps every other dispopts bit.
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    /**
     * Returns true if this rendering style is less than the given style.
     * @param style rendering style
     * @return true if this rendering style is less than the given style
     */
    public boolean lt(RenderingStyle style) {
        // Compares declaration order, WIREFRAME lowest and SPACEFILL highest. Moving a constant
        // changes these results.
        return ordinal() < style.ordinal();
    }

    /**
     * Returns true if this rendering style is less than or equals to the given style.
     * @param style rendering style
     * @return true if this rendering style is less than or equals to the given style
     */
    public boolean lessOrEquals(RenderingStyle style) {
        return ordinal() <= style.ordinal();
    }


    /**
     * Built on first use and shared by all callers; changing an element changes later results.
     */
    private static String[] styles = null;

    /**
     * Returns an array of the string representations of rendering styles.
     * @return an array of the string representations of rendering styles
     * @see #get(int) get(int)
     */
    public static String[] styles() {
        if (styles == null) {
            RenderingStyle[] vals = RenderingStyle.values();
            styles = new String[vals.length];
            for (int i=0; i<vals.length; i++) {
                styles[i] = vals[i].toString();
            }
        }
        return styles;
    }
    /**
     * Three bits hold values 0-7, but only 0-4 exist. Stored values 5-7 make get throw.
     */
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x7;
    /**
     * Bits 17-19; the mask is 0xE0000. This leaves bit 20 free below AnyBondStyle's bits 21-22.
     */
    private static final int DISPOPTS_OFFSET = 17;

    /**
     * The offset of the style flag in the dispopts.
     * @return the offset
     */
    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    /**
     * Returns the mask for the rendering style field.
     * @return the mask for the rendering style field
     */
    public static int getDispOptsMask() {
        return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
    }

    /**
     * Returns the RenderingStyle from the dispopts integer.
     * @param dispopts the dispopts
     * @return the RenderingStyle of the dispopts integer
     */
    public static RenderingStyle get(int dispopts) {
        // Masked before shifting, so the index is never negative and lies in 0-7.
        int index = ((dispopts & getDispOptsMask()) >> getDispOptsOffset());
        return getFromFlag(index);
    }

    /**
     * Returns the style value specified by named constant <code>str</code>.
     *
     * @param    str   the name of the RenderingStyle to be returned.
     * @return the RenderingStyle with the specified name
     * @throws    IllegalArgumentException   if this enum type has no
     *            constant with the specified name
     */
    public static RenderingStyle toRenderingStyle(String str) {
        return  RenderingStyle.valueOf(StringUtil.toUpperCase(str));
    }

    /**
     * Returns the style of the given flag.
     * @param flag flag
     * @return the style of the given flag
     */
    public static RenderingStyle getFromFlag(int flag) {
        // Only the upper bound is checked here.
        if (flag>=RenderingStyle.values().length) {
            throw new IllegalArgumentException("Invalid dispopts! Rendering style value " + flag + " does not exsits.");
        }
        return RenderingStyle.values()[flag];
    }
}
