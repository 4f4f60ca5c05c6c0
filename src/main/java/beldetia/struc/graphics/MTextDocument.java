package beldetia.struc.graphics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Formatted text of a text box: a character sequence divided into sections, each a run of
 * characters with the same {@link MTextAttributes}. Sections are kept contiguous and non-empty,
 * except for the single section of an empty document.
 */
public class MTextDocument implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Font of text without its own font. */
    public static final MFont DEFAULT_FONT = new MFont("SansSerif", Font.PLAIN, 10);

    /** Superscript shift per level, in font size units. */
    private static final double SUPERSCRIPT_SHIFT = 0.4;
    /** Subscript shift per level, in font size units. */
    private static final double SUBSCRIPT_SHIFT = 0.25;

    /**
     * Sections are ordered by position, the first starts at 0 and each runs up to the start of the
     * next, the last to the text end.
     */
    private StringBuilder text = new StringBuilder();
    private List<Section> sections = new ArrayList<Section>();
    private MFont defaultFont = DEFAULT_FONT;

    /**
     * Creates an empty document.
     */
    public MTextDocument() {
        // An empty document still has one section, so section lookups always find one.
        sections.add(new Section(0, MTextAttributes.DEFAULT));
    }

    /**
     * Appends a text run.
     * @param s the text
     * @param attrs its attributes, null for default text
     */
    public void append(String s, MTextAttributes attrs) {
        insert(text.length(), s, attrs);
    }

    /**
     * Inserts a text run.
     * @param pos the position of the first inserted character
     * @param s the text
     * @param attrs its attributes, null for default text
     */
    public void insert(int pos, String s, MTextAttributes attrs) {
        // An empty string would only add an empty run, so nothing is done.
        if (s.isEmpty()) {
            return;
        }
        MTextAttributes a = attrs != null ? attrs : MTextAttributes.DEFAULT;
        // The runs are cut from the text before the insert, as they use the old section positions.
        List<Run> runs = getRuns();
        text.insert(pos, s);
        // split the run containing pos, then put the new run in between
        List<Run> result = new ArrayList<Run>();
        int p = 0;
        boolean inserted = false;
        for (Run r : runs) {
            int end = p + r.text.length();
            // At a boundary between runs the earlier run is split, leaving an empty tail. With
            // runs "ab" and "cd" and pos 2 the result is "ab", s, "", "cd"; setRuns drops the
            // empty run.
            if (!inserted && pos >= p && pos <= end) {
                result.add(new Run(r.text.substring(0, pos - p), r.attrs));
                result.add(new Run(s, a));
                result.add(new Run(r.text.substring(pos - p), r.attrs));
                inserted = true;
            } else {
                result.add(r);
            }
            p = end;
        }
        if (!inserted) {
            result.add(new Run(s, a));
        }
        setRuns(result);
    }

    /**
     * Removes the characters from <code>start</code> (inclusive) to <code>end</code> (exclusive).
     */
    public void remove(int start, int end) {
        // As in insert, the runs are taken before the text changes.
        List<Run> runs = getRuns();
        List<Run> result = new ArrayList<Run>();
        int p = 0;
        for (Run r : runs) {
            int e = p + r.text.length();
            // Clamps the removed range into this run: a run at 5 of length 4 with 3 to 7 removed
            // gives a = 0, b = 2, keeping its last two characters.
            int a = Math.min(Math.max(start - p, 0), r.text.length());
            int b = Math.min(Math.max(end - p, 0), r.text.length());
            result.add(new Run(r.text.substring(0, a) + r.text.substring(b), r.attrs));
            p = e;
        }
        // StringBuilder.delete clamps end to the length but throws if start is past the length or
        // past end.
        text.delete(start, end);
        setRuns(result);
    }

    /**
     * Returns a new document holding the formatted characters from <code>start</code> to
     * <code>end</code>, with the same default font.
     */
    public MTextDocument subDocument(int start, int end) {
        MTextDocument d = new MTextDocument();
        // The part keeps the same default font.
        d.defaultFont = defaultFont;
        for (int k = 0; k < sections.size(); k++) {
            Section sec = sections.get(k);
            int a = Math.max(sec.position, start);
            int b = Math.min(getSectionEnd(k), end);
            // Only sections overlapping the range contribute; append merges neighbours of equal
            // attributes.
            if (a < b) {
                d.append(text.substring(a, b), sec.attrs);
            }
        }
        return d;
    }

    public char charAt(int i) {
        return text.charAt(i);
    }

    public int length() {
        return text.length();
    }

    public boolean endsWith(char c) {
        // An empty text never ends with any character.
        return text.length() > 0 && text.charAt(text.length() - 1) == c;
    }

    /**
     * Returns the characters without formatting.
     */
    public String getPlainText() {
        return text.toString();
    }

    /**
     * Replaces the whole content with unformatted text.
     */
    public void setPlainText(String s) {
        text = new StringBuilder(s);
        // All formatting is dropped: the whole text is one default section.
        sections = new ArrayList<Section>();
        sections.add(new Section(0, MTextAttributes.DEFAULT));
    }

    public MFont getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(MFont f) {
        defaultFont = f;
    }

    /**
     * Returns the font that a run with the given attributes is shown in: its own font or the
     * default one, with the size multiplied by the scale of the attributes.
     */
    public MFont getAttrFont(MTextAttributes attrs) {
        MFont f = attrs.getBaseFont() != null ? attrs.getBaseFont() : defaultFont;
        // The font itself is returned when no scaling is needed.
        if (attrs.getScale() == 1.0) {
            return f;
        }
        // Size 10 with scale 0.7 gives a 7 point font.
        return new MFont(f.getFamily(), f.getStyle(), f.getSizeDouble() * attrs.getScale());
    }

    /**
     * Returns the characters from <code>start</code> (inclusive) to <code>end</code> (exclusive).
     */
    public Portion getPortion(int start, int end) {
        return new Portion(start, end);
    }

    public int getSectionCount() {
        return sections.size();
    }

    public Section getSection(int k) {
        return sections.get(k);
    }

    /**
     * Returns the index of the section holding the character at <code>i</code>; positions at or
     * after the end belong to the last section.
     */
    public int getSectionIndexOfCharAt(int i) {
        // Scans from the end for the first section starting at or before i; positions before 0
        // give section 0.
        for (int k = sections.size() - 1; k > 0; k--) {
            if (sections.get(k).position <= i) {
                return k;
            }
        }
        return 0;
    }

    /**
     * Returns how much section <code>k</code> is raised above the base line, in text units:
     * superscripts go up, subscripts down, plus the own offset of the section.
     */
    public double getSectionShiftY(int k) {
        MTextAttributes a = sections.get(k).attrs;
        double size = defaultFont.getSizeDouble();
        int l = a.getSubLevel();
        // The level shift uses the default font size: at size 10, level 1 rises 4, level -1 drops
        // 2.5. The own offset dy is scaled by the run's font size instead.
        double shift = l > 0 ? l * SUPERSCRIPT_SHIFT * size : l * SUBSCRIPT_SHIFT * size;
        return shift + a.getDy() * getAttrFont(a).getSizeDouble();
    }

    /**
     * Records where text of a deeper sub/superscript level starts. Called after section
     * <code>k</code> was drawn up to <code>x</code>: a following section one level deeper starts
     * at <code>x</code>, and a sub/superscript pair on the same level go back to this position,
     * so that indices stack.
     * @param sublevX start positions by level, index <i>l</i> is where level <i>l</i>+1 starts
     * @param x the drawing position after section <code>k</code>
     * @param k the section index
     */
    public void updateSubLevel(double[] sublevX, double x, int k) {
        // Sub- and superscript of one level share a slot; deeper levels than the array holds are
        // not recorded.
        int level = Math.abs(sections.get(k).attrs.getSubLevel());
        if (level < sublevX.length) {
            sublevX[level] = x;
        }
    }

    @Override
    public MTextDocument clone() {
        // Sections are inner objects, so they are made anew for the copy to read its text. The
        // attributes are shared.
        MTextDocument d = new MTextDocument();
        d.defaultFont = defaultFont;
        d.text = new StringBuilder(text);
        d.sections = new ArrayList<Section>();
        for (Section s : sections) {
            d.sections.add(d.new Section(s.position, s.attrs));
        }
        return d;
    }

    private int getSectionEnd(int k) {
        // The last section ends at the text end.
        return k + 1 < sections.size() ? sections.get(k + 1).position : text.length();
    }

    private List<Run> getRuns() {
        List<Run> runs = new ArrayList<Run>();
        for (int k = 0; k < sections.size(); k++) {
            Section s = sections.get(k);
            runs.add(new Run(text.substring(s.position, getSectionEnd(k)), s.attrs));
        }
        return runs;
    }

    /**
     * Rebuilds the sections from runs, dropping empty runs and merging neighbours of equal
     * attributes.
     */
    private void setRuns(List<Run> runs) {
        sections = new ArrayList<Section>();
        int p = 0;
        for (Run r : runs) {
            if (r.text.isEmpty()) {
                continue;
            }
            // Positions count only non-empty runs, so each section starts where the previous one
            // ends.
            if (sections.isEmpty() || !sections.get(sections.size() - 1).attrs.equals(r.attrs)) {
                sections.add(new Section(p, r.attrs));
            }
            p += r.text.length();
        }
        if (sections.isEmpty()) {
            // When every run is empty, the document keeps the attributes of the first run, so text
            // typed after removing everything gets that format.
            sections.add(new Section(0, runs.isEmpty() ? MTextAttributes.DEFAULT : runs.get(0).attrs));
        }
    }

    private FontMetrics getMetrics(Graphics g, MTextAttributes a, FontMetrics deffm) {
        // Text with neither its own font nor scaling reuses the default metrics without a lookup.
        if (a.getBaseFont() == null && a.getScale() == 1.0) {
            return deffm;
        }
        return g.getFontMetrics(getAttrFont(a).getAWTFont());
    }

    private double stringWidth(Graphics g, FontMetrics fm, String s) {
        // Graphics2D gives fractional widths; other graphics only integer pixel widths.
        if (g instanceof Graphics2D) {
            return fm.getFont().getStringBounds(s, ((Graphics2D) g).getFontRenderContext()).getWidth();
        }
        return fm.stringWidth(s);
    }

    private static final class Run {
        final String text;
        final MTextAttributes attrs;

        Run(String text, MTextAttributes attrs) {
            this.text = text;
            this.attrs = attrs;
        }
    }

    /**
     * A run of characters with the same attributes.
     */
    public class Section implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int position;
        private final MTextAttributes attrs;

        Section(int position, MTextAttributes attrs) {
            this.position = position;
            this.attrs = attrs;
        }

        /**
         * Returns the position of the first character of the section in the document.
         */
        public int getPosition() {
            return position;
        }

        public MTextAttributes getAttributes() {
            return attrs;
        }

        /**
         * Returns the characters of the section.
         */
        public String getString() {
            // Finds its own index by search, so this only holds while the section is in the
            // current list; every edit replaces the list.
            return text.substring(position, getSectionEnd(sections.indexOf(this)));
        }

        /**
         * Returns the characters of the section from <code>start</code>, counted in the section.
         */
        public String substring(int start) {
            return getString().substring(start);
        }

        /**
         * Returns the characters of the section from <code>start</code> to <code>end</code>,
         * counted in the section.
         */
        public String substring(int start, int end) {
            return getString().substring(start, end);
        }

        /**
         * Returns the metrics of the font of this section.
         * @param g the graphics
         * @param deffont font used if the section has none of its own
         */
        public FontMetrics getFontMetrics(Graphics2D g, MFont deffont) {
            MFont f = attrs.getBaseFont() != null ? attrs.getBaseFont() : deffont;
            // The size factor of the section is applied to the font.
            return g.getFontMetrics(f.getScaledAWTFont((float) attrs.getScale()));
        }

        /**
         * Returns the width of a string drawn in the font of this section, with fractional
         * precision.
         * @param s the string
         * @param font the font of the section, null if it uses the font of <code>fm</code>
         * @param fm metrics of the font the string is drawn with
         * @param g the graphics
         */
        public double doubleStringWidth(String s, MFont font, FontMetrics fm, Graphics2D g) {
            // Without a font the metrics font is used as is, with no section scaling.
            Font f = font != null ? font.getScaledAWTFont((float) attrs.getScale()) : fm.getFont();
            return f.getStringBounds(s, g.getFontRenderContext()).getWidth();
        }
    }

    /**
     * A range of characters of the document, such as a line of a text box.
     */
    public class Portion implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int start;
        private final int end;

        Portion(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStartPos() {
            return start;
        }

        public int getEndPos() {
            return end;
        }

        public int length() {
            return end - start;
        }

        public String getPlainText() {
            return text.substring(start, end);
        }

        public boolean endsWith(char c) {
            return end > start && text.charAt(end - 1) == c;
        }

        /**
         * Returns a part of this portion; positions are counted in the portion.
         */
        public Portion getPortion(int from, int to) {
            // Positions are relative to this portion's start.
            return new Portion(start + from, start + to);
        }

        /**
         * Returns the height of the portion above the base line, including raised runs.
         */
        public double getAscent(Graphics2D g, FontMetrics fm) {
            double a = fm.getAscent();
            // Visits each section overlapping the portion.
            for (int k = getSectionIndexOfCharAt(start); k < sections.size() && sections.get(k).position < end;
                    k++) {
                FontMetrics m = getMetrics(g, sections.get(k).attrs, fm);
                // Raised runs add their shift to the ascent.
                a = Math.max(a, m.getAscent() + getSectionShiftY(k));
            }
            return a;
        }

        /**
         * Returns the depth of the portion below the base line, including lowered runs.
         */
        public double getDescent(Graphics2D g, FontMetrics fm) {
            double d = fm.getDescent();
            for (int k = getSectionIndexOfCharAt(start); k < sections.size() && sections.get(k).position < end;
                    k++) {
                FontMetrics m = getMetrics(g, sections.get(k).attrs, fm);
                // Lowered runs have a negative shift, which adds to the descent: descent 3 with a
                // shift of -2.5 gives 5.5.
                d = Math.max(d, m.getDescent() - getSectionShiftY(k));
            }
            return d;
        }

        /**
         * Returns the drawn width of the portion, each run measured in its own font.
         * @param g the graphics
         * @param deffont the default font of the box
         * @param fm metrics of the default font
         */
        public double portionWidth(Graphics g, MFont deffont, FontMetrics fm) {
            double w = 0;
            for (int k = getSectionIndexOfCharAt(start); k < sections.size() && sections.get(k).position < end;
                    k++) {
                Section sec = sections.get(k);
                int a = Math.max(start, sec.position);
                int b = Math.min(end, getSectionEnd(k));
                // Skips sections with no characters in this portion.
                if (a >= b) {
                    continue;
                }
                String s = text.substring(a, b);
                // A trailing newline is not drawn and takes no width.
                if (s.endsWith("\n")) {
                    s = s.substring(0, s.length() - 1);
                }
                MTextAttributes at = sec.attrs;
                // Same shortcut as getMetrics, but falling back to the given font deffont.
                FontMetrics m = at.getBaseFont() == null && at.getScale() == 1.0 ? fm
                        : g.getFontMetrics((at.getBaseFont() != null ? at.getBaseFont() : deffont)
                                .getScaledAWTFont((float) at.getScale()));
                // The offset dx counts only where the section starts in this portion, so a section
                // wrapped over lines adds it once.
                w += stringWidth(g, m, s) + (a == sec.position ? at.getDx() : 0);
            }
            return w;
        }
    }
}
