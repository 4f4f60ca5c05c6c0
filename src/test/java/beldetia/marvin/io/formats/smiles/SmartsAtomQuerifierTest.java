package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.struc.MolAtom;
import java.io.StringReader;
import org.junit.Test;

/**
 * The SMARTS atom rules: the expression tree and what the querifier turns into atom properties.
 */
public class SmartsAtomQuerifierTest {

    private static SimpleNode parse(String s) throws ParseException {
        // The parser is called directly here, so the tree shape is checked apart from the
        // querifier.
        return new SmartsAtomTreeParser(new StringReader(s)).parseSmartsAtomExpression();
    }

    private static MolAtom query(String s) {
        MolAtom a = new MolAtom(0);
        SmartsAtomQuerifier.setQuerystr(a, s);
        return a;
    }

    /** '!' binds tighter than '&' and juxtaposition, which bind tighter than ',', then ';'. */
    @Test
    public void precedence() throws ParseException {
        // "NR" is an implicit AND inside an OR branch, and ";" joins the three top-level terms.
        assertEquals("AND(OR(ATOM C, AND(ATOM N, QUERY R)), NOT(QUERY H0), QUERY +1)",
                parse("[C,NR;!H0;+1]").toString());
        assertEquals("AND(ATOM #6, QUERY R2)", parse("#6&R2").toString());
        // Juxtaposed primitives become one AND: mass number, element, H count and map.
        assertEquals("AND(QUERY 13, ATOM C, QUERY H3, MAP 7)", parse("[13CH3:7]").toString());
        assertEquals("OR(RECURSIVE [NH2]C(=O), ATOM Cl)", parse("[$([NH2]C(=O)),Cl]").toString());
        // toSmartsAtom writes the expression back with the operators as written.
        assertEquals("C&R,N;!H0", parse("C&R,N;!H0").toSmartsAtom());
    }

    @Test
    public void atomListAndCharge() {
        MolAtom a = query("[C,N;!H0;+1]");
        // The OR of two elements becomes an atom list and +1 becomes the charge; only !H0 is left
        // as query text.
        assertEquals(MolAtom.LIST, a.getAtno());
        assertArrayEquals(new int[] {6, 7}, a.getList());
        assertEquals(1, a.getCharge());
        assertEquals("!H0", a.getQueryString());
    }

    @Test
    public void elementWithQueryProperties() {
        MolAtom a = query("[#6&R2]");
        assertEquals(6, a.getAtno());
        assertEquals(2, a.getQPropAsInt("R"));
        // The query string is null when every term has become an atom property.
        assertNull(a.getQueryString());

        a = query("[13CH3:7]");
        assertEquals(6, a.getAtno());
        assertEquals(13, a.getMassno());
        assertEquals(7, a.getAtomMap());
        assertEquals(3, a.getQPropAsInt("H"));
        assertNull(a.getQueryString());
    }

    @Test
    public void notListsAndHydrogen() {
        MolAtom a = query("[!#1]");
        assertEquals(MolAtom.NOTLIST, a.getAtno());
        assertArrayEquals(new int[] {1}, a.getList());
        // Excluding both carbon and hydrogen gives HETERO, not a NOTLIST of two.
        assertEquals(MolAtom.HETERO, query("[!#6;!#1]").getAtno());
        // On its own [H] is hydrogen, but after an element H is a hydrogen count.
        assertEquals(1, query("[H]").getAtno());
        assertEquals(1, query("[CH]").getQPropAsInt("H"));
    }

    /** A term common to every alternative is taken out; what is left stays in the query string. */
    @Test
    public void remainingQuery() {
        MolAtom a = query("[C&R,C&X2]");
        assertEquals(6, a.getAtno());
        // C occurs in both alternatives, so it becomes the element and "R,X2" remains.
        assertEquals("R,X2", a.getQueryString());
        // A recursive expression is never turned into properties and stays whole in the query
        // string.
        assertEquals("$(*=O)", query("[$(*=O)]").getQueryString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void syntaxError() {
        // The empty alternative after the comma makes setQuerystr throw IllegalArgumentException.
        query("[C,]");
    }

    @Test
    public void smilesImportReadsSmartsOperatorsAsQueryAtoms() throws Exception {
        // PeptideExport reads its amide patterns with a plain SmilesImport
        beldetia.struc.Molecule query = new beldetia.struc.Molecule();
        new SmilesImport().readMol("[N;X3][C;X4]", query);
        assertEquals(2, query.getAtomCount());
        assertEquals(7, query.getAtom(0).getAtno());
        assertEquals(6, query.getAtom(1).getAtno());
    }

    @Test
    public void recursiveExpressionStartingWithChlorineGivesChlorine() {
        // The two-letter symbol at the start of the recursive pattern is read whole: 17, not
        // carbon.
        assertEquals(17, query("[$(ClC)]").getAtno());
    }
}
