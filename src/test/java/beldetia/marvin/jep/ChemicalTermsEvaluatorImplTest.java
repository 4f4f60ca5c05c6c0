package beldetia.marvin.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.reaction.TestStructures;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The sketcher's Chemical Terms service, which compiles through CTFactory and caches the
 * compiled expressions.
 */
public class ChemicalTermsEvaluatorImplTest {

    @Test
    public void evaluatesToText() throws Exception {
        ChemicalTermsEvaluatorImpl cte = new ChemicalTermsEvaluatorImpl();
        Molecule acetate = TestStructures.mol("CC(=O)[O-]");
        assertEquals("C2H3O2", cte.evaluate("formula()", acetate));
        assertEquals("-1.0", cte.evaluate(" charge() ", acetate));
        assertEquals("1.0", cte.evaluate("charge(3) < 0 && mass() < 100", acetate));
        assertEquals("", cte.evaluate("mass()", null));
        try {
            cte.evaluate("mass(", acetate);
            fail("syntax error accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
