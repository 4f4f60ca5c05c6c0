package com.beldetia.search.util;

/**
 * The generic query atoms by symbol: A (any but H), AH (any), Q (hetero), QH, M (metal), MH,
 * X (halogen), XH.
 */
public enum GenericQueryAtomHandler {
    A("A"), AH("AH"), Q("Q"), QH("QH"), M("M"), MH("MH"), X("X"), XH("XH");

    private final String symbol;

    GenericQueryAtomHandler(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /** Returns true if the generic atom may stand for a hydrogen. */
    public boolean includesHydrogen() {
        // True exactly for the symbols ending in H, that is AH, QH, MH and XH.
        return symbol.endsWith("H");
    }

    /** The generic query atom of a symbol, null if it is not one. */
    public static GenericQueryAtomHandler fromSymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        // The comparison is case-sensitive, so "ah" or " A" gives null.
        for (GenericQueryAtomHandler g : values()) {
            if (g.symbol.equals(symbol)) {
                return g;
            }
        }
        return null;
    }
}
