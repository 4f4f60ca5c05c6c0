package beldetia.jchem.interop;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.interop.reactor.CachedReactData;
import beldetia.jchem.interop.reactor.InteropReactOption;
import beldetia.jchem.interop.reactor.InteropReactor;
import beldetia.jchem.interop.reactor.ReactDataCache;
import beldetia.jchem.interop.reactor.Reactant;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.util.CxOptions;
import org.junit.Test;

import static org.junit.Assert.*;

/** Chemical Terms evaluation and reaction enumeration behind the cartridge. */
public class InteropEvalTest {

    @Test
    public void evaluatesAndFormatsForSql() throws Exception {
        InteropEval eval = new InteropEval();
        // The seventh argument sets the decimal separator of the result: null gives "94.11" and
        // "," gives "94,11".
        Object mass = eval.evaluate(new InputData("c1ccccc1O"), null, "mass()", null, false, false, null, null);
        assertTrue(String.valueOf(mass), String.valueOf(mass).startsWith("94.11"));
        Object comma = eval.evaluate(new InputData("c1ccccc1O"), null, "mass()", null, false, false, ",", null);
        assertTrue(String.valueOf(comma), String.valueOf(comma).startsWith("94,11"));
        // the pooled parser is reused for the same expression
        assertEquals(mass, eval.evaluate(new InputData("Oc1ccccc1"), null, "mass()", null, false, true, null, null));
    }

    @Test
    public void numberFormatAndLists() {
        // No grouping separator and no trailing zeros: 1234567.0 prints as "1234567" and 1.5 as
        // "1.5".
        assertEquals("1.5", InteropUtil.getNumberFormat().format(1.5));
        assertEquals("1234567", InteropUtil.getNumberFormat().format(1234567.0));
        // Entries are trimmed, and parseStringList drops the empty entry between two commas, so
        // "a,,b" gives two items.
        assertArrayEquals(new int[] {1, 3}, InteropUtil.parseIntList(" 1, 3 ", ","));
        assertArrayEquals(new String[] {"a", "b"}, InteropUtil.parseStringList("a,,b", ","));
        // A null list gives null, not an empty array.
        assertNull(InteropUtil.parseIntList(null, ","));
    }

    @Test
    public void reactionOptionsAreCheckedAndReactorLicenceIsRequired() throws Exception {
        try {
            // CxOptions rejects an option name that getNames() does not list.
            new CxOptions(InteropReactOption.getNames(), "method:f nosuchoption:1");
            fail("unknown option accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Building these options succeeds; fuse with permuted reactants is refused only when the
        // reaction data is taken from the cache.
        CxOptions fusePermute = new CxOptions(InteropReactOption.getNames(), "method:f permuteReactants:y");
        try {
            ReactDataCache.getInstance().popReactData(new InputData("[C:1](=O)[OH].[N:2]>>[C:1](=O)[N:2]"), fusePermute);
            fail("fuse with permuted reactants accepted");
        } catch (IllegalArgumentException expected) {
        }
        CxOptions options = new CxOptions(InteropReactOption.getNames(), "outFormat:smiles");
        try {
            // The reaction data is built without a licence; the Reactor licence is checked only in
            // reactCore.
            CachedReactData rData = ReactDataCache.getInstance().popReactData(
                    new InputData("[C:1](=O)[OH].[N:2]>>[C:1](=O)[N:2]"), options);
            new InteropReactor().reactCore(rData, new Reactant[] {
                    new Reactant(MolImporter.importMol("CC(=O)O"), "1"),
                    new Reactant(MolImporter.importMol("CN"), "2")}, new String[] {"1", "2"});
            fail("reacted without a Reactor licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("Reactor"));
        }
    }
}
