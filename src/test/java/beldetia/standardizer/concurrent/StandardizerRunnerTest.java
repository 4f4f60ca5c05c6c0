package beldetia.standardizer.concurrent;

import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.license.LicenseException;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * Several workers standardize a stream of molecules and give the results in input order; a
 * failing molecule becomes a result that holds the error.
 */
public class StandardizerRunnerTest {

    @Test
    public void resultsKeepInputOrderWithReportsAndErrors() throws Exception {
        StandardizerConfiguration c = StandardizerUtil.initializeReader("aromatize..removeexplicith").getConfiguration();
        Iterator<Molecule> input = Arrays.asList(mol("[H]OC1=CC=CC=C1"), mol("[H]C([H])([H])O"), mol("C1=CC=CC=C1")).iterator();
        // Three workers share the input; "report" names the property that receives the list of
        // applied actions.
        Iterator<StandardizerResult> results = StandardizerRunner.resultIterator(input, c, 3, "report");
        String[] expected = {canonical("Oc1ccccc1"), canonical("CO"), canonical("c1ccccc1")};
        // Results must come back in input order even though three workers finish in any order.
        for (String e : expected) {
            StandardizerResult r = results.next();
            assertFalse(r.isExceptionOccured());
            assertEquals(e, smiles(r.getStandardized()));
            assertEquals("Applied actions: Aromatize, RemoveExplicitH",
                    r.getStandardized().getProperty("report"));
            // One change entry per applied action: Aromatize and RemoveExplicitH give 2.
            assertEquals(2, r.getChangeList().size());
        }
        // Exactly one result per input molecule, with nothing left over.
        assertFalse(results.hasNext());

        StandardizerConfiguration licensed = StandardizerUtil.initializeReader("neutralize").getConfiguration();
        // A licence failure comes back inside the result rather than being thrown, and the
        // original molecule is kept unchanged.
        StandardizerResult refused = StandardizerRunner.resultIterator(Arrays.asList(mol("CC(=O)[O-]")).iterator(),
                licensed, 1, null).next();
        assertTrue(refused.getOccurredException() instanceof LicenseException);
        assertEquals(canonical("CC(=O)[O-]"), smiles(refused.getOriginal()));
    }

    @Test
    public void moleculeIteratorGivesEachResultWithoutHasNext() throws Exception {
        StandardizerConfiguration c = StandardizerUtil.initializeReader("aromatize").getConfiguration();
        // The HALT policy and a null report property name; this iterator hands back molecules, not
        // results.
        Iterator<Molecule> out = StandardizerRunner.iterator(Arrays.asList(mol("C1=CC=CC=C1"), mol("CO")).iterator(),
                c, 2, StandardizerRunner.ErrorHandlingPolicy.HALT, null);
        // next() is called without hasNext() first and must still give each molecule in order.
        assertEquals(canonical("c1ccccc1"), smiles(out.next()));
        assertEquals(canonical("CO"), smiles(out.next()));
        assertFalse(out.hasNext());
    }
}
