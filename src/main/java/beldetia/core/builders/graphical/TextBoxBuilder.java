package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.util.Set;

/**
 * Builds a text box: its text, the fonts and colors of ranges of the text, its alignment and
 * its corners.
 */
public interface TextBoxBuilder {

    /** Font styles of a text range. */
    enum FontStyle {
        /**
         * A range can carry several styles at once, because setSelectedFont takes a set of them.
         */
        PLAIN, BOLD, ITALIC, SUPERSCRIPT, SUBSCRIPT
    }

    /** Horizontal text alignment. */
    enum HorizontalAlignment {
        /**
         * Given together with a vertical value through setAlignment.
         */
        LEFT, CENTER, RIGHT
    }

    /** Vertical text alignment. */
    enum VerticalAlignment {
        /**
         * Given together with a horizontal value through setAlignment.
         */
        TOP, CENTER, BOTTOM
    }

    /** Appends text. */
    void addText(String text);

    /**
     * Selects the text range the following font settings apply to.
     *
     * @param start index of the first character
     * @param end index after the last character, or -1 for the end of the text
     */
    void selectText(int start, int end);

    /** Sets the font of the selected text. */
    void setSelectedFont(String family, Set<FontStyle> styles, int size);

    /** Sets the color of the selected text. */
    void setSelectedFontColor(Color color);

    /** Sets the alignment of the text in the box. */
    void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal);

    /** Sets the top left corner of the box. */
    void setTopLeftCoordinate(DPoint3 p);

    /** Sets the bottom right corner of the box. */
    void setBottomRightCoordinate(DPoint3 p);

    /** Adds the text box to the document. */
    void add();
}
