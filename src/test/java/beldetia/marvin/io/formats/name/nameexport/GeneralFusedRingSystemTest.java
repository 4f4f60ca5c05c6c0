package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GeneralFusedRingSystemTest {

    private static String name(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Each atom maps to its own index, so the whole molecule is handed over as the part to be
        // named.
        int[] map = new int[m.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        SimplePart p = GeneralFusedRingSystem.create(m, map, new RingSystem(m));
        // create returns null for a structure it cannot take, and the helper passes that null on
        // rather than throwing.
        return p == null ? null : p.nameDescriptor(null, null, false, false);
    }

    @Test
    public void namesTwoComponentFusionWithParentFromSeniority() throws Exception {
        // pyridine (nitrogenous) is the base component, furan the attached one
        assertEquals("furo[3,2-b]pyridine", name("c1cc2occc2nc1"));
    }

    @Test
    public void nonMancudeRingIsNotAFusionComponent() throws Exception {
        // The saturated ring of this indane makes create refuse the whole system, so the result is
        // null.
        assertNull(name("C1CC2=CC=CC=C2C1"));
    }

    @Test
    public void attachedComponentLocantsFollowItsOwnNumbering() throws Exception {
        assertEquals("thieno[2,3-b]pyridine", name("c1cnc2sccc2c1"));
    }
}
