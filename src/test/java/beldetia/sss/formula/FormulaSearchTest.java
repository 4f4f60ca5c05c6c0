package beldetia.sss.formula;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Formula search types.
 */
public class FormulaSearchTest {

    private static boolean matches(String query, String target, int type) {
        FormulaSearch fs = new FormulaSearch();
        fs.setQuery(query);
        fs.setTarget(target);
        fs.setSearchType(type);
        return fs.isMatching();
    }

    @Test
    public void exactSubAndExactSubformulaSearch() {
        // EXACT compares total element counts, so "C2H5OH" equals C2H6O. Groups like "(CH3)2CO"
        // and fragments like "C2H6O.H2O" are summed.
        assertTrue(matches("C2H6O", "C2H5OH", FormulaSearch.EXACT));
        assertFalse(matches("C2H6O", "C2H6O2", FormulaSearch.EXACT));
        // EXACT_SUBFORMULA needs the query's elements in exactly the target's counts: O1 fails
        // against O2. SUBFORMULA needs only at least the query's counts.
        assertTrue(matches("C2O", "C2H6O", FormulaSearch.EXACT_SUBFORMULA));
        assertFalse(matches("C2O", "C2H6O2", FormulaSearch.EXACT_SUBFORMULA));
        assertTrue(matches("CO", "C2H6O2", FormulaSearch.SUBFORMULA));
        assertFalse(matches("N", "C2H6O2", FormulaSearch.SUBFORMULA));
        assertTrue(matches("C3H6O", "(CH3)2CO", FormulaSearch.EXACT));
        assertTrue(matches("C2H8O2", "C2H6O.H2O", FormulaSearch.EXACT));
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidFormulasAreRejected() {
        // "x" is not an element symbol.
        new FormulaSearch().setQuery("C2x");
    }
}
