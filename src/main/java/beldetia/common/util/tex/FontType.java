package beldetia.common.util.tex;

/**
 * The fonts that labels are drawn with.
 */
public enum FontType {
    /** The font of atom labels. */
    Normal,
    /** The bold variant of the label font. */
    Bold,
    /** The smaller font of indexes, such as bond orders and subscripts. */
    Small
}
