package beldetia.sss.search.homology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Homology group matchers on a target: critical parts, their growth, and the group checks.
 */
public class HomologyMatcherTest {

    /** A search whose query (one homology atom) and target are given directly. */
    private static final class Fixed extends HomologySGSearch {
        private final Molecule q;
        private final Molecule t;

        Fixed(Molecule t) {
            super(true);
            q = new Molecule();
            q.add(new MolAtom(6));
            this.t = t;
        }

        @Override
        protected Molecule getQueryMolecule() {
            return q;
        }

        @Override
        protected Molecule getTargetMolecule() {
            return t;
        }
    }

    /** The molecule of a SMILES (through CDK, keeping aromatic bonds). */
    private static Molecule mol(String smiles) throws Exception {
        IAtomContainer ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        Molecule m = new Molecule();
        for (IAtom a : ac.atoms()) {
            m.add(new MolAtom(a.getAtomicNumber()));
        }
        for (IBond b : ac.bonds()) {
            m.add(new MolBond(m.getAtom(ac.indexOf(b.getBegin())), m.getAtom(ac.indexOf(b.getEnd())),
                b.isAromatic() ? MolBond.AROMATIC : b.getOrder().numeric()));
        }
        return m;
    }

    private static MolAtom groupAtom(String property, String value) {
        MolAtom a = new MolAtom(MolAtom.PSEUDO);
        a.putProperty(property, value);
        return a;
    }

    @Test
    public void alkylGrowsAlongTheChainAndStopsAtTheRing() throws Exception {
        Molecule t = mol("CCCc1ccccc1");
        AlkylMatcher m = new AlkylMatcher(0, new Fixed(t), true);
        m.buildUpStructures();
        // the chain atoms start the group, the ring atoms do not
        assertEquals(3, m.criticalParts.length);
        assertArrayEquals(new int[] {0}, m.criticalParts[0]);
        assertArrayEquals(new int[] {1, 2}, m.optionalParts[0]);
        // the ring atom bonded to the chain is the border
        assertArrayEquals(new int[] {3}, m.borderAtoms[0]);
        assertArrayEquals(new int[] {2, 1, -1}, m.getPathToCrit(0, 2));
        for (int i = 0; i < 3; i++) {
            m.add(i);
        }
        assertTrue(m.finalCheck());
        AlkylMatcher short2 = new AlkylMatcher(0, new Fixed(t), true);
        short2.setProperties(new HomologyProperties(groupAtom(HomologyPropertyTypes.CARBON_COUNT, "1-2")));
        for (int i = 0; i < 3; i++) {
            short2.add(i);
        }
        assertFalse(short2.finalCheck());
    }

    @Test
    public void heteroSubstitutedAlkylNeedsAHeteroAtomAndRejectsLimitedCounts() throws Exception {
        Molecule t = mol("CCOC");
        HeteroSubstitutedAlkyl m = new HeteroSubstitutedAlkyl(0, new Fixed(t), true);
        assertTrue(m.isInitialAtom(8, 2));
        for (int i = 0; i < 4; i++) {
            m.add(i);
        }
        assertTrue(m.finalCheck());
        HeteroSubstitutedAlkyl plain = new HeteroSubstitutedAlkyl(0, new Fixed(mol("CCCC")), true);
        for (int i = 0; i < 4; i++) {
            plain.add(i);
        }
        assertFalse(plain.finalCheck());
        try {
            m.setProperties(new HomologyProperties(groupAtom(HomologyPropertyTypes.HETERO_ATOM_COUNT, "N=1-2")));
            fail("limited hetero atom count accepted");
        } catch (IllegalArgumentException expected) {
        }
        m.setProperties(new HomologyProperties(groupAtom(HomologyPropertyTypes.HETERO_ATOM_COUNT, "O=1-;N=0")));
        assertFalse(m.isAtomTypeConsistentWithProperties(7));
        assertTrue(m.isAtomTypeConsistentWithProperties(8));
    }

    @Test
    public void heteroMonoAlicyclylTakesOnlyNonFusedAliphaticHeteroRings() throws Exception {
        HeteromonoalicyclylMatcher piperidine = new HeteromonoalicyclylMatcher(0, new Fixed(mol("CCC1CCNCC1")), true);
        piperidine.buildUpStructures();
        assertEquals(1, piperidine.criticalParts.length);
        assertEquals(6, piperidine.criticalParts[0].length);
        for (String s : new String[] {"CCC1CCCCC1", "CCc1ccncc1", "C1CC2CNCCC2CC1"}) {
            HeteromonoalicyclylMatcher m = new HeteromonoalicyclylMatcher(0, new Fixed(mol(s)), true);
            m.buildUpStructures();
            assertEquals(s, 0, m.criticalParts.length);
        }
    }

    @Test
    public void ringPropertiesAreChecked() throws Exception {
        HomologySearchData d = new HomologySearchData(mol("C1CCNCC1"));
        assertEquals(1, d.getRings().length);
        HomologyProperties six = new HomologyProperties(groupAtom(HomologyPropertyTypes.RING_SIZE, "6"));
        HomologyProperties five = new HomologyProperties(groupAtom(HomologyPropertyTypes.RING_SIZE, "3-5"));
        assertTrue(HomologyPropertyChecker.isRingPropOK(six, d.getHomologyRingClassifier(), 0));
        assertFalse(HomologyPropertyChecker.isRingPropOK(five, d.getHomologyRingClassifier(), 0));
        HomologyProperties noN = new HomologyProperties(groupAtom(HomologyPropertyTypes.HETERO_ATOM_COUNT, "N=0"));
        assertFalse(HomologyPropertyChecker.isRingPropOK(noN, d.getHomologyRingClassifier(), 0));
        HomologyProperties note = new HomologyProperties(groupAtom(HomologyPropertyTypes.TEXT_NOTE, "sugar"));
        assertFalse(HomologyPropertyChecker.isTextNoteOK(note, d.getHomologyRingClassifier(), 0,
            HomologyPropertyChecker.CONTAINS_CHECKER));
        assertTrue(HomologyPropertyChecker.isDTCountOK(null, d.getHomologyRingClassifier(), 0, true));
    }
}
