package com.beldetia.markush.nonhit;

import static com.beldetia.markush.MarkushStructures.addGroup;
import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.rAtomIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.overlap.OverlapFragmentModel;

import java.util.List;

import org.junit.Test;

/**
 * Markush non-hit analysis: refused without the "Markush Editor" licence; behind it the
 * Markush structure is prepared for the comparison by turning the scaffold's side chains into
 * R-groups of their own.
 */
public class NonHitAnalyzerTest {

    @Test
    public void nonHitAnalysisNeedsTheMarkushEditorLicence() {
        try {
            // The constructor itself checks the licence.
            new NonHitAnalyzer();
            fail("non-hit analyzer made without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Editor"));
        }
    }

    @Test
    public void sideChainsOfTheRingScaffoldBecomeRGroups() {
        // Root atoms: 0 to 1 are the ethyl carbons, 2 is the ether O, 3 to 8 are the ring, and 9
        // is R1.
        RgMolecule m = addGroup(markush("CCOc1ccccc1[*] |$;;;;;;;;;_R1$|"), 1, "Cl", "Br");
        OverlapFragmentModel q = NonHitInputPreprocessor.transformQuery(m);
        Molecule ring = q.getScaffoldFragments().get(0);
        List<Integer> ids = rAtomIds(ring);
        // the ring keeps R1 and gets a new R-group in the place of the ethoxy chain
        assertEquals(2, ids.size());
        assertTrue(ids.contains(1));
        // The new id is not fixed, so it is taken as whichever id is not 1.
        int chainId = ids.get(0) == 1 ? ids.get(1) : ids.get(0);
        // The ring fragment holds the six ring carbons plus two R-atoms.
        assertEquals(6, ring.getAtomCount() - 2);
        List<Molecule> chain = q.getFragments(chainId);
        assertEquals(1, chain.size());
        Molecule ethoxy = chain.get(0);
        int attachments = 0;
        for (int i = 0; i < ethoxy.getAtomCount(); i++) {
            if (ethoxy.getAtom(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                attachments++;
                // The attachment atom is bonded to the ether O, so the chain is cut at the ring–O
                // bond and the O stays with the chain.
                assertEquals(8, ethoxy.getAtom(i).getLigand(0).getAtno());
            }
        }
        assertEquals(1, attachments);
        // C, C and O plus the attachment atom.
        assertEquals(4, ethoxy.getAtomCount());
    }

    @Test
    public void acyclicScaffoldKeepsItsChains() {
        RgMolecule m = addGroup(markush("CCOCC[*] |$;;;;;_R1$|"), 1, "Cl", "Br");
        OverlapFragmentModel q = NonHitInputPreprocessor.transformQuery(m);
        Molecule scaffold = q.getScaffoldFragments().get(0);
        // With no ring, the whole six-atom root stays the scaffold with only R1.
        assertEquals(6, scaffold.getAtomCount());
        assertEquals(1, rAtomIds(scaffold).size());
    }
}
