package beldetia.calculations.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import org.junit.Test;

/** Wedges and enhanced stereo labels that mark no stereo center are removed, valid ones kept. */
public class StereoCorrectorTest {

    @Test
    public void onlyMarksOfStereoCentersRemain() throws Exception {
        // Atom 1 is the stereocenter. Atom 5 is propane's middle carbon, which cannot be one.
        Molecule m = MolImporter.importMol("C[C@H](N)O.CCC", "smiles");
        m.clean(2, null);
        MolBond onCenter = m.getAtom(1).getBondTo(m.getAtom(0));
        // A wedge points from its first atom, so each bond is swapped to start at the atom it
        // should mark.
        if (onCenter.getAtom1() != m.getAtom(1)) {
            onCenter.swap();
        }
        onCenter.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
        MolBond onPropane = m.getAtom(5).getBondTo(m.getAtom(4));
        if (onPropane.getAtom1() != m.getAtom(5)) {
            onPropane.swap();
        }
        onPropane.setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
        m.getAtom(1).setStereoGroupType(1);
        m.getAtom(5).setStereoGroupType(1);

        assertTrue(StereoCorrector.removeInvalidWedges(m));
        assertEquals(StereoConstants.UP, onCenter.getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(0, onPropane.getFlags() & StereoConstants.STEREO1_MASK);
        // Only the enhanced stereo label on the propane carbon is dropped.
        assertTrue(StereoCorrector.removeInvalidEnhancedStereo(m));
        assertEquals(1, m.getAtom(1).getStereoGroupType());
        assertEquals(0, m.getAtom(5).getStereoGroupType());
        // A second pass finds nothing left to remove and reports false.
        assertFalse(StereoCorrector.removeInvalidWedges(m));
    }
}
