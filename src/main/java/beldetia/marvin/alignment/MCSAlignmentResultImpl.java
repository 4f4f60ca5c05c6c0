/*
 * Holds one MCS alignment outcome: the RMSD, the rotated molecule, the atom mapping array and the
 * fused molecule. Each accessor returns the stored reference as is, so callers share the same
 * array and molecule objects that the constructor received.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class MCSAlignmentResultImpl implements MCSAlignmentResult {
    private final double rmsd;
    private final Molecule alignedMolecule;
    private final int[] map;
    private final Molecule alignedAndReferenceFused;

    MCSAlignmentResultImpl(double rmsd, Molecule alignedMolecule, int[] map, Molecule alignedAndReferenceFused) {
        this.rmsd = rmsd;
        this.alignedMolecule = alignedMolecule;
        this.map = map;
        this.alignedAndReferenceFused = alignedAndReferenceFused;
    }
    
    public double rmsd() {
        return rmsd;
    }

    public Molecule rotatedMolecule() {
        return alignedMolecule;
    }

    public int[] atomMapping() {
        return map;
    }    

    public Molecule rotatedAndReferenceFused() {
        return alignedAndReferenceFused;
    }
}
