package com.beldetia.descriptors.fingerprints.maccs;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the SMARTS form of a generic substructure query into its pieces: the disconnected
 * components, separated by top-level dots (dots inside atom brackets or component-level
 * parentheses are kept).
 */
final class SmaInterpreter {

    private SmaInterpreter() {
    }

    /**
     * The pieces of the SMARTS, in order; empty pieces are dropped.
     *
     * @throws IllegalArgumentException if brackets or parentheses do not balance
     */
    static String[] getPieces(String sma) {
        List<String> pieces = new ArrayList<>();
        int bracket = 0;
        int paren = 0;
        int start = 0;
        for (int i = 0; i < sma.length(); i++) {
            char c = sma.charAt(i);
            if (c == '[') {
                bracket++;
            } else if (c == ']') {
                bracket--;
            } else if (c == '(' && bracket == 0) {
                paren++;
            } else if (c == ')' && bracket == 0) {
                paren--;
            } else if (c == '.' && bracket == 0 && paren == 0) {
                add(pieces, sma.substring(start, i));
                start = i + 1;
            }
            // The check runs inside the loop, so a closing before its opening, as in "]C[", fails
            // even though the totals balance.
            if (bracket < 0 || paren < 0) {
                throw new IllegalArgumentException("Unbalanced SMARTS: " + sma);
            }
        }
        if (bracket != 0 || paren != 0) {
            throw new IllegalArgumentException("Unbalanced SMARTS: " + sma);
        }
        add(pieces, sma.substring(start));
        return pieces.toArray(new String[0]);
    }

    private static void add(List<String> pieces, String p) {
        // Pieces are trimmed, and blank ones, as from "C..C" or a trailing dot, are dropped.
        if (!p.trim().isEmpty()) {
            pieces.add(p.trim());
        }
    }
}
