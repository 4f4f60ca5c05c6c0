package beldetia.jep.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.reaction.TestStructures;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Stored sub-expression values replace their terms in a search filter expression, as the database
 * filter uses them: the values go to the target as properties named by prefix and position.
 */
public class SubstitutionUtilTest {

    private static SubstitutionUtil substitute(String expression, String... subs) {
        SubstitutionUtil su = new SubstitutionUtil();
        su.setExpression(expression);
        su.setSubExpressions(subs);
        su.evaluate();
        return su;
    }

    @Test
    public void substitutedExpressionReadsTheStoredValues() throws Exception {
        SubstitutionUtil su = substitute("atomCount() > 2 && mass( ) < 100", "mass()", "bondCount()", "atomCount()");
        assertEquals("field(\"col_0\")>2&&field(\"col_1\")<100", su.getModifiedExpression("col_"));
        assertArrayEquals(new int[] {2, 0}, su.getUsedColumns());

        Molecule m = TestStructures.mol("CCO");
        m.setPropertyObject("col_0", 3);
        m.setPropertyObject("col_1", 46.07);
        Evaluator ev = new Evaluator();
        assertEquals(ev.compile("atomCount() > 2 && mass() < 100").evaluate_boolean(new MolContext(m)),
                ev.compile(su.getModifiedExpression("col_")).evaluate_boolean(new MolContext(m)));
        m.setPropertyObject("col_1", 146.07);
        assertEquals(false, ev.compile(su.getModifiedExpression("col_")).evaluate_boolean(new MolContext(m)));
    }

    @Test
    public void onlyWholeTermsOutsideStringsMatch() {
        assertNull(substitute("exactMass() > 1 && molString(\"mass()\") == \"x\"", "mass()").getModifiedExpression("c"));
        SubstitutionUtil su = substitute("charge(0) + charge(0, 1)", "charge(0)");
        assertEquals("field(\"c0\")+charge(0,1)", su.getModifiedExpression("c"));
        su = substitute("mass() * 2 - mass()", "mass()*2", "mass()");
        assertEquals("field(\"c0\")-field(\"c1\")", su.getModifiedExpression("c"));
        assertArrayEquals(new int[] {0, 1}, su.getUsedColumns());
    }
}
