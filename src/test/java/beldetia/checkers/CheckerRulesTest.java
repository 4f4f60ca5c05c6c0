package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.BondAngleFixer;
import beldetia.fixers.BondLengthFixer;
import beldetia.fixers.MapMoleculeFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the checker families, each with its fixer where it has one. */
public class CheckerRulesTest {

    /** A chain of carbons at the given 2D points, bonded in order with the given bond types. */
    static Molecule chain(double[][] xy, int... types) {
        Molecule mol = new Molecule();
        for (double[] p : xy) {
            mol.add(new MolAtom(6, p[0], p[1], 0));
        }
        for (int i = 0; i < types.length; i++) {
            // (i + 1) % xy.length lets the last bond close a ring when there are as many types as
            // points; with one type fewer the chain stays open.
            mol.add(new MolBond(mol.getAtom(i), mol.getAtom((i + 1) % xy.length), types[i]));
        }
        mol.setDim(2);
        return mol;
    }

    @Test
    public void errorDescriptionCountsProblems() {
        RadicalChecker c = new RadicalChecker();
        assertEquals("No radical atom found", c.getErrorDescription(0));
        assertEquals("1 radical atom found", c.getErrorDescription(1));
        assertEquals("3 radical atoms found", c.getErrorDescription(3));
    }

    @Test
    public void bondLengthIsJudgedAgainstTheDrawingAndMended() {
        // Bond lengths are 1.54, sqrt(0.77^2 + 1.33^2) = 1.54 and 2.69, so only bond 2 stands out,
        // and the fixer sets it to 1.54.
        Molecule mol = chain(new double[][] {{0, 0}, {1.54, 0}, {2.31, 1.33}, {5.0, 1.33}}, 1, 1, 1);
        StructureCheckerResult r = new BondLengthChecker().check(mol);
        assertNotNull(r);
        assertEquals(1, r.getBonds().size());
        assertTrue(r.getBonds().get(0) == mol.getBond(2));
        assertTrue(new BondLengthFixer().fix(r));
        assertEquals(1.54, mol.getBond(2).getLength(), 1e-6);
        assertNull(new BondLengthChecker().check(mol));
        // 0D and uniformly scaled drawings pass
        Molecule scaled = chain(new double[][] {{0, 0}, {0.8, 0}, {1.2, 0.69}}, 1, 1);
        assertNull(new BondLengthChecker().check(scaled));
    }

    @Test
    public void straightChainAngleIsWrongAndTurnedTo120() {
        // The first three atoms lie on a straight line, an angle of 180 degrees between two single
        // bonds; the fixer turns it to 120.
        Molecule mol = chain(new double[][] {{0, 0}, {1.54, 0}, {3.08, 0}, {3.85, 1.33}}, 1, 1, 1);
        StructureCheckerResult r = new BondAngleChecker().check(mol);
        assertNotNull(r);
        assertTrue(new BondAngleFixer().fix(r));
        assertNull(new BondAngleChecker().check(mol));
        // a triple bond needs a straight line
        Molecule alkyne = chain(new double[][] {{0, 0}, {1.54, 0}, {3.08, 0}}, 1, 3);
        assertNull(new BondAngleChecker().check(alkyne));
        // The same 120-degree bend is reported once the second bond is triple.
        Molecule bentAlkyne = chain(new double[][] {{0, 0}, {1.54, 0}, {2.31, 1.33}}, 1, 3);
        assertNotNull(new BondAngleChecker().check(bentAlkyne));
    }

    @Test
    public void smallRingsCannotHoldTripleBondsOrAllenes() {
        double[][] hexagon = new double[6][];
        for (int i = 0; i < 6; i++) {
            // For a regular hexagon the radius equals the side, so every ring bond is 1.54 long.
            hexagon[i] = new double[] {1.54 * Math.cos(i * Math.PI / 3), 1.54 * Math.sin(i * Math.PI / 3)};
        }
        assertNull(new RingStrainErrorChecker().check(chain(hexagon, 1, 1, 1, 1, 1, 1)));
        StructureCheckerResult cyclohexyne = new RingStrainErrorChecker().check(chain(hexagon, 3, 1, 1, 1, 1, 1));
        assertNotNull(cyclohexyne);
        // The result holds all six ring atoms but only the triple bond.
        assertEquals(6, cyclohexyne.getAtoms().size());
        assertEquals(1, cyclohexyne.getBonds().size());
        // Two adjacent double bonds meeting at one ring atom are reported as well.
        assertNotNull(new RingStrainErrorChecker().check(chain(hexagon, 2, 2, 1, 1, 1, 1)));
    }

    @Test
    public void aliasesAreClassifiedByWhatTheyCanBecome() {
        Molecule mol = chain(new double[][] {{0, 0}, {1.54, 0}}, 1);
        mol.getAtom(1).setAliasstr("Cl");
        StructureCheckerResult r = new AliasChecker().check(mol);
        // One alias that is an element symbol gives ALIAS_ATOM, text that is not gives ALIAS_NONE,
        // and both kinds together give ALIAS.
        assertEquals(StructureCheckerErrorType.ALIAS_ATOM, r.getErrorType());
        mol.getAtom(1).setAliasstr("Xyz12");
        assertEquals(StructureCheckerErrorType.ALIAS_NONE, new AliasChecker().check(mol).getErrorType());
        mol.getAtom(0).setAliasstr("Br");
        assertEquals(StructureCheckerErrorType.ALIAS, new AliasChecker().check(mol).getErrorType());
    }

    @Test
    public void unmappedAtomsAreFoundAndMapped() {
        Molecule mol = chain(new double[][] {{0, 0}, {1.54, 0}, {2.31, 1.33}}, 1, 1);
        mol.getAtom(1).setAtomMap(5);
        StructureCheckerResult r = new MissingAtomMapChecker().check(mol);
        // Two of the three atoms carry no map.
        assertEquals(2, r.getAtoms().size());
        assertTrue(new MapMoleculeFixer().fix(r));
        assertNull(new MissingAtomMapChecker().check(mol));
        assertEquals(3, mol.getAtom(2).getAtomMap());
    }

    @Test
    public void atomTypesAreMatchedBySymbol() {
        Molecule mol = chain(new double[][] {{0, 0}, {1.54, 0}, {2.31, 1.33}}, 1, 1);
        mol.getAtom(2).setAtno(17);
        AtomTypeChecker c = new AtomTypeChecker();
        // With an empty type list nothing is reported; adding "Cl" reports the one chlorine.
        assertNull(c.check(mol));
        c.getTypes().add("Cl");
        assertEquals(1, c.check(mol).getErrorCount());
    }

    @Test
    public void stereoCentersOfOneRelativeGroupAreReported() {
        // two chiral carbons, each with H, F and Cl, bonded together, in the same AND group
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(new MolBond(c1, c2, 1));
        int[][] subst = {{9, 17}, {35, 53}};
        MolAtom[] centers = {c1, c2};
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < 2; j++) {
                // Substituents sit left of c1 and right of c2, at y = -0.75 and 0.75.
                MolAtom x = new MolAtom(subst[k][j], centers[k].getX() + (k == 0 ? -1 : 1), j * 1.5 - 0.75, 0);
                mol.add(x);
                mol.add(new MolBond(centers[k], x, 1));
            }
            centers[k].setStereoGroupType(3);
            centers[k].setStereoGroupNumber(1);
        }
        mol.setDim(2);
        StructureCheckerResult r = new RelativeStereoChecker().check(mol);
        assertNotNull(r);
        assertEquals(2, r.getAtoms().size());
        // With c2 moved to group 2, no group holds two centers and nothing is reported.
        c2.setStereoGroupNumber(2);
        assertNull(new RelativeStereoChecker().check(mol));
    }
}
