package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.geom.Line2D;

import org.junit.Test;

/** S-groups read from CXSMILES without brackets get them where the atoms end up. */
public class CxsmilesImportTest {

    @Test
    public void polymerBracketsCrossTheBondsToTheStarAtomsAfterTheClean() throws Exception {
        Molecule m = MolImporter.importMol("*CC* |Sg:n:1,2:n:ht|");
        // The CXSMILES gives no coordinates, so the brackets must be placed by clean where the
        // atoms end up.
        m.clean(2, null);
        Sgroup sg = m.getSgroup(0);
        MolBond[] crossing = sg.findCrossingBonds();
        assertEquals(2, sg.getBracketCount());
        for (int i = 0; i < 2; i++) {
            // Points 0 and 3 are taken as the ends of bracket i, and that segment must cross
            // crossing bond i.
            DPoint3 p = sg.getBrackets().get(i).getPoint(0).getLocation();
            DPoint3 q = sg.getBrackets().get(i).getPoint(3).getLocation();
            MolBond b = crossing[i];
            assertTrue(Line2D.linesIntersect(p.x, p.y, q.x, q.y, b.getAtom1().getX(), b.getAtom1().getY(),
                    b.getAtom2().getX(), b.getAtom2().getY()));
        }
    }

    @Test
    public void atomPropertyBlockEndsAtThePipeBeforeACommaInTheTitle() throws Exception {
        // The property block ends at the pipe, so the value is "b" and the comma belongs to the
        // title.
        Molecule m = MolImporter.importMol("CC |atomProp:0.a.b| one, two");
        assertEquals("b", m.getAtom(0).getProperty("a"));
    }
}
