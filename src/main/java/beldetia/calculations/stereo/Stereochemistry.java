package beldetia.calculations.stereo;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.Molecule;

/**
 * Stereo analysis of a molecule.
 */
public class Stereochemistry {

    private Molecule molecule;

    /** Sets the molecule to analyse. */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * The indexes of the tetrahedral chiral centers of the molecule: the atoms that are stereo
     * centers by constitution (four different ligands, counting an implicit hydrogen), in
     * increasing order; an empty array when no molecule is set.
     */
    public int[] chiralCenters() {
        // A fresh empty array each time when no molecule is set, instead of failing.
        return molecule == null ? new int[0] : StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule);
    }
}
