package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

/**
 * Contains the result of an MCS based alignment. <i>Experts Only</i>
 */
@Beta
public interface MCSAlignmentResult {    
    /**
     * Return the RMSD of the MCS of the two molecules.
     * 
     * @return RMSD of the MCS.
     */
    double rmsd();
    
    /**
     * Return the rotated (moving) molecule. This is the molecule that
     * was passed to the {@link MCSAlignment#align(beldetia.struc.Molecule)} method, but 
     * rotated to have minimum RMSD of the MCS onto the reference molecule.
     * 
     * @return Rotated molecule.
     */
    Molecule rotatedMolecule();    
    
    /**
     * Return an array that represents the mapping of atoms from the rotated 
     * molecule to the atoms in the reference molecule.
     * 
     * <p> If there is an atom <code>i</code> that is not part of the MCS of the
     * two molecules, then the element of the index <code>i</code> of the array is
     * -1. 
     * 
     * @return Atom mapping array.
     */
    int[] atomMapping();
       
    /**
     * Returns a fused molecule consisting of the rotated molecule and the reference molecule. 
     * 
     * @return Fused molecule of the aligned molecule and the reference molecule. 
     */
    Molecule rotatedAndReferenceFused();
}
