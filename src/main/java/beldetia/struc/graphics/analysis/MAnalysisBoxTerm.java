package beldetia.struc.graphics.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of an analysis box: a title, the chemical term expression to evaluate, the formatter of
 * its value and whether the title is shown before the value.
 */
public class MAnalysisBoxTerm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Titles and terms must not contain tabs or newlines, because parseTerms splits records and
     * fields on them.
     */
    private static final char FIELD_SEPARATOR = '\t';
    private static final char TERM_SEPARATOR = '\n';

    private final String title;
    private final String term;
    private final Formatter formatter;
    private final boolean nameShown;

    /**
     * @param title the title, printed in front of the value
     * @param term the chemical term expression
     * @param formatter formats the evaluated value
     * @param nameShown whether the title is shown
     */
    public MAnalysisBoxTerm(String title, String term, Formatter formatter, boolean nameShown) {
        this.title = title;
        this.term = term;
        this.formatter = formatter;
        this.nameShown = nameShown;
    }

    public String getTitle() {
        return title;
    }

    public String getTerm() {
        return term;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public boolean isNameShown() {
        return nameShown;
    }

    /**
     * Two terms are equal when they have the same title and expression.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false.
        if (!(o instanceof MAnalysisBoxTerm)) {
            return false;
        }
        MAnalysisBoxTerm t = (MAnalysisBoxTerm) o;
        // The formatter and the name flag are ignored. The title and the term must not be null.
        return title.equals(t.title) && term.equals(t.term);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal terms hash alike.
        return 31 * title.hashCode() + term.hashCode();
    }

    /**
     * Returns the settings form of this term: title, expression, formatter code and the name flag,
     * separated by tabs and closed by a newline. Concatenated terms are read back by
     * {@link #parseTerms(String)}.
     */
    @Override
    public String toString() {
        return title + FIELD_SEPARATOR + term + FIELD_SEPARATOR + formatter.getCode() + FIELD_SEPARATOR
                + nameShown + TERM_SEPARATOR;
    }

    /**
     * Reads terms written by {@link #toString()}. A record with only a title and an expression gets
     * the default formatter and a shown title.
     * @param s the concatenated settings
     * @return the terms in order
     * @throws IllegalArgumentException if a record has fewer than two fields
     */
    public static List<MAnalysisBoxTerm> parseTerms(String s) {
        List<MAnalysisBoxTerm> terms = new ArrayList<MAnalysisBoxTerm>();
        for (String rec : s.split(String.valueOf(TERM_SEPARATOR))) {
            // Blank records, such as lines between records, are skipped.
            if (rec.trim().isEmpty()) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so "Title\t" still has two fields, the
            // second one empty.
            String[] f = rec.split(String.valueOf(FIELD_SEPARATOR), -1);
            if (f.length < 2) {
                throw new IllegalArgumentException("Invalid analysis box term: " + rec);
            }
            // Fields after the fourth are ignored.
            Formatter fmt = f.length > 2 ? Formatter.fromCode(f[2].trim()) : new DefaultFormatter();
            // A missing flag means the title is shown. parseBoolean gives false for anything other
            // than "true" in any case.
            boolean shown = f.length <= 3 || Boolean.parseBoolean(f[3].trim());
            // The title and the term are kept untrimmed.
            terms.add(new MAnalysisBoxTerm(f[0], f[1], fmt, shown));
        }
        return terms;
    }
}
