package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** XYZ import (bonds perceived from distances) and the coordinate geometry it rests on. */
public class XYZFormatTest {

    @Test
    public void bondsComeFromDistances() throws Exception {
        // Line one holds the atom count (6) and line two is the title, kept as the name.
        String xyz = "6\nethene and water\n"
                + "C 0.0 0.0 0.0\nC 1.34 0.0 0.0\nH -0.55 0.93 0.0\nH -0.55 -0.93 0.0\nH 1.89 0.93 0.0\nH 1.89 -0.93 0.0\n";
        Molecule m = MolImporter.importMol(xyz, "xyz");
        assertEquals("ethene and water", m.getName());
        assertEquals(3, m.getDim());
        // The bonds are one C=C and four C-H; each C-H is sqrt(0.55² + 0.93²) ≈ 1.08 Å.
        assertEquals(5, m.getBondCount());
        assertEquals(MolBond.DOUBLE, m.getBond(0).getType());
        // ":-H" and the replace strip hydrogens, so only the perceived double bond is compared.
        assertEquals("C=C", MolExporter.exportToFormat(m, "smiles:-H").replace("[H]", ""));
    }

    @Test
    public void cubeAtomsAreReadInAngstroms() throws Exception {
        // Two comment lines, then the atom count and origin, three axes of 2 points each, and atom
        // lines of number, charge and x y z in bohr. The grid holds 2 × 2 × 2 = 8 values.
        String cube = "cube file\nwater density\n"
                + "    3    0.000000    0.000000    0.000000\n"
                + "    2    0.500000    0.000000    0.000000\n"
                + "    2    0.000000    0.500000    0.000000\n"
                + "    2    0.000000    0.000000    0.500000\n"
                + "    8    0.000000    0.000000    0.000000    0.000000\n"
                + "    1    0.000000    1.808846    0.000000    0.000000\n"
                + "    1    0.000000   -0.453549    1.751065    0.000000\n"
                + " 1.0 2.0 3.0 4.0 5.0 6.0\n 7.0 8.0\n";
        Molecule m = MolImporter.importMol(cube, "cube");
        assertEquals(3, m.getAtomCount());
        assertEquals(8, m.getAtom(0).getAtno());
        // 1.808846 bohr × 0.529177 Å/bohr ≈ 0.9572 Å.
        assertEquals(0.9572, m.getAtom(1).getX(), 1e-3);
        // Bonds are perceived from distances as in XYZ: the two O-H bonds.
        assertEquals(2, m.getBondCount());
    }

    @Test
    public void badAtomLinesAreReported() throws Exception {
        // A count of 2 with one atom line, an unknown element, and a coordinate that is not a
        // number must each throw.
        for (String xyz : new String[] {"2\n\nC 0 0 0\n", "1\n\nXq 0 0 0\n", "1\n\nC zero 0 0\n"}) {
            try {
                XYZImport imp = new XYZImport();
                imp.initMolImport(new beldetia.formats.MolInputStream(
                        new java.io.ByteArrayInputStream(xyz.getBytes()), "xyz"));
                imp.readMol(new Molecule());
                fail(xyz);
            } catch (MolFormatException expected) {
                // reported
            }
        }
    }

    @Test
    public void anglesAndDihedrals() {
        double[][] crd = {{1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 2, 0}};
        // The vectors from atom 1 to (1,0,0) and (0,1,0) are at right angles, so the angle is π/2
        // radians.
        assertEquals(Math.PI / 2, CoordinateCalculation.getAngle(0, 1, 2, crd), 1e-12);
        // Only the size is checked, because the sign of the dihedral depends on direction.
        assertEquals(Math.PI / 2, Math.abs(CoordinateCalculation.getDihedral(0, 1, 2, 3, crd, true)), 1e-12);
        // The squared distance from (1,0,0) to (0,1,0) is 1 + 1 = 2.
        assertEquals(2.0, CoordinateCalculation.getDistSq(crd[0], crd[2]), 1e-12);
        try {
            // Atoms 1, 2 and 4 lie on one line along y, so the dihedral is undefined and must
            // throw.
            CoordinateCalculation.getDihedral(1, 2, 4, 0, crd, true);
            fail("linear angle accepted");
        } catch (IllegalArgumentException expected) {
            // 1-2-4 is linear
        }
        // ifLinear takes a cosine; a value just above -1 is an angle of about 180°.
        assertTrue(CoordinateCalculation.ifLinear(-1 + 1e-9));
        assertFalse(CoordinateCalculation.ifLinear(0.5));
        double[] c = new double[3];
        CoordinateCalculation.getVector3D(crd[0], crd[2], c);
        // A z of 1 matches the cross product (1,0,0) × (0,1,0) = (0,0,1); a plain difference of
        // the two points would have z 0.
        assertEquals(1.0, c[2], 0);
    }
}
