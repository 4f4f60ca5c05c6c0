package beldetia.standardizer.runner;

import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The runner applies the configured actions in order, skipping inactive ones and the actions of
 * groups that are not targeted; a licensed action stops it with the licence error before any
 * change.
 */
public class BasicStandardizerRunnerTest {

    private static StandardizerConfiguration config(String actionString) {
        return StandardizerUtil.initializeReader(actionString).getConfiguration();
    }

    @Test
    public void licensedActionIsRefusedBeforeAnyChange() throws Exception {
        // Neutralize needs the Standardizer licence, which this build lacks.
        BasicStandardizerRunner runner = new BasicStandardizerRunner(config("neutralize"));
        Molecule m = mol("CC(=O)[O-]");
        runner.setMolecule(m);
        try {
            runner.standardizeAndWait();
            fail("the Standardizer licence is missing");
        } catch (LicenseException e) {
            // After the refusal the molecule is still exactly as it was read.
            assertEquals(canonical("CC(=O)[O-]"), smiles(m));
        }
    }

    @Test
    public void actionsRunInOrderExceptInactiveAndUntargetedOnes() throws Exception {
        StandardizerConfiguration c = config("aromatize..removeexplicith..{query}addexplicith..dearomatize");
        // Index 3, dearomatize, is switched off, so it never runs.
        c.getActions().get(3).setActive(false);
        BasicStandardizerRunner runner = new BasicStandardizerRunner(c);
        // With only "target" targeted, the {query} action is skipped while ungrouped actions still
        // run.
        runner.setTargetGroups(new String[] {"target"});
        Molecule m = mol("[H]OC1=CC=CC=C1");
        runner.setMolecule(m);
        // Two actions are applied, Aromatize then RemoveExplicitH; the skipped and inactive ones
        // are not counted.
        assertEquals(2, runner.standardizeAndWait().size());
        assertEquals(canonical("Oc1ccccc1"), smiles(m));
        assertEquals(2, runner.getAppliedActions().size());
        assertEquals("RemoveExplicitH", runner.getAppliedActions().get(1).getID());

        // Targeting "query" runs addexplicith after the ungrouped actions: CO gets its 4 hydrogens
        // back, so 2 + 4 = 6 atoms.
        runner.setTargetGroups(new String[] {"query"});
        Molecule h = mol("CO");
        runner.setMolecule(h);
        runner.standardizeAndWait();
        assertEquals(6, h.getAtomCount());
    }

    @Test
    public void invalidConfigurationStopsUnlessIgnored() throws Exception {
        // "{broken" is unclosed, which makes the second action invalid.
        Standardizer std = new Standardizer("removeexplicith..{broken..aromatize");
        Molecule m = mol("[H]OC1=CC=CC=C1");
        try {
            std.standardize(m);
            fail("invalid configuration");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("action 2"));
        }
        // Ignoring errors skips the invalid entry; the indexes 0 and 2 keep their configuration
        // positions.
        std.setIgnoreConfigurationErrors(true);
        std.standardize(m);
        assertArrayEquals(new String[] {"RemoveExplicitH", "Aromatize"}, std.getAppliedTaskIDs());
        assertArrayEquals(new int[] {0, 2}, std.getAppliedTaskIndexes());
        assertEquals(canonical("Oc1ccccc1"), smiles(m));
    }
}
