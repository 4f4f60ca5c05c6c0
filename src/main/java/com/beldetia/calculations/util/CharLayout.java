/*
 * Static helpers that lay out monospaced text held as lists of lines. split and toString convert
 * between a string and its lines. pad widens one line with spaces, and align pads every line to
 * the longest one. prefix and the two join methods build side-by-side columns from those pieces.
 * In join, each column is aligned first and short columns are filled with blank cells of that
 * column's width, so every row has the same layout.
 */
package com.beldetia.calculations.util;

import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Beta
public final class CharLayout {
    private static final String EMPTY_STRING = "";

    private CharLayout() {

    }

    public static enum HA {
        LEFT, RIGHT, CENTER
    }

    /**
     * Accepts both \n and \r\n. String.split drops trailing empty strings, so "a\nb\n" gives [a,
     * b]. The result is a fixed-size list.
     */
    public static List<String> split(String s) {
        String[] l = s.split("\\r?\\n");
        return Arrays.asList(l);
    }

    /**
     * One line comes back without a newline, but with several lines each gets '\n', including the
     * last. [a, b] becomes "a\nb\n" while [a] stays "a", so toString(split(s)) need not equal s.
     */
    public static String toString(List<String> s) {
        if (s.isEmpty()) {
            return EMPTY_STRING;
        } else if (s.size() == 1) {
            return s.get(0);
        } else {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.size(); i++) {
                b.append(s.get(i));
                b.append('\n');
            }
            return b.toString();
        }
    }

    /**
     * Needs l >= s.length(), otherwise IllegalArgumentException. CENTER puts the odd space on the
     * right: "ab" padded to 7 gives lp=2 and tp=3.
     */
    public static String pad(String s, int l, HA ha) {
        if (l < s.length()) {
            throw new IllegalArgumentException();
        }
        StringBuilder ret = new StringBuilder(l);
        final int lp, tp;

        switch (ha) {
            case CENTER:
                lp = (l - s.length()) / 2;
                tp = l - lp - s.length();
                break;
            case LEFT:
                lp = 0;
                tp = l - s.length();
                break;
            case RIGHT:
                lp = l - s.length();
                tp = 0;
                break;
            default:
                // Not reached by the three constants; a null ha fails at the switch with a
                // NullPointerException.
                throw new AssertionError();
        }

        for (int i = 0; i < lp; i++) {
            ret.append(' ');
        }
        ret.append(s);
        for (int i = 0; i < tp; i++) {
            ret.append(' ');
        }

        return ret.toString();
    }

    /**
     * Every line is padded to the longest line's length. An empty list yields an empty list.
     */
    public static List<String> align(List<String> text, CharLayout.HA ha) {
        int maxl = 0;
        for (String s : text) {
            if (s.length() > maxl) {
                maxl = s.length();
            }
        }

        List<String> ret = new ArrayList<String>(text.size());

        for (String s : text) {
            ret.add(pad(s, maxl, ha));
        }

        return ret;
    }

    public static List<String> prefix(String prefix, List<String> text) {
        List<String> ret = new ArrayList<String>(text.size());
        for (String s : text) {
            ret.add(prefix + s);
        }
        return ret;
    }

    /**
     * All columns share one alignment and one separator. The row count is the longest column:
     * columns of 2 and 3 lines give 3 rows.
     */
    public static List<String> join(CharLayout.HA ha, String sep, List<String>... cols) {
        final List<List<String>> ca = new ArrayList<List<String>>(cols.length);
        final List<Integer> cw = new ArrayList<Integer>(cols.length);
        int rs = 0;

        for (List<String> col : cols) {
            final List<String> a = align(col, ha);

            ca.add(a);
            if (a.isEmpty()) {
                cw.add(0);
            } else {
                // align makes all lines of a column the same length, so the first line gives the
                // column width.
                cw.add(a.get(0).length());
            }
            rs = Math.max(rs, a.size());
        }

        List<String> ret = new ArrayList<String>(rs);
        for (int i = 0; i < rs; i++) {
            StringBuilder rb = new StringBuilder();
            for (int j = 0; j < cols.length; j++) {
                if (j > 0) {
                    rb.append(sep);
                }
                if (i >= ca.get(j).size()) {
                    // A column with fewer lines gets spaces of its width, keeping later columns
                    // lined up.
                    rb.append(pad("", cw.get(j), HA.LEFT));
                } else {
                    rb.append(ca.get(j).get(i));
                }
            }
            ret.add(rb.toString());
        }


        return ret;
    }

    /**
     * Two-column form that allows a separate alignment for each column. The size checks use the
     * original lists, which align leaves the same length.
     */
    public static List<String> join(List<String> col1, HA ha1,
                                    String sep, List<String> col2, HA ha2) {
        final int rs = Math.max(col1.size(), col2.size());
        final List<String> ret = new ArrayList<String>(rs);
        final List<String> c1a;
        final List<String> c2a;
        final int c1w, c2w;

        c1a = align(col1, ha1);
        c2a = align(col2, ha2);
        c1w = c1a.isEmpty() ? 0 : c1a.get(0).length();
        c2w = c2a.isEmpty() ? 0 : c2a.get(0).length();

        for (int i = 0; i < rs; i++) {
            final String c1, c2;
            if (i >= col1.size()) {
                c1 = pad("", c1w, HA.LEFT);
            } else {
                c1 = c1a.get(i);
            }
            if (i >= col2.size()) {
                c2 = pad("", c2w, HA.LEFT);
            } else {
                c2 = c2a.get(i);
            }
            ret.add(c1 + sep + c2);
        }
        return ret;
    }

}
