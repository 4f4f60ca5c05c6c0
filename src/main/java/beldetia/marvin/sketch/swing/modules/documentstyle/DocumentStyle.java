/*
 * Holds a named drawing style as string properties, plus a unit converter that sets the units in
 * which numeric values are read and written. Each numeric key is stored in one of three units
 * (angstrom, CC unit, pt): getDoubleProperty turns the stored number into pt and then passes it
 * through the converter, and setDoubleProperty runs the reverse steps. containsSimilarSettings
 * compares the stored strings directly, so its result does not depend on the converter. The
 * constructors copy values into a fresh Properties object, so later changes to the caller's object
 * do not reach the style.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.converters.CCUnitToAngstromConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToBLPConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.marvin.paint.internal.converters.UnitConverter;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DocumentStyle {

    public static final String CUSTOM_STYLE_NAME = "Custom...";

    public static final String ATOM_FONT_PROPERTY_NAME = "atomFont";
    public static final String ATOM_FONT_SIZE_PROPERTY_NAME = "atomsize";
    public static final String WIRE_THICKNESS_PROPERTY_NAME = "wireThickness";
    public static final String BOND_LENGTH_PROPERTY_NAME = "bondLength";
    public static final String BOLD_BOND_WIDTH_PROPERTY_NAME = "boldBondWidth";
    public static final String BOND_SPACING_PROPERTY_NAME = "bondSpacing";
    public static final String BOND_HASH_SPACING_PROPERTY_NAME = "bondHashSpacing";
    public static final String MARGIN_SIZE_PROPERTY_NAME = "marginSize";

    private static final String ERROR_UNCATEGORIZED_PROPERTY_FOUND = "DocumentStyle ran into an uncategorized double property key: ";

    /**
     * Tolerances for containsSimilarSettings: the coarse one is for font size, bond length, bold
     * width and margin; the fine one is for wire thickness and both spacings.
     */
    private static final double PT_SIZE_PRECISION = 0.01;
    private static final double ATOMIC_SIZE_PRECISION = 0.000001;

    /**
     * getDoubleProperty and setDoubleProperty accept only keys in one of these lists; the atom
     * font and atom size keys are in none, so those methods throw for them.
     */
    private final List<String> angstromBasedProperties = Arrays.asList(new String[] { BOND_SPACING_PROPERTY_NAME });
    private final List<String> ccUnitBasedProperties = Arrays.asList(new String[] { WIRE_THICKNESS_PROPERTY_NAME,
            BOND_HASH_SPACING_PROPERTY_NAME });
    private final List<String> ptBasedProperties = Arrays.asList(new String[] { BOND_LENGTH_PROPERTY_NAME,
            BOLD_BOND_WIDTH_PROPERTY_NAME, MARGIN_SIZE_PROPERTY_NAME });

    private String name;
    private Properties settings;

    private UnitConverter converter;

    /**
     * Set only by setBuiltInStyle or the copy constructor; the other constructors leave it false.
     */
    private boolean isBuiltInStyle = false;



    public DocumentStyle(String name, Properties settings) {
        // The default converter makes applyConverter return pt values unchanged.
        this(name, settings, CCUnitToPtConverter.getInstance());
    }

    public DocumentStyle(String name, Properties settings, UnitConverter converter) {
        this.name = name;
        // Only the eight known keys are copied and extra keys are dropped; every key must be
        // present, because Properties rejects null values.
        this.settings = new Properties();
        this.settings.setProperty(ATOM_FONT_PROPERTY_NAME, settings.getProperty(ATOM_FONT_PROPERTY_NAME));
        this.settings.setProperty(ATOM_FONT_SIZE_PROPERTY_NAME, settings.getProperty(ATOM_FONT_SIZE_PROPERTY_NAME));
        this.settings.setProperty(WIRE_THICKNESS_PROPERTY_NAME, settings.getProperty(WIRE_THICKNESS_PROPERTY_NAME));
        this.settings.setProperty(BOND_LENGTH_PROPERTY_NAME, settings.getProperty(BOND_LENGTH_PROPERTY_NAME));
        this.settings.setProperty(BOLD_BOND_WIDTH_PROPERTY_NAME, settings.getProperty(BOLD_BOND_WIDTH_PROPERTY_NAME));
        this.settings.setProperty(BOND_SPACING_PROPERTY_NAME, settings.getProperty(BOND_SPACING_PROPERTY_NAME));
        this.settings.setProperty(BOND_HASH_SPACING_PROPERTY_NAME,
                settings.getProperty(BOND_HASH_SPACING_PROPERTY_NAME));
        this.settings.setProperty(MARGIN_SIZE_PROPERTY_NAME, settings.getProperty(MARGIN_SIZE_PROPERTY_NAME));
        this.converter = converter;
    }

    public DocumentStyle(DocumentStyle style) {
        this.name = style.name;
        this.settings = new Properties();
        // Copies every key, but shares the same converter instance rather than copying it.
        for (String key : style.settings.stringPropertyNames()) {
            this.settings.setProperty(key, style.settings.getProperty(key));
        }
        this.converter = style.converter;
        this.isBuiltInStyle = style.isBuiltInStyle;
    }

    public void setBuiltInStyle(boolean isBuiltInStyle) {
        this.isBuiltInStyle = isBuiltInStyle;
    }

    public boolean isBuiltInStyle() {
        return isBuiltInStyle;
    }

    public void setUnitConverter(UnitConverter converter) {
        if (converter instanceof CCUnitToBLPConverter) {
            // The base is computed from the stored bond length through the old converter, so it
            // must be taken before the field is reassigned.
            converter.setBase(this.converter.invert(getDoubleProperty(BOND_LENGTH_PROPERTY_NAME)));
        }
        this.converter = converter;
    }

    public UnitConverter getUnitConverter() {
        return converter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Font getFontByProperties(String fontProperty, String sizeProperty) {
        String fontName = settings.getProperty(fontProperty);
        // The stored atom size becomes a font size, rounded to the nearest whole number; the font
        // is always plain.
        long fontSize = Math.round(MolPainterCommon
                .convertAtomSizeToFontSize(Double.parseDouble(settings.getProperty(sizeProperty))));
        return new Font(fontName, Font.PLAIN, (int) fontSize);
    }

    public void setFontByProperties(String fontProperty, String sizeProperty, Font font) {
        // Stores the face name from getFontName, and the size converted back to atom units as a
        // decimal string.
        String fontValue = font.getFontName();
        double sizeValue = MolPainterCommon.convertFontSizeToAtomSize(font.getSize());
        settings.setProperty(fontProperty, fontValue);
        settings.setProperty(sizeProperty, Double.toString(sizeValue));
    }

    public String getProperty(String propertyKey) {
        return settings.getProperty(propertyKey);
    }

    public double getDoubleProperty(String propertyKey) {
        // A missing key makes parseDouble throw; e.g. with the default converter, a pt key stored
        // as "20" returns 20.0, while angstrom and CC-unit values are first converted to pt.
        double storedValue = Double.parseDouble(settings.getProperty(propertyKey));
        if (angstromBasedProperties.contains(propertyKey)) {
            return applyConverter(MolPainterCommon.convertCCUnitToPtSize(CCUnitToAngstromConverter.getInstance()
                    .convert(storedValue)));
        } else if (ccUnitBasedProperties.contains(propertyKey)) {
            return applyConverter(MolPainterCommon.convertCCUnitToPtSize(storedValue));
        } else if (ptBasedProperties.contains(propertyKey)) {
            return applyConverter(storedValue);
        } else {
            throw new IllegalArgumentException(ERROR_UNCATEGORIZED_PROPERTY_FOUND + propertyKey);
        }
    }

    public void setDoubleProperty(String propertyKey, double value) {
        if (angstromBasedProperties.contains(propertyKey)) {
            // Reverses the reading path: the converter's inverse gives CC units, which are then
            // stored as angstroms, as CC units, or as pt depending on the key's category.
            settings.setProperty(propertyKey, Double.toString(CCUnitToAngstromConverter.getInstance().invert(
                    converter.invert(value))));
        } else if (ccUnitBasedProperties.contains(propertyKey)) {
            settings.setProperty(propertyKey, Double.toString(converter.invert(value)));
        } else if (ptBasedProperties.contains(propertyKey)) {
            settings.setProperty(propertyKey,
                    Double.toString(CCUnitToPtConverter.getInstance().convert(converter.invert(value))));
        } else {
            throw new IllegalArgumentException(ERROR_UNCATEGORIZED_PROPERTY_FOUND + propertyKey);
        }
    }

    private double applyConverter(double to) {
        // The input is in pt; any converter other than the default gets the value turned back into
        // CC units first, then converted by that converter.
        if (converter instanceof CCUnitToPtConverter) {
            return to;
        } else {
            return converter.convert(CCUnitToPtConverter.getInstance().invert(to));
        }
    }

    public boolean containsSimilarSettings(DocumentStyle style) {
        // All eight keys must hold values on both styles; the checks stop at the first mismatch.
        return hasSameFontNameProperty(DocumentStyle.ATOM_FONT_PROPERTY_NAME, style)
                && hasSameDoubleProperty(DocumentStyle.ATOM_FONT_SIZE_PROPERTY_NAME, style, PT_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.WIRE_THICKNESS_PROPERTY_NAME, style, ATOMIC_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.BOND_LENGTH_PROPERTY_NAME, style, PT_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.BOLD_BOND_WIDTH_PROPERTY_NAME, style, PT_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.BOND_SPACING_PROPERTY_NAME, style, ATOMIC_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.BOND_HASH_SPACING_PROPERTY_NAME, style, ATOMIC_SIZE_PRECISION)
                && hasSameDoubleProperty(DocumentStyle.MARGIN_SIZE_PROPERTY_NAME, style, PT_SIZE_PRECISION);
    }

    private boolean hasSameFontNameProperty(String propertyKey, DocumentStyle style) {
        String myValue = this.settings.getProperty(propertyKey);
        String otherValue = style.settings.getProperty(propertyKey);
        // A font missing from this system is treated as equal to the fallback family, in either
        // direction, e.g. an uninstalled font on one side and the fallback family name on the
        // other; otherwise names are compared ignoring case.
        if ((!SystemFonts.getSystemFonts().contains(myValue))
                && SystemFonts.DEFAULT_FALLBACK_FONT.getFamily().equalsIgnoreCase(otherValue)) {
            return true;
        }
        if ((!SystemFonts.getSystemFonts().contains(otherValue))
                && SystemFonts.DEFAULT_FALLBACK_FONT.getFamily().equalsIgnoreCase(myValue)) {
            return true;
        }
        return myValue.equalsIgnoreCase(otherValue);
    }

    private boolean hasSameDoubleProperty(String propertyKey, DocumentStyle style, double precision) {
        double d1 = Double.parseDouble(this.settings.getProperty(propertyKey));
        double d2 = Double.parseDouble(style.settings.getProperty(propertyKey));
        // Signs are ignored and the difference must be strictly below the tolerance, e.g. -1.0 and
        // 1.0 match, and 12.0 and 12.009 match at 0.01.
        return Math.abs(Math.abs(d1) - Math.abs(d2)) < precision;
    }

    /**
     * Returns the live Properties object, so changes made through it alter this style directly.
     */
    Properties getSettings() {
        return settings;
    }
}
