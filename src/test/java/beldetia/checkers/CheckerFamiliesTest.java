package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.ContractGroupFixer;
import beldetia.fixers.ConvertToSingleBondFixer;
import beldetia.fixers.ExpandGroupFixer;
import beldetia.fixers.RemoveInvalidChiralFlagFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The checker families on the molecule API, with their fixers. */
public class CheckerFamiliesTest {

    /** Butan-2-ol in 2D: C1-C2(-O)-C3-C4; C2 is a stereo center. */
    static Molecule butanol() {
        Molecule mol = new Molecule();
        // Neighbouring points are about 1.54 apart: sqrt(1.33^2 + 0.77^2) = 1.54, matching the
        // drawing scale the bond length checks use.
        double[][] xy = {{0, 0}, {1.33, 0.77}, {1.33, 2.31}, {2.67, 0}, {4.0, 0.77}};
        int[] el = {6, 6, 8, 6, 6};
        for (int i = 0; i < 5; i++) {
            mol.add(new MolAtom(el[i], xy[i][0], xy[i][1], 0));
        }
        // Bond 1 is C2-O and bond 3 is C3-C4; the tests below address them by these indexes.
        int[][] b = {{0, 1}, {1, 2}, {1, 3}, {3, 4}};
        for (int[] p : b) {
            mol.add(new MolBond(mol.getAtom(p[0]), mol.getAtom(p[1]), 1));
        }
        mol.setDim(2);
        return mol;
    }

    @Test
    public void undefinedStereoCenterIsARacemateUntilWedged() {
        Molecule mol = butanol();
        StructureCheckerResult r = new RacemateChecker().check(mol);
        assertNotNull(r);
        assertEquals(1, r.getAtoms().size());
        assertTrue(r.getAtoms().get(0) == mol.getAtom(1));
        // Wedging C2-O sets UP within the UP and DOWN bits, which defines the center and clears
        // the racemate result.
        mol.getBond(1).setFlags(MolBond.UP, MolBond.UP | MolBond.DOWN);
        assertNull(new RacemateChecker().check(mol));
    }

    @Test
    public void chiralFlagWithoutDefinedCentersIsInvalid() {
        Molecule mol = butanol();
        // The flag is set while no center is wedged, which is what the checker reports.
        mol.setAbsStereo(true);
        StructureCheckerResult r = new ChiralFlagErrorChecker().check(mol);
        assertNotNull(r);
        assertTrue(new RemoveInvalidChiralFlagFixer().fix(r));
        assertFalse(mol.isAbsStereo());
        assertNull(new ChiralFlagErrorChecker().check(mol));
    }

    @Test
    public void queryBondsBecomeSingle() {
        Molecule mol = butanol();
        // Bond 3 is C3-C4; type 8 is the type the query bond checker reports here.
        mol.getBond(3).setType(8);
        StructureCheckerResult r = new QueryBondChecker().check(mol);
        assertNotNull(r);
        assertTrue(new ConvertToSingleBondFixer().fix(r));
        assertNull(new QueryBondChecker().check(mol));
    }

    @Test
    public void abbreviatedGroupsAreReportedByStateAndExpandedOrContracted() {
        Molecule mol = butanol();
        SuperatomSgroup oh = new SuperatomSgroup(mol);
        oh.add(mol.getAtom(2));
        oh.setSubscript("OH");
        mol.addSgroup(oh, true);
        assertTrue(oh.contract(0));

        AbbreviatedGroupChecker checker = new AbbreviatedGroupChecker();
        StructureCheckerResult r = checker.check(mol);
        assertEquals(StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED, r.getErrorType());
        assertEquals(1, ((SgroupCheckerResult) r).getSgroups().size());
        // Turning off the search for contracted groups hides the group, and so does excluding its
        // subscript.
        checker.setSearchContracted(false);
        assertNull(checker.check(mol));
        checker.setSearchContracted(true);
        checker.setExcluded(AbbreviatedGroupChecker.Abbreviations.parse("OH"));
        assertNull(checker.check(mol));

        // The exclusion is cleared; the fixer gets the earlier result, which still holds the
        // group.
        checker.setExcluded(null);
        assertTrue(new ExpandGroupFixer().fix(r));
        assertTrue(oh.isExpanded());
        StructureCheckerResult expanded = checker.check(mol);
        assertEquals(StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED, expanded.getErrorType());
        assertTrue(new ContractGroupFixer().fix(expanded));
        assertTrue(oh.isContracted());
    }

    @Test
    public void atomChecksSeeTheAtomsOfContractedGroups() {
        Molecule mol = butanol();
        mol.getAtom(2).setRadical(2);
        SuperatomSgroup oh = new SuperatomSgroup(mol);
        oh.add(mol.getAtom(2));
        oh.setSubscript("O");
        mol.addSgroup(oh, true);
        assertTrue(oh.contract(0));
        StructureCheckerResult r = new RadicalChecker().check(mol);
        assertNotNull(r);
        // the radical hidden in the group is shown by the group's atom
        assertTrue(r.getMolecule() == mol);
        assertTrue(r.getAtoms().get(0) == oh.getSuperAtom());
    }
}
