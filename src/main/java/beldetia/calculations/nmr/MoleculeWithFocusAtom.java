package beldetia.calculations.nmr;

import beldetia.struc.Molecule;

/**
 * This object is representing an atom in a molecule. The atom is
 * expressed with the index of the atom in that molecule.
 */
public class MoleculeWithFocusAtom {
	
	/**
	 * The atom index has to stay valid for this molecule; the setters can change either one
	 * without checking the other.
	 */
	private Molecule mol;
	private int atomIndex;
	
	/**
	 * Creates a molecule with atom index.
	 * @param mol Molecule
	 * @param atomIndex Atom index
	 */
	public MoleculeWithFocusAtom(final Molecule mol, final int atomIndex) {
		this.mol = mol;
		this.atomIndex = atomIndex;
	}
	
	/**
	 * Gets the molecule.
	 */
	public Molecule getMolecule() {
		return mol;
	}
	
	/**
	 * Gets the atom index.
	 */
	public int getAtomIndex() {
		return atomIndex;
	}
	
	/**
	 * Sets the molecule.
	 */
	public void setMolecule(final Molecule mol) {
		this.mol = mol;
	}

	/**
	 * Sets the atom index.
	 */
	public void setAtomIndex(final int atomIndex) {
		this.atomIndex = atomIndex;
	}

}
