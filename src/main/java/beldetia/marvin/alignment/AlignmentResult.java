/*
 * Declares accessors for the two aligned molecules and a single Molecule form of the result.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public interface AlignmentResult {
	public Molecule getMolecule1Aligned();
	public Molecule getMolecule2Aligned();
	public Molecule toMolecule();
}
