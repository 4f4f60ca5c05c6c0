package beldetia.struc.builders;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds an {@link MTextBox}: the text is kept with the color, font and sub/superscript level of
 * each character, and turned into runs of equal attributes when the box is added.
 */
class DefaultTextBoxBuilder implements TextBoxBuilder {

    /** Attributes of one character. */
    private static final class CharStyle {
        final Color color;
        final MFont font;
        final int subLevel;

        CharStyle(Color color, MFont font, int subLevel) {
            this.color = color;
            this.font = font;
            this.subLevel = subLevel;
        }

        MTextAttributes toAttributes() {
            return new MTextAttributes(0, subLevel, color, font, 1.0, 0.0, 0.0);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CharStyle)) {
                return false;
            }
            CharStyle s = (CharStyle) o;
            return Objects.equals(color, s.color) && Objects.equals(font, s.font) && subLevel == s.subLevel;
        }

        @Override
        public int hashCode() {
            return Objects.hash(color, font, subLevel);
        }
    }

    private final Consumer<MObject> target;
    private final MFont defaultFont;
    private final StringBuilder text = new StringBuilder();
    private final List<CharStyle> styles = new ArrayList<>();
    /** Color of the text added after the whole text was selected and colored. */
    private Color baseColor;
    private int selStart;
    private int selEnd;
    private boolean selectAll;
    private VerticalAlignment vertical = VerticalAlignment.TOP;
    private HorizontalAlignment horizontal = HorizontalAlignment.LEFT;
    private DPoint3 topLeft;
    private DPoint3 bottomRight;

    /**
     * @param target receives the text box built by {@link #add()}
     * @param defaultFont the default font of the box's text, or null
     */
    DefaultTextBoxBuilder(Consumer<MObject> target, MFont defaultFont) {
        this.target = target;
        this.defaultFont = defaultFont;
    }

    @Override
    public void addText(String s) {
        text.append(s);
        for (int i = 0; i < s.length(); i++) {
            // New text takes baseColor, so text added after the whole text was recolored keeps
            // that color; its font stays null until a selection sets one.
            styles.add(new CharStyle(baseColor, null, 0));
        }
    }

    @Override
    public void selectText(int start, int end) {
        // Only a start of 0 or less with a negative end counts as the whole text. A negative end
        // reaches to the end and a negative start is clamped to 0; e.g. selectText(-1, -1) selects
        // all.
        selectAll = start <= 0 && end < 0;
        selStart = Math.max(0, start);
        selEnd = end < 0 ? Integer.MAX_VALUE : end;
    }

    @Override
    public void setSelectedFont(String family, Set<FontStyle> fontStyles, int size) {
        int style = Font.PLAIN;
        if (fontStyles.contains(FontStyle.BOLD)) {
            style |= Font.BOLD;
        }
        if (fontStyles.contains(FontStyle.ITALIC)) {
            style |= Font.ITALIC;
        }
        // Superscript wins if both are set; the level is +1, -1 or 0.
        int subLevel = fontStyles.contains(FontStyle.SUPERSCRIPT) ? 1
                : fontStyles.contains(FontStyle.SUBSCRIPT) ? -1 : 0;
        MFont font = new MFont(family, style, size);
        // The range is clamped to the current length, so a selection past the end does not throw
        // and characters added later are not changed. Font and level are replaced; the color is
        // kept.
        for (int i = selStart; i < Math.min(selEnd, styles.size()); i++) {
            styles.set(i, new CharStyle(styles.get(i).color, font, subLevel));
        }
    }

    @Override
    public void setSelectedFontColor(Color color) {
        // Only a whole-text selection also colors text added later.
        if (selectAll) {
            baseColor = color;
        }
        for (int i = selStart; i < Math.min(selEnd, styles.size()); i++) {
            CharStyle s = styles.get(i);
            styles.set(i, new CharStyle(color, s.font, s.subLevel));
        }
    }

    @Override
    public void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    @Override
    public void setTopLeftCoordinate(DPoint3 p) {
        this.topLeft = p;
    }

    @Override
    public void setBottomRightCoordinate(DPoint3 p) {
        this.bottomRight = p;
    }

    @Override
    public void add() {
        target.accept(build());
    }

    /** Makes the text box. */
    MTextBox build() {
        MTextBox box = new MTextBox();
        MTextDocument doc = new MTextDocument();
        if (defaultFont != null) {
            doc.setDefaultFont(defaultFont);
        }
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            // The i == length test comes first, so styles.get never reads past the end; addText
            // keeps styles the same length as text. Runs of equal style become one append: 'H2O'
            // with only '2' subscripted gives 'H', '2', 'O'. Empty text appends nothing.
            if (i == text.length() || !styles.get(i).equals(styles.get(start))) {
                doc.append(text.substring(start, i), styles.get(start).toAttributes());
                start = i;
            }
        }
        box.setDocument(doc);
        // Corners are set only when both were given; a single corner is ignored.
        if (topLeft != null && bottomRight != null) {
            box.setCorners(new MPoint(topLeft), new MPoint(bottomRight));
        }
        // Any alignment other than LEFT or CENTER (TOP or CENTER below) maps to ALIGN_END.
        box.setHorizontalAlignment(horizontal == HorizontalAlignment.LEFT ? MTextBox.ALIGN_START
                : horizontal == HorizontalAlignment.CENTER ? MTextBox.ALIGN_CENTER : MTextBox.ALIGN_END);
        box.setVerticalAlignment(vertical == VerticalAlignment.TOP ? MTextBox.ALIGN_START
                : vertical == VerticalAlignment.CENTER ? MTextBox.ALIGN_CENTER : MTextBox.ALIGN_END);
        // The box color is set only after a whole-text color; every run carries its own color
        // either way.
        if (baseColor != null) {
            box.setColor(baseColor);
        }
        return box;
    }
}
