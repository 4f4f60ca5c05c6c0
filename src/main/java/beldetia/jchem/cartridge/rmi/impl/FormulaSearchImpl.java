/*
 * Answers remote formula-match requests by setting up a fresh beldetia.sss.formula.FormulaSearch
 * with the target, the query and a numeric search type, then returning its verdict. The three
 * string constants map to codes 1 (exact), 2 (exact_sub) and 3 (sub), and the two static
 * converters translate between names and codes in both directions.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;

import java.rmi.RemoteException;

/**
 * Implementation of {@link FormulaSearch}.
 */
public class FormulaSearchImpl implements FormulaSearch {

    public static final String SUBFORMULA = "sub";
    public static final String EXACT = "exact";
    public static final String EXACT_SUBFORMULA = "exact_sub";

    @Override
    public boolean isMatching(String target, String query, String searchType) throws RemoteException {
        // A new searcher is built on every call, so this class keeps nothing between calls.
        beldetia.sss.formula.FormulaSearch fs = new beldetia.sss.formula.FormulaSearch();
        try {
            fs.setTarget(target);
        } catch (IllegalArgumentException iae) {
            // The rethrow keeps the library's message but adds which argument failed and its raw
            // value, so a bad target X gives "Illegal target: <msg>: 'X'".
            throw new IllegalArgumentException("Illegal target: " + iae.getMessage() + ": '" + target + "'");
        }
        try {
            fs.setQuery(query);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Illegal query: " + iae.getMessage() + ": '" + query + "'");
        }
        // An unknown type string throws IllegalArgumentException from stringToSearchType before
        // isMatching runs.
        fs.setSearchType(stringToSearchType(searchType));
        return fs.isMatching();
    }
    
    /**
     * Returns the formula search type as "sub", "exact" or "exact_sub".
     */
    public static String searchTypeToString(int searchType) {
        // This is the inverse of stringToSearchType: 1 gives exact, 2 gives exact_sub and 3 gives
        // sub, and any other code, 0 included, throws.
        switch (searchType) {
            case 1 :
                return EXACT;
            case 2 :
                return EXACT_SUBFORMULA;
            case 3 :
                return SUBFORMULA;
            default :
                throw new IllegalArgumentException("Unexpected formula search type: " + searchType);
        }
    }

    private static int stringToSearchType(String searchType) {
        // Case is ignored, so "SUB" and "Exact" are accepted; a null type throws
        // NullPointerException here because the method is called on it.
        if (searchType.equalsIgnoreCase(SUBFORMULA)) {
            return 3;
        }
        if (searchType.equalsIgnoreCase(EXACT)) {
            return 1;
        }
        if (searchType.equalsIgnoreCase(EXACT_SUBFORMULA)) {
            return 2;
        }
        throw new IllegalArgumentException("Illegal formula search type: " + searchType);

    }
}
