package beldetia.standardizer.actions.changes;

import beldetia.standardizer.Changes;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Records, after an action has redrawn bond stereo (wedges, wiggly or crossed double bonds), the
 * atoms of every bond that carries a stereo mark as modified.
 */
public class BondStereoChangeCollector {

    /** Marks the end atoms of the bonds with stereo flags as modified in the changes. */
    public void collect(Molecule molecule, Changes changes) {
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            // Any bit of STEREO_MASK counts, so bonds whose mark did not change are reported as
            // well. An atom on several marked bonds is passed to modifyAtom once per bond.
            if ((bond.getFlags() & StereoConstants.STEREO_MASK) != 0) {
                changes.modifyAtom(bond.getAtom1());
                changes.modifyAtom(bond.getAtom2());
            }
        }
    }
}
