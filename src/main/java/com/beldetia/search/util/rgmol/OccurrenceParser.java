package com.beldetia.search.util.rgmol;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an R-group occurrence such as "1", "&gt;0", "&lt;3", "2-4" or "1,3-5" (comma separated
 * parts) and tests occurrence counts against it. An empty occurrence allows any count above 0.
 */
public class OccurrenceParser {

    private final List<int[]> intervals = new ArrayList<>();

    public OccurrenceParser(String occurrence) {
        String s = occurrence == null ? "" : occurrence.trim();
        if (s.isEmpty()) {
            // An empty or null occurrence allows any count from 1 up.
            intervals.add(new int[] {1, Integer.MAX_VALUE});
            return;
        }
        for (String part : s.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            if (p.startsWith(">")) {
                // ">n" allows n + 1 and up, so ">0" allows 1 and up.
                intervals.add(new int[] {Integer.parseInt(p.substring(1).trim()) + 1, Integer.MAX_VALUE});
            } else if (p.startsWith("<")) {
                // "<n" allows 0 to n - 1, so "<3" allows 0, 1 and 2.
                intervals.add(new int[] {0, Integer.parseInt(p.substring(1).trim()) - 1});
            } else if (p.indexOf('-') > 0) {
                int dash = p.indexOf('-');
                intervals.add(new int[] {Integer.parseInt(p.substring(0, dash).trim()), Integer.parseInt(p.substring(dash + 1).trim())});
            } else {
                // Text that is not a number makes the constructor throw NumberFormatException.
                int v = Integer.parseInt(p);
                intervals.add(new int[] {v, v});
            }
        }
    }

    public OccurrenceParser(Object occurrence) {
        this(occurrence == null ? null : occurrence.toString());
    }

    /** Returns true if the count is allowed. */
    public boolean test(int count) {
        for (int[] iv : intervals) {
            if (count >= iv[0] && count <= iv[1]) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if some count of the closed interval is allowed. */
    public boolean testInterval(int from, int to) {
        for (int[] iv : intervals) {
            // Two closed intervals overlap when the larger start is not past the smaller end.
            if (Math.max(from, iv[0]) <= Math.min(to, iv[1])) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if every count of the closed interval is allowed. */
    public boolean testFullInterval(int from, int to) {
        // Each count is tested in turn. If to < from, the method returns true.
        for (int c = from; c <= to; c++) {
            if (!test(c)) {
                return false;
            }
        }
        return true;
    }
}
