/*
 * Reads one text box node's properties into a TextBoxBuilder, and adds the box only at the end of
 * parse(). parse() walks the node's properties and sends key 13 to parseCoordinate, key 21 to
 * parseText and key 88 to parseColor, skipping all other keys. The handlers share state through
 * fields. parseColor replaces fontColor, which parseText then applies per character. parseText
 * sets textBoxSize and the two plus flags, which parseCoordinate and parse() read afterwards. The
 * result therefore depends on the order in which the iterator yields the keys.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A {@link TextBoxBuilder} builder is used to parse a TextBox object from a
 * {@link SkcTreeNode}.
 *
 * @see TextBoxBuilder
 * @see SkcTreeNode
 *
 */
public class SkcTextBoxParser {

    private final transient TextBoxBuilder builder;
    private final transient SkcTreeNode node;
    /**
     * Starts as the caller's color and is replaced by a key-88 property; characters get the new
     * color only from a parseText call that runs after the replacement.
     */
    private transient Color fontColor;
    /**
     * With reaction set, a text of exactly "+" sets reactionPlus instead of plus.
     */
    private final transient boolean reaction;
    /**
     * When true, parse() skips builder.add(), so the box is filled in but never added.
     */
    private transient boolean reactionPlus = false;
    /**
     * Stays 0 if no key-21 property is seen, which keeps parse() from adding the box.
     */
    private transient int textBoxSize;
    /**
     * Set for a "+" text outside a reaction; it widens the box in parseCoordinate only if the
     * coordinate property is handled after the text property.
     */
    private transient boolean plus = false;

    /**
     * A {@link TextBoxBuilder} builder is used to parse a TextBox object from a
     * {@link SkcTreeNode}.
     *
     * @param builder
     * @param node
     * @param fontColor
     * @param reaction
     */
    public SkcTextBoxParser(TextBoxBuilder builder, SkcTreeNode node, Color fontColor, boolean reaction) {
        this.builder = builder;
        this.fontColor = fontColor;
        this.node = node;
        this.reaction = reaction;
    }

    /**
     * Parses the information stored in the fields text, font color and
     * coordinates and then adds the TextBox to the {@link TextBoxBuilder}.
     *
     */
    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        Map.Entry<Integer, byte[]> entry;
        while (propertyIterator.hasNext()) {
            entry = propertyIterator.next();
            switch (entry.getKey()) {
                case 13:
                    parseCoordinate(entry.getValue());
                    break;

                case 21:
                    parseText(entry.getValue());
                    break;

                case 88:
                    parseColor(entry.getValue());
                    break;

                default:
                    break;
            }
        }
        // Adds the box only if its text property reported a size of at least 50 and it is not a
        // reaction "+"; a node with coordinates and color but no text is never added.
        if (!reactionPlus && textBoxSize >= 50) {
            this.builder.add();
        }
    }

    private void parseColor(byte[] values) {
        this.fontColor = SkcParserUtil.parseColor(values);

        // The range 0 to -1 is handed to the builder before the color is set; text added by a
        // later parseText gets the new color through the fontColor field instead.
        this.builder.selectText(0, -1);
        this.builder.setSelectedFontColor(this.fontColor);
    }

    private void parseText(byte[] values) {
        // The first two bytes hold the size; below 50 nothing else is read, but the value is still
        // kept for parse().
        this.textBoxSize = ConversionUtil.joinToInt(values, 0, 2);
        if (this.textBoxSize < 50) { // Empty TextBox
            return;
        }
        int alignment = ConversionUtil.joinToInt(values, 26, 28);
        // Nine codes map to a vertical and horizontal alignment pair; any other code leaves the
        // builder's alignment as it was.
        switch (alignment) {
            case 17:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP,
                                          TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 18:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP,
                                          TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 20:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP,
                                          TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 33:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER,
                                          TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 34:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER,
                                          TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 36:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER,
                                          TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 65:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM,
                                          TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 66:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM,
                                          TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 68:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM,
                                          TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
        }

        // Each font entry takes 35 bytes starting at offset 28, and this check keeps every entry
        // inside the array. For example, count 2 needs at least 28 + 70 = 98 bytes, and the last
        // entry's size field ends exactly there. When the check fails, no text is added at all.
        int count = ConversionUtil.joinToInt(values, 18, 20);
        if (count < 0 || 28L + (long) count * 35 > values.length) {
            return;
        }

        String[] family = new String[count];
        int[] fontSize = new int[count];
        @SuppressWarnings("unchecked")
        Set<TextBoxBuilder.FontStyle>[] fontStyle = new Set[count];
        for (int i = 0; i < count; i++) {
            family[i] = SkcParserUtil.readFont(Arrays.copyOfRange(values, 28 + 0 + i * 35, 50 + i * 35));
            // The size is stored in tenths and truncated by integer division, so 125 becomes 12.
            fontSize[i] = ConversionUtil.joinToInt(values, 61 + i * 35, 63 + i * 35) / 10;
            // The style is a single byte just before the size field.
            int style = ConversionUtil.joinToInt(values, 60 + i * 35, 61 + i * 35);
            fontStyle[i] = convertToFontStyle(style);
        }
        int textLength = ConversionUtil.joinToInt(values, 14, 16);
        // The text data starts where the last font entry ends, at 63 + (count - 1) * 35; with
        // count 1 that is 63, and with count 0 it is 28.
        String text = SkcParserUtil.readDataText(values, 63 + (count - 1) * 35, textLength);
        // Only a text of exactly "+" sets a flag, and it sets at most one of the two.
        if (text.equals("+") && reaction) {
            this.reactionPlus = true;
        } else if (text.equals("+")) {
            this.plus = true;
        }
        int[] styleIndexes = SkcParserUtil.readTextSyteIndexes(values, 63 + (count - 1) * 35, textLength);
        this.builder.addText(text);
        // Per-character styling happens only when there is one style index per character;
        // otherwise the text keeps the builder's current settings.
        if (text.length() == styleIndexes.length) {
            fixWhitespaceStyleIndexes(text, styleIndexes);
            for (int i = 0; i < styleIndexes.length; i++) {
                // Each one-character range gets the current fontColor, and gets a font only when
                // its index points at one of the parsed entries.
                this.builder.selectText(i, i + 1);
                this.builder.setSelectedFontColor(this.fontColor);
                int styleIndex = styleIndexes[i];
                if (styleIndex >= 0 && styleIndex < count) {
                    this.builder.setSelectedFont(family[styleIndex], fontStyle[styleIndex], fontSize[styleIndex]);
                }
            }
        }
    }

    /**
     * Working left to right, each whitespace after the first character copies its left neighbour's
     * index, so runs of spaces chain: [0,1,1,2] for "a  b" becomes [0,0,0,2]. Index 0 is never
     * changed.
     */
    private void fixWhitespaceStyleIndexes(String text, int[] styleIndexes) {
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                styleIndexes[i] = styleIndexes[i - 1];
            }
        }

    }

    private Set<TextBoxBuilder.FontStyle> convertToFontStyle(int style) {
        Set<TextBoxBuilder.FontStyle> result = EnumSet.noneOf(TextBoxBuilder.FontStyle.class);
        // Zero gives PLAIN alone. Otherwise bits 1, 2, 8 and 16 add BOLD, ITALIC, SUPERSCRIPT and
        // SUBSCRIPT, so 3 gives BOLD and ITALIC, and a value with none of these bits, such as 4,
        // gives an empty set.
        if (style == 0) {
            result.add(TextBoxBuilder.FontStyle.PLAIN);
            return result;
        }
        if ((style & 1) != 0) {
            result.add(TextBoxBuilder.FontStyle.BOLD);
        }
        if ((style & 2) != 0) {
            result.add(TextBoxBuilder.FontStyle.ITALIC);
        }
        if ((style & 8) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUPERSCRIPT);
        }
        if ((style & 16) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUBSCRIPT);
        }

        return result;
    }

    private void parseCoordinate(byte[] values) {
        // Four two-byte values give the top-left and bottom-right corners before scaling.
        double xTL = ConversionUtil.joinToInt(values, 0, 2);
        double yTL = ConversionUtil.joinToInt(values, 2, 4);
        double xBR = ConversionUtil.joinToInt(values, 4, 6);
        double yBR = ConversionUtil.joinToInt(values, 6, 8);
        // A "+" box grows by 100 on each side before scaling, so (200,300)-(400,500) becomes
        // (100,200)-(500,600).
        if (plus) {
            xTL -= 100;
            yTL -= 100;
            xBR += 100;
            yBR += 100;
        }
        DPoint3 topLeft = SkcParserUtil.scale(xTL, yTL, 0.0);
        DPoint3 bottomRight = SkcParserUtil.scale(xBR, yBR, 0.0);
        this.builder.setTopLeftCoordinate(topLeft);
        this.builder.setBottomRightCoordinate(bottomRight);
    }
}
