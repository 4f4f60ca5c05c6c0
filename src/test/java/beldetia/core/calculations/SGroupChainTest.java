package beldetia.core.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.SequenceRecognizer;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains of residue S-groups linked from attachment point 2 to point 1, and the sequences the
 * peptide export recognizes from them.
 */
public class SGroupChainTest {

    /**
     * Builds n two-atom residues N-C, each with point 1 on N and point 2 on C, bonded C(i)-N(i+1)
     * and, if cyclic, C(n-1)-N(0); residues at x = 2i, or wrapped onto a second row after wrap.
     */
    static List<SuperatomSgroup> residues(Molecule m, int n, boolean aminoAcids, boolean cyclic, int wrap) {
        List<SuperatomSgroup> groups = new ArrayList<>();
        MolAtom prevC = null;
        MolAtom firstN = null;
        for (int i = 0; i < n; i++) {
            // Past wrap, x runs back leftwards: with wrap 3, residue 3 sits under residue 2 at x 4
            // and residue 4 at x 2.
            double x = i < wrap ? 2 * i : 2 * (2 * wrap - i - 1);
            // The second row lies 3 below the first.
            double y = i < wrap ? 0 : -3;
            MolAtom nAtom = new MolAtom(7, x, y, 0);
            MolAtom cAtom = new MolAtom(6, x + 0.8, y, 0);
            m.add(nAtom);
            m.add(cAtom);
            m.add(new MolBond(nAtom, cAtom, 1));
            // Joins point 2 (C) of the previous residue to point 1 (N) of this one; the first
            // residue has no predecessor and is kept for the ring closure.
            if (prevC != null) {
                m.add(new MolBond(prevC, nAtom, 1));
            } else {
                firstN = nAtom;
            }
            // Amino acid S-groups for the peptide checks, otherwise plain superatoms numbered X0,
            // X1 and so on.
            SuperatomSgroup sg = aminoAcids ? new AminoAcidSgroup(m, "G", "Gly") : new SuperatomSgroup(m);
            sg.setSubscript(aminoAcids ? "Gly" : "X" + i);
            sg.add(nAtom);
            sg.add(cAtom);
            sg.addAttachmentPoint(nAtom, 1);
            sg.addAttachmentPoint(cAtom, 2);
            m.addSgroup(sg, true);
            groups.add(sg);
            prevC = cAtom;
        }
        if (cyclic) {
            m.add(new MolBond(prevC, firstN, 1));
        }
        // Contraction comes after every bond exists, so the chain and ring bonds end up between
        // superatoms, as the closing-bond check expects.
        for (SuperatomSgroup sg : groups) {
            sg.contract(0);
        }
        return groups;
    }

    @Test
    public void openChainWithLanes() {
        Molecule m = new Molecule();
        List<SuperatomSgroup> g = residues(m, 5, true, false, 3);
        List<SGroupChain> chains = DefaultSGroupChain.getChainsOfMolecule(m);
        assertEquals(1, chains.size());
        SGroupChain c = chains.get(0);
        assertTrue(c.isRealChain());
        assertFalse(c.isCyclic());
        assertNull(c.getCyclicBond());
        assertEquals(g, c.getSgroups());
        // The left end is the residue with a free point 1, the first one built.
        assertSame(g.get(0), c.getLeftEnd());
        assertSame(g.get(4), c.getRightEnd());
        assertSame(c, DefaultSGroupChain.findChainOfSgroup(g.get(2), chains));

        // three residues run to the right, then the chain turns back below them
        c.setTransform(null);
        assertEquals(2, c.getLaneCount());
        assertTrue(c.isInSameLane(g.get(0), g.get(2)));
        assertFalse(c.isInSameLane(g.get(2), g.get(3)));
        // Lane indices count from 0: residue 4 on the turned-back row is in lane 1.
        assertEquals(1, c.getLaneIndexOfSgroup(g.get(4)));

        assertTrue(SequenceRecognizer.isAbbreviationMolecule(m));
        assertTrue(SequenceRecognizer.isContractedAminoAcidSgroupSequence(m));
        assertTrue(SequenceRecognizer.isContractedSuperatomSgroupSequence(m));
    }

    @Test
    public void ringsLoneGroupsAndPlainMolecules() {
        Molecule ring = new Molecule();
        // wrap equal to n keeps all four on one row; cyclic adds the bond from residue 3's C back
        // to residue 0's N.
        List<SuperatomSgroup> g = residues(ring, 4, false, true, 4);
        List<SGroupChain> chains = DefaultSGroupChain.getChainsOfMolecule(ring);
        assertEquals(1, chains.size());
        SGroupChain c = chains.get(0);
        assertTrue(c.isCyclic());
        MolBond closing = c.getCyclicBond();
        // The closing bond may hold its atoms in either order, so each end is tested both ways.
        assertTrue(closing.getAtom1() == g.get(3).getSuperAtom() || closing.getAtom2() == g.get(3).getSuperAtom());
        assertTrue(closing.getAtom1() == g.get(0).getSuperAtom() || closing.getAtom2() == g.get(0).getSuperAtom());
        assertEquals(4, c.getSgroups().size());
        // a ring is not a sequence the peptide export can walk, and these are not amino acids
        assertFalse(SequenceRecognizer.isContractedSuperatomSgroupSequence(ring));
        assertFalse(SequenceRecognizer.isContractedAminoAcidSgroupSequence(ring));

        Molecule single = new Molecule();
        residues(single, 1, true, false, 1);
        // A lone residue forms no chain, yet still counts as an abbreviation molecule, though not
        // as a sequence.
        assertTrue(DefaultSGroupChain.getChainsOfMolecule(single).isEmpty());
        assertTrue(SequenceRecognizer.isAbbreviationMolecule(single));
        assertFalse(SequenceRecognizer.isContractedAminoAcidSgroupSequence(single));

        Molecule plain = new Molecule();
        plain.add(new MolAtom(6));
        assertTrue(DefaultSGroupChain.getChainsOfMolecule(plain).isEmpty());
        // Without S-groups it is no abbreviation molecule.
        assertFalse(SequenceRecognizer.isAbbreviationMolecule(plain));

        // a heavy atom beside the residues breaks the sequence
        Molecule capped = new Molecule();
        List<SuperatomSgroup> cg = residues(capped, 3, true, false, 3);
        MolAtom methyl = new MolAtom(6, -2, 0, 0);
        capped.add(methyl);
        capped.add(new MolBond(methyl, cg.get(0).getSuperAtom(), 1));
        assertFalse(SequenceRecognizer.isContractedAminoAcidSgroupSequence(capped));
        // The chain is still found; only the sequence check objects to the extra atom.
        assertEquals(1, DefaultSGroupChain.getChainsOfMolecule(capped).size());
    }
}
