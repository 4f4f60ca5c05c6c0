package beldetia.fixers;

import beldetia.checkers.OverlappingAtomsChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Fixers that recompute coordinates or redraw double bonds of unknown configuration. */
public class CleanFixersTest {

    /** But-2-ene with all atoms on one point (0D). */
    private static Molecule butene() {
        // Atoms are created without coordinates, so all four sit on the same point.
        Molecule mol = new Molecule();
        for (int i = 0; i < 4; i++) {
            mol.add(new MolAtom(6));
        }
        mol.add(new MolBond(mol.getAtom(0), mol.getAtom(1), 1));
        mol.add(new MolBond(mol.getAtom(1), mol.getAtom(2), 2));
        mol.add(new MolBond(mol.getAtom(2), mol.getAtom(3), 1));
        return mol;
    }

    @Test
    public void cleanFixerLaysOutOverlappingAtoms() {
        Molecule mol = butene();
        // Declared 2D, so the checker sees overlapping atoms; after the fix the dimension is still
        // 2 and no overlap remains.
        mol.setDim(2);
        StructureCheckerResult r = new OverlappingAtomsChecker().check(mol);
        assertNotNull(r);
        assertTrue(new CleanFixer().fix(r));
        assertEquals(2, mol.getDim());
        assertNull(new OverlappingAtomsChecker().check(mol));
    }

    @Test
    public void wigglyAndCrossedDoubleBondsConvert() {
        Molecule mol = butene();
        MolBond db = mol.getBond(1);
        // The middle double bond is reported as crossed.
        StructureCheckerResult r = new DefaultStructureCheckerResult(null, null, Collections.singletonList(db),
                StructureCheckerErrorType.CROSSED_DOUBLE_BOND, mol, "", "", "", "", null, 1);
        assertTrue(new ConvertToWigglyDoubleBondFixer().fix(r));
        // The fixer also lays out the coordinate-free molecule in 2D.
        assertEquals(2, mol.getDim());
        // The double bond ends with no bits of 0x1c0 set. Single bond 0 gets both bits of 0x30 and
        // must start at atom 1, the double bond's end. setCTCrossedBond reverses both.
        assertEquals(0, db.getFlags() & 0x1c0);
        MolBond wiggly = mol.getBond(0);
        assertEquals(0x30, wiggly.getFlags() & 0x30);
        assertTrue(wiggly.getAtom1() == mol.getAtom(1));

        CleanUtil.setCTCrossedBond(mol);
        assertEquals(0xc0, db.getFlags() & 0x1c0);
        assertEquals(0, wiggly.getFlags() & 0x30);
    }

    @Test
    public void arrangedMoleculesDoNotOverlap() {
        Molecule a = butene();
        Molecule b = butene();
        // Moving atom 3 gives each molecule a non-zero extent.
        a.getAtom(3).setXY(3, 0);
        b.getAtom(3).setXY(3, 0);
        // As used below, bounds are {minX, minY, maxX, maxY}. b's left edge must sit ARRANGE_GAP
        // past a's right edge, with both vertical centres equal.
        CleanUtil.arrangeMolecules(new Molecule[] {a, b}, 2, -1);
        double[] ba = CleanUtil.bounds(a);
        double[] bb = CleanUtil.bounds(b);
        assertEquals(ba[2] + CleanUtil.ARRANGE_GAP, bb[0], 1e-9);
        assertEquals((ba[1] + ba[3]) / 2, (bb[1] + bb[3]) / 2, 1e-9);
    }

    /** The atoms from index 3 on moved away, with the bonds across reported too long. */
    private static StructureCheckerResult stretched(String smiles) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        mol.clean(2, null);
        for (int i = 3; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setX(mol.getAtom(i).getX() + 10);
        }
        List<MolBond> across = new ArrayList<>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // A bond is "across" when exactly one of its atoms has an index below 3.
            if ((mol.indexOf(b.getAtom1()) < 3) != (mol.indexOf(b.getAtom2()) < 3)) {
                across.add(b);
            }
        }
        return new DefaultStructureCheckerResult(null, null, across, StructureCheckerErrorType.BOND_LENGTH,
                mol, "", "", "", "", null, 1);
    }

    @Test
    public void partialCleanRejectsTwoFaultyBondsToTheSamePart() throws Exception {
        // In CCCCCC only bond 2-3 crosses. In C1CCCCC1CCCC the ring bonds 2-3 and 5-0 both cross
        // into the moved part, which is refused.
        assertTrue(new PartialCleanFixer().fixable(stretched("CCCCCC")));
        assertFalse(new PartialCleanFixer().fixable(stretched("C1CCCCC1CCCC")));
    }
}
