package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.util.Properties;

/**
 * The style new text boxes get: font name, size, bold and italic, colour and alignment, read from
 * style properties (fontName, fontSize, isBold, isItalic, fontColor as "#RRGGBB",
 * horizontalAlignment, verticalAlignment); missing values fall back to 10 pt plain SansSerif,
 * black, left and top.
 */
public class TextStyle {

    /** Horizontal placement of the text in its box. */
    public enum HorizontalAlignment {
        LEFT(MTextBox.ALIGN_START), CENTER(MTextBox.ALIGN_CENTER), RIGHT(MTextBox.ALIGN_END);

        private final int value;

        HorizontalAlignment(int value) {
            this.value = value;
        }
    }

    /** Vertical placement of the text in its box. */
    public enum VerticalAlignment {
        TOP(MTextBox.ALIGN_START), CENTER(MTextBox.ALIGN_CENTER), BOTTOM(MTextBox.ALIGN_END);

        private final int value;

        VerticalAlignment(int value) {
            this.value = value;
        }
    }

    private final Properties props;

    public TextStyle(Properties props) {
        // A null argument becomes an empty set of properties, so every getter then returns its
        // default.
        this.props = props != null ? props : new Properties();
    }

    /** A copy of the style's properties. */
    public Properties getAsProperties() {
        Properties p = new Properties();
        p.putAll(props);
        return p;
    }

    public MFont getFont() {
        // A missing isBold or isItalic counts as false; with both true the style is Font.BOLD |
        // Font.ITALIC.
        int style = (Boolean.parseBoolean(props.getProperty("isBold")) ? Font.BOLD : 0)
                | (Boolean.parseBoolean(props.getProperty("isItalic")) ? Font.ITALIC : 0);
        // A fontSize that is not a number throws NumberFormatException.
        double size = Double.parseDouble(props.getProperty("fontSize", "10"));
        return new MFont(props.getProperty("fontName", "SansSerif"), style, size);
    }

    public Color getFontColor() {
        String c = props.getProperty("fontColor", "#000000");
        // The first character (the '#') is dropped and the rest is read as hex RGB: "#FF0000"
        // gives 0xFF0000, which is opaque red.
        return new Color(Integer.parseInt(c.substring(1), 16));
    }

    /** The horizontal alignment as an {@link MTextBox} alignment constant. */
    public int getHorizontalAlignment() {
        // Matching ignores case, so "center" gives CENTER. A name that is not a constant throws
        // IllegalArgumentException.
        return HorizontalAlignment.valueOf(props.getProperty("horizontalAlignment", "LEFT").toUpperCase()).value;
    }

    /** The vertical alignment as an {@link MTextBox} alignment constant. */
    public int getVerticalAlignment() {
        return VerticalAlignment.valueOf(props.getProperty("verticalAlignment", "TOP").toUpperCase()).value;
    }
}
