package beldetia.calculations.clean.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/** A broken part of a drawing is laid out again, the rest stays where it was. */
public class Fixer2DTest {

    private static double distance(MolAtom a, MolAtom b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    @Test
    public void stretchedBondIsRepairedAndTheRingStays() throws Exception {
        Molecule m = MolImporter.importMol("CCCc1ccccc1", "smiles");
        // A fresh clean leaves nothing to fix. The ring bond 3-4 gives the usual bond length to
        // compare against.
        m.clean(2, null);
        double usual = distance(m.getAtom(3), m.getAtom(4));
        assertFalse("nothing to fix", Fixer2D.fixStructure(m));
        MolAtom end = m.getAtom(0);
        // Moves the terminal atom by (10, 7), stretching bond 0-1 far beyond the usual length
        // while the ring stays put.
        end.setXYZ(end.getX() + 10, end.getY() + 7, 0);
        double ringX = m.getAtom(5).getX();
        double ringY = m.getAtom(5).getY();
        assertTrue(Fixer2D.fixStructure(m));
        // The repaired bond must come within 30 percent of the usual length, and ring atom 5 must
        // not move at all.
        assertEquals(usual, distance(m.getAtom(0), m.getAtom(1)), 0.3 * usual);
        assertEquals(ringX, m.getAtom(5).getX(), 1e-9);
        assertEquals(ringY, m.getAtom(5).getY(), 1e-9);
    }

    @Test
    public void moleculeWithoutCoordinatesGetsALayout() throws Exception {
        Molecule m = MolImporter.importMol("CCO", "smiles");
        // A molecule without coordinates counts as broken: fixStructure returns true and gives a
        // 2D layout.
        assertTrue(Fixer2D.fixStructure(m));
        assertEquals(2, m.getDim());
        assertTrue(distance(m.getAtom(0), m.getAtom(1)) > 0.5);
    }
}
