package com.beldetia.markush.composer;

import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Markush composer: refused without the "Markush Composer" licence; behind it the input
 * rules, and the decomposition of a compound into substituents around a core hit.
 */
public class MarkushComposerTest {

    /**
     * A null scaffold skips the substructure check; the messages are compared exactly as the
     * checker writes them.
     */
    private static void assertRefused(List<Molecule> mols, Molecule scaffold, String message) {
        try {
            MarkushComposerInputChecker.checkMolecules(mols, new MarkushComposerOptions(), scaffold);
            fail("accepted: " + message);
        } catch (MarkushComposerException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void composingNeedsTheMarkushComposerLicence() {
        MarkushComposer composer = new MarkushComposer();
        composer.setMolecules(Arrays.asList(mol("Clc1ccccc1"), mol("Brc1ccccc1")));
        try {
            composer.run();
            fail("composed without a licence");
        } catch (MarkushComposerException e) {
            // run reports the licence refusal as the cause of a MarkushComposerException.
            assertTrue(e.getCause() instanceof LicenseException);
            assertTrue(e.getCause().getMessage().contains("Markush Composer"));
        }
        try {
            // A refused run leaves no results, so getResults throws IllegalStateException.
            composer.getResults();
            fail("results of a refused run");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void inputRules() throws Exception {
        assertRefused(new ArrayList<Molecule>(), null, "Empty input list.");
        // The dot makes two fragments in one molecule, which is refused.
        assertRefused(Arrays.asList(mol("CCO.C")), null, "Only one fragment is allowed in input molecules.");
        // CCO has no benzene ring, so one molecule lacks the scaffold.
        assertRefused(Arrays.asList(mol("CCO"), mol("c1ccccc1N")), mol("c1ccccc1"),
                "Not all molecules contains the predifined scaffold as substructure.");
        // Both molecules contain the benzene ring, so this call must not throw.
        MarkushComposerInputChecker.checkMolecules(Arrays.asList(mol("c1ccccc1O"), mol("c1ccccc1N")),
                new MarkushComposerOptions(), mol("c1ccccc1"));
        try {
            MarkushComposerInputChecker.checkScaffold(withDefinedGroup());
            fail("scaffold with a defined R-group accepted");
        } catch (MarkushComposerException e) {
            assertEquals("Defined R-groups are not allowed in the predifined scaffold.", e.getMessage());
        }
    }

    private static Molecule withDefinedGroup() {
        return com.beldetia.markush.MarkushStructures.addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "Cl");
    }

    @Test
    public void clusterCoreIsTheCommonRingSystem() {
        Molecule chloro = mol("Clc1ccccc1C(=O)O");
        Molecule bromo = mol("Brc1ccccc1C(=O)O");
        // Both inputs are standardized the same way before the core is computed.
        ComposerUtils.standardizeInputMol(chloro);
        ComposerUtils.standardizeInputMol(bromo);
        ComposerCluster cluster = new ComposerCluster(chloro, new MarkushComposerOptions(), RGroupContext.EMPTY);
        Molecule core = cluster.calculateNewCore(bromo);
        // the chains are cut off: the benzene ring is the core, its substituents become R-groups
        assertEquals("C6", core.getFormula().replaceAll("H\\d*", ""));
        assertEquals(6, core.getBondCount());
        cluster.add(bromo);
        assertEquals(2, cluster.size());
        // an unrelated compound gives no core of the minimum size
        assertTrue(cluster.calculateNewCore(mol("CCO")).getAtomCount() < 6);
    }

    @Test
    public void compoundIsCutIntoSubstituentsAroundTheCore() {
        // 2-chloro-phenol: the six ring atoms are the core hit
        Molecule target = mol("Clc1ccccc1O");
        // Target indexes: 0 is Cl, 1 to 6 are the ring carbons, 7 is O.
        int[] coreHit = {1, 2, 3, 4, 5, 6};
        List<DecompositionFragment> fragments = new DecompositionModel(target, coreHit).getFragments();
        assertEquals(2, fragments.size());
        List<String> symbols = new ArrayList<String>();
        for (DecompositionFragment f : fragments) {
            assertEquals(1, f.getAttachmentCount());
            // Bond type 1 is a single bond.
            assertEquals(1, f.getAttachmentBondType(0));
            // The position is the index within coreHit, not within the target: Cl is on target
            // atom 1, which is core 0, and O is on target atom 6, which is core 5.
            symbols.add(f.getMol().getAtom(0).getSymbol() + "@" + f.getAttachmentPosition(0));
        }
        Collections.sort(symbols);
        // positions are core atom indexes: Cl at the first ring atom, O at the last
        assertEquals(Arrays.asList("Cl@0", "O@5"), symbols);
        // the target is not changed
        assertEquals(8, target.getAtomCount());
    }
}
