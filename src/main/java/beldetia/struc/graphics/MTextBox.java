package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Rectangle holding formatted text ({@link MTextDocument}) with an editing cursor and selection.
 * The painter lays the text out: it fills the line list, the current width and height (in text
 * units, points of the font) and the cursor row and column.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Alignment values: left or top. */
    public static final int ALIGN_START = 0;
    /** Alignment values: center. */
    public static final int ALIGN_CENTER = 1;
    /** Alignment values: right or bottom. */
    public static final int ALIGN_END = 2;

    /** Length in molecule coordinates of one text unit at the default bond length. */
    public static final double TEXT_UNIT = 0.055;

    /** A line may be broken after these characters. */
    private static final String BREAKING_CHARS = " \t-";
    /** A line may be broken before these characters. */
    private static final String PRE_BREAKING_CHARS = "([{";

    private MTextDocument document = new MTextDocument();
    private List<MTextDocument.Portion> lines = new ArrayList<MTextDocument.Portion>();
    private int cursorPos;
    private int selectionAnchor;
    private int cursorRow;
    private int cursorColumn;
    private double currentWidth;
    private double currentHeight;
    private double minimumHeight;
    private boolean minimumHeightSet;
    private boolean autoSize;
    private boolean autoHeight;
    private boolean editable = true;
    private int horizontalAlignment = ALIGN_START;
    private int verticalAlignment = ALIGN_START;
    /**
     * Not serialized: after deserialization it is null until the next layout, and
     * determinePosition then returns the text end.
     */
    private transient FontMetrics defaultFontMetrics;

    {
        // text boxes have no frame unless one is set
        setThickness(0);
    }

    /**
     * Creates an empty box with all corners at the origin.
     */
    public MTextBox() {
    }

    @Override
    public MTextBox clone() {
        // The cursor, selection and layout sizes are copied as they are.
        MTextBox b = (MTextBox) super.clone();
        // The copy gets its own document, so edits to one box never show in the other.
        b.document = document.clone();
        // Portions are bound to the document they were made from, so the old lines would read the
        // original text; the copy is laid out again.
        b.lines = new ArrayList<MTextDocument.Portion>();
        return b;
    }

    public MTextDocument getTextDocument() {
        return document;
    }

    /**
     * Replaces the text with a copy of <code>doc</code> and puts the cursor to its end.
     */
    public void setDocument(MTextDocument doc) {
        // Copied so that later edits of doc by the caller do not reach the box. The old lines
        // refer to the replaced document and are dropped.
        document = doc.clone();
        lines.clear();
        // select false also collapses the selection. With no lines the row is 0 and the column is
        // the text length.
        setCursorPos(document.length(), false);
    }

    /**
     * Returns the text without formatting.
     */
    public String getText() {
        return document.getPlainText();
    }

    /**
     * Returns whether the box has no text.
     */
    @Override
    public boolean isEmpty() {
        return document.length() == 0;
    }

    /**
     * Replaces the content with the plain text, in the default font.
     */
    public void setText(String s) {
        MTextDocument d = new MTextDocument();
        // Keeps the default font across the replacement.
        d.setDefaultFont(document.getDefaultFont());
        d.setPlainText(s);
        setDocument(d);
    }

    /**
     * Returns an attribute as text: "text" is the formatted text in a small HTML subset (see
     * {@link #setAttribute(String, String)}); other names give null.
     */
    public String getAttribute(String name) {
        return "text".equals(name) ? TextMarkup.toMarkup(document) : null;
    }

    /**
     * Sets an attribute given as text. "text" replaces the content; it may hold the tags
     * &lt;sub&gt;, &lt;sup&gt;, &lt;b&gt;, &lt;i&gt; and &lt;br&gt; and the entities &amp;lt;,
     * &amp;gt;, &amp;amp;, &amp;nbsp;, other tags are dropped. Other names are ignored.
     */
    public void setAttribute(String name, String value) {
        if ("text".equals(name)) {
            MTextDocument d = new MTextDocument();
            d.setDefaultFont(document.getDefaultFont());
            TextMarkup.insertMarkup(d, 0, value);
            // d is freshly built here, so it is used without a copy; the rest mirrors setDocument.
            document = d;
            lines.clear();
            setCursorPos(document.length(), false);
        }
    }

    public MFont getBaseFont() {
        return document.getDefaultFont();
    }

    /**
     * Returns the size of the default font.
     */
    public double getFontScale() {
        return document.getDefaultFont().getSizeDouble();
    }

    /**
     * Sets the size of the default font.
     */
    public void setFontScale(double size) {
        MFont f = document.getDefaultFont();
        // The default font is replaced by a new MFont rather than changed.
        document.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), size));
    }

    /**
     * Sets the style ({@link java.awt.Font#BOLD}, {@link java.awt.Font#ITALIC} bits) of the
     * default font.
     */
    public void setBaseFontStyle(int style) {
        MFont f = document.getDefaultFont();
        document.setDefaultFont(new MFont(f.getFamily(), style, f.getSizeDouble()));
    }

    /**
     * Sets the family of the default font.
     */
    public void setBaseFontFamily(String family) {
        MFont f = document.getDefaultFont();
        document.setDefaultFont(new MFont(family, f.getStyle(), f.getSizeDouble()));
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * @param a {@link #ALIGN_START}, {@link #ALIGN_CENTER} or {@link #ALIGN_END}
     */
    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * @param a {@link #ALIGN_START}, {@link #ALIGN_CENTER} or {@link #ALIGN_END}
     */
    public void setVerticalAlignment(int a) {
        verticalAlignment = a;
    }

    /**
     * Tells whether the box is resized to its text in both directions.
     */
    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    /**
     * Tells whether the height is to be fitted to the text at the next layout.
     */
    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean b) {
        autoHeight = b;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        editable = b;
    }

    public double getMinimumHeight() {
        return minimumHeight;
    }

    public void setMinimumHeight(double h) {
        minimumHeight = h;
    }

    public boolean isMinimumHeightSet() {
        return minimumHeightSet;
    }

    public void setMinimumHeightSet(boolean b) {
        minimumHeightSet = b;
    }

    /**
     * Returns the width of the text area at the last layout, in text units.
     */
    public double getCurrentWidth() {
        return currentWidth;
    }

    public void setCurrentWidth(double w) {
        currentWidth = w;
    }

    /**
     * Returns the height of the text area at the last layout, in text units.
     */
    public double getCurrentHeight() {
        return currentHeight;
    }

    public void setCurrentHeight(double h) {
        currentHeight = h;
    }

    /**
     * Stores the metrics of the default font at the last layout; pointer positions are mapped to
     * characters with them.
     */
    public void setCurrentDefaultFontMetrics(FontMetrics fm) {
        defaultFontMetrics = fm;
    }

    /**
     * Returns the characters after which a line may be broken.
     */
    public String getBreakingChars() {
        return BREAKING_CHARS;
    }

    /**
     * Returns the characters before which a line may be broken.
     */
    public String getPreBreakingChars() {
        return PRE_BREAKING_CHARS;
    }

    /**
     * Removes the laid out lines.
     */
    public void clearLines() {
        lines.clear();
    }

    /**
     * Appends a laid out line.
     */
    public void addLine(MTextDocument.Portion line) {
        lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }

    public MTextDocument.Portion getLine(int i) {
        return lines.get(i);
    }

    /**
     * Returns the cursor position, the index of the character before which it stands, or -1 for
     * no cursor.
     */
    public int getCursorPos() {
        return cursorPos;
    }

    /**
     * Moves the cursor.
     * @param pos the new position, clamped into the text
     * @param select true to extend the selection to the new position, false to drop it
     */
    public void setCursorPos(int pos, boolean select) {
        // A negative pos becomes 0, one past the end becomes the length.
        cursorPos = Math.max(0, Math.min(pos, document.length()));
        // When extending, the anchor stays put and the selection runs from the anchor to the new
        // cursor, on either side.
        if (!select) {
            selectionAnchor = cursorPos;
        }
        // Before the first layout the whole text counts as row 0.
        if (!lines.isEmpty()) {
            cursorRow = rowOf(cursorPos);
            cursorColumn = cursorPos - lines.get(cursorRow).getStartPos();
        } else {
            cursorRow = 0;
            cursorColumn = cursorPos;
        }
    }

    public int getCursorRow() {
        return cursorRow;
    }

    /**
     * Sets the cursor row, the column becomes the cursor position counted from the start of the
     * row (the text start if the row is not laid out yet).
     */
    public void setCursorRow(int row) {
        cursorRow = row;
        // A row not laid out yet is counted from the text start.
        int start = row < lines.size() ? lines.get(row).getStartPos() : 0;
        cursorColumn = cursorPos - start;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    /**
     * Called during the layout when a new line starts at <code>lineStart</code> after the lines
     * added so far: if the cursor is beyond it, it gets into that line.
     */
    public void setRowAndColumn0(int lineStart) {
        // The layout calls this for each line start in order, so the last start at or before the
        // cursor wins. Lines starting at 0, 10 and 20 with the cursor at 15 give row 1, column 5.
        if (cursorPos >= lineStart) {
            cursorRow = lines.size();
            cursorColumn = cursorPos - lineStart;
        }
    }

    public boolean hasSelection() {
        // The selection is empty exactly when the anchor equals the cursor.
        return selectionAnchor != cursorPos;
    }

    public int getSelectionStartRow() {
        return rowOf(Math.min(selectionAnchor, cursorPos));
    }

    public int getSelectionStartColumn() {
        return columnOf(Math.min(selectionAnchor, cursorPos));
    }

    public int getSelectionEndRow() {
        return rowOf(Math.max(selectionAnchor, cursorPos));
    }

    public int getSelectionEndColumn() {
        return columnOf(Math.max(selectionAnchor, cursorPos));
    }

    /**
     * Returns the selected part of the text as a new document, null if nothing is selected.
     */
    public MTextDocument getSelectedDocument() {
        if (!hasSelection()) {
            return null;
        }
        // The anchor may be before or after the cursor, so the range is ordered first.
        return document.subDocument(Math.min(selectionAnchor, cursorPos), Math.max(selectionAnchor, cursorPos));
    }

    /**
     * Returns the attributes that text typed at the cursor gets, those of the character before
     * it (of the first character at the start), or null for an empty text.
     */
    public MTextAttributes getTextAttributesAtCursor() {
        if (document.length() == 0) {
            return null;
        }
        // At position 0 the first character is used, hence the max with 0.
        return document.getSection(document.getSectionIndexOfCharAt(Math.max(cursorPos - 1, 0))).getAttributes();
    }

    /**
     * Returns the index of the last section of normal (not sub- or superscript) text before the
     * cursor, or -1 if there is none.
     */
    public int getPreviousNormalTextSectionIndex() {
        // Walks back from the section before the cursor to the first section.
        for (int k = document.getSectionIndexOfCharAt(Math.max(cursorPos - 1, 0)); k >= 0; k--) {
            if (document.getSection(k).getAttributes().getSubLevel() == 0) {
                return k;
            }
        }
        return -1;
    }

    private int rowOf(int pos) {
        for (int i = 0; i < lines.size(); i++) {
            MTextDocument.Portion l = lines.get(i);
            // A position at the end of a line belongs to it, unless the line ends in a newline;
            // then it starts the next line. For a line "ab\n" over 0 to 3, position 3 is in the
            // next row.
            if (pos < l.getEndPos() || (pos == l.getEndPos() && !l.endsWith('\n'))) {
                return i;
            }
        }
        // Positions past all lines go to the last row; with no lines the row is 0.
        return Math.max(lines.size() - 1, 0);
    }

    private int columnOf(int pos) {
        // Without a layout the text is one row, so the column is the position.
        return lines.isEmpty() ? pos : pos - lines.get(rowOf(pos)).getStartPos();
    }

    /**
     * Returns the outline of the box transformed with <code>t</code>, used to clip the text.
     */
    public Shape getClip(CTransform3D t) {
        Path2D.Double path = new Path2D.Double();
        // Corners 0 to 3 are joined in order, then closed back to corner 0.
        for (int i = 0; i < 4; i++) {
            DPoint3 p = location(getPoint(i), t);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Returns the position of the character at the point <code>p</code> (molecule coordinates),
     * using the layout of the last painting.
     * @param p the point
     * @param clamp if true, a point outside the box gives the position at the nearest point of the
     *            box; if false, it gives -1
     * @return the character position or -1
     */
    public int determinePosition(DPoint3 p, boolean clamp) {
        DPoint3 p0 = getPoint(0).getLocation();
        DPoint3 p1 = getPoint(1).getLocation();
        DPoint3 p3 = getPoint(3).getLocation();
        // u is the edge from corner 0 to 1, v the edge from corner 0 to 3.
        double ux = p1.x - p0.x, uy = p1.y - p0.y, vx = p3.x - p0.x, vy = p3.y - p0.y;
        // Solves p - p0 = a*u + b*v by Cramer's rule: a is the fraction along u, b along v. For
        // corners (0,0), (2,0), (0,1) and p = (1,0.5): det = 2, a = 0.5, b = 0.5.
        double det = ux * vy - uy * vx;
        double dx = p.x - p0.x, dy = p.y - p0.y;
        // A box with no area maps every point to corner 0.
        double a = det == 0 ? 0 : (dx * vy - dy * vx) / det;
        double b = det == 0 ? 0 : (ux * dy - uy * dx) / det;
        // Outside the box when either fraction leaves 0 to 1.
        if (a < 0 || a > 1 || b < 0 || b > 1) {
            if (!clamp) {
                return -1;
            }
            a = Math.max(0, Math.min(1, a));
            b = Math.max(0, Math.min(1, b));
        }
        FontMetrics fm = defaultFontMetrics;
        // Without metrics or lines from a painting, the end of the text is taken.
        if (fm == null || lines.isEmpty()) {
            return document.length();
        }
        double lh = fm.getHeight();
        double textHeight = lh * lines.size();
        // Removes the vertical alignment offset: centered, with 100 units of height and 60 of
        // text, the text starts at 20.
        double y = b * currentHeight - align(verticalAlignment, currentHeight - textHeight);
        // Points above or below the text fall on the first or last line.
        int row = (int) Math.max(0, Math.min(lines.size() - 1, Math.floor(y / lh)));
        MTextDocument.Portion line = lines.get(row);
        String s = line.getPlainText();
        // The trailing newline takes no column.
        if (s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        // Same for the horizontal alignment of this line.
        double x = a * currentWidth - align(horizontalAlignment, currentWidth - fm.stringWidth(s));
        int col = 0;
        double w = 0;
        while (col < s.length()) {
            double cw = fm.charWidth(s.charAt(col));
            // A point past the middle of a character puts the position after it.
            if (x < w + cw / 2) {
                break;
            }
            w += cw;
            col++;
        }
        return line.getStartPos() + col;
    }

    private static double align(int alignment, double space) {
        // End takes the whole free space, center half of it, start none.
        return alignment == ALIGN_END ? space : alignment == ALIGN_CENTER ? space / 2 : 0;
    }

    /**
     * Returns the width of the widest line in molecule coordinates, measured with the metrics of
     * the default font.
     */
    double calcTextWidth(FontMetrics fm) {
        double w = 0;
        // Only hard line breaks are counted, not wrapping; -1 keeps trailing empty lines, which
        // have width 0.
        for (String l : document.getPlainText().split("\n", -1)) {
            w = Math.max(w, fm.stringWidth(l));
        }
        // 100 text units give 5.5 in molecule coordinates.
        return w * TEXT_UNIT;
    }

    /**
     * Creates a box that autosizes around the text, for the subclasses.
     */
    MTextBox(String text, DPoint3 center, double halfWidth, double halfHeight) {
        // The first corner gets the larger y. Center (0,0) with half sizes 1 and 0.5 gives
        // (-1,0.5) and (1,-0.5).
        super(new MPoint(center.x - halfWidth, center.y + halfHeight, center.z),
                new MPoint(center.x + halfWidth, center.y - halfHeight, center.z));
        document.setPlainText(text);
        horizontalAlignment = ALIGN_CENTER;
        verticalAlignment = ALIGN_CENTER;
        // Cursor and anchor at the end, so nothing is selected. Set directly, as there are no
        // lines yet.
        cursorPos = text.length();
        selectionAnchor = cursorPos;
    }
}
