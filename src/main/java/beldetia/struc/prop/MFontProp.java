package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

import java.awt.Font;

/**
 * Font property, stored as an {@link MFont}.
 */
public class MFontProp extends MProp {

    private static final long serialVersionUID = -2290740625330172113L;

    private final MFont font;

    public MFontProp(MFont font) {
        this.font = font;
    }

    /**
     * Creates the property from the textual font specification understood by
     * {@link MFont#MFont(String)}.
     */
    public MFontProp(String s) {
        this(new MFont(s));
    }

    /**
     * Creates the property from the family, style and size of an AWT font.
     */
    public MFontProp(Font f) {
        // getSize2D keeps a fractional size such as 10.5, which getSize would give only as a whole
        // number.
        this(new MFont(f.getFamily(), f.getStyle(), f.getSize2D()));
    }

    public MFont getFont() {
        return font;
    }

    @Override
    public String getPropType() {
        return "mfont";
    }

    @Override
    public String getPropXSDType() {
        return "mfont";
    }

    @Override
    public Object getPropValue() {
        return font;
    }

    @Override
    public MProp cloneProp() {
        // The MFont instance is shared, not copied, so the clone and this property refer to one
        // font object.
        return new MFontProp(font);
    }

    @Override
    public String toString() {
        // Throws NullPointerException when the property was built with a null font.
        return font.toString();
    }
}
