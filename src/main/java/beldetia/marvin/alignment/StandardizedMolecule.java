/*
 * Pairs an input molecule with its shape data. It keeps a snapshot of the initial shape data and a
 * molecule built from the current shape data. Alignment moves the current coordinate array.
 * setCoordinatesToCurrent pulls the current molecule's coordinates into that array.
 * resetCoordinatesBackToOriginal writes the snapshot into both the array and the molecule.
 * originalWithUpdatedCoordinates copies the array onto a clone of the original molecule.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

final class StandardizedMolecule {

	private final Molecule originalMolecule;
	private final Molecule currentMolecule;
	private final ShapeData shapeDataAtInitialState;
	private final ShapeData currentShapeData;
	private final double[][] currentShapeDataCoordinates;

	StandardizedMolecule(Molecule original, ShapeData shapeData) {
		// This check runs before any field is set. It requires at least as many shape entries as
		// atoms, with matching atomic numbers at each index, so atom i maps to shape entry i.
		assertInput(original, shapeData);
		this.originalMolecule = original;
		// This snapshot is the source for resetting coordinates and the reference for
		// checkBondLength.
		this.shapeDataAtInitialState = ShapeData.copyOf(shapeData);
		this.currentShapeData = shapeData;

		currentShapeDataCoordinates = currentShapeData.getCoordinates();
		currentMolecule = currentShapeData.toMolecule();
	}

	/**
	 * No input check is made here, because the original molecule is itself built from the shape
	 * data.
	 */
	StandardizedMolecule(ShapeData shapeData) {
		this.originalMolecule = shapeData.toMolecule();
		this.shapeDataAtInitialState = ShapeData.copyOf(shapeData);
		this.currentShapeData = shapeData;
		
		this.currentMolecule = currentShapeData.toMolecule();
		this.currentShapeDataCoordinates = currentShapeData.getCoordinates();
	}

	static StandardizedMolecule create(Molecule m, AlignmentProperties.ColoringScheme coloring) {
		return create(m, coloring, false);
	}

	static StandardizedMolecule create(Molecule m, AlignmentProperties.ColoringScheme coloring, boolean useAllAtoms) {
		ShapeData shapeData = ShapeDataFactory.create(m, coloring, useAllAtoms);
		return new StandardizedMolecule(m, shapeData);
	}

	private static void assertInput(Molecule original, ShapeData sd) {
		Preconditions.checkArgument(sd.getAtomCount() >= original.getAtomCount());
		
		for (int i = 0; i < original.getAtomCount(); i++) {
			int atno = original.getAtom(i).getAtno();
			Preconditions.checkArgument(atno == sd.getAtomicNumber(i));
		}
	}

	/**
	 * This array is updated during alignment.
	 */
	public double[][] getCurrentShapeDataCoordinates() {
		return currentShapeDataCoordinates;
	}

	/**
	 * The coordinates of the returned molecule is not updated during
	 * alignment.
	 */
	Molecule getOriginalMolecule() {
		return originalMolecule.cloneMolecule();
	}

	ShapeData getCurrentShapeData() {
		return currentShapeData;
	}

	Molecule originalWithUpdatedCoordinates() {
		Molecule ret = getOriginalMolecule();
		// Only the original's atom count is copied back, so any shape entries beyond it are not
		// written to the molecule.
		for (int i = 0; i < ret.getAtomCount(); i++) {
			double[] c = currentShapeDataCoordinates[i];
			MolAtom o = ret.getAtom(i);
			o.setXYZ(c[0], c[1], c[2]);
		}
		return ret;
	}

	void resetCoordinatesBackToOriginal() {
		MolGeom.arrayCopy(shapeDataAtInitialState.getCoordinates(), currentShapeDataCoordinates);
		// Both the array and the current molecule are reset, so they stay in step.
		MolGeom.putCoordinates(currentMolecule, shapeDataAtInitialState.getCoordinates());
	}

	void setCoordinatesToCurrent() {
		double[][] crd = MolGeom.getCoordniates(currentMolecule);
		MolGeom.arrayCopy(crd, currentShapeDataCoordinates);
	}

	public Molecule getCurrentMolecule() {
		return currentMolecule;
	}

	void checkBondLength() throws AlignmentException {
		// Throws AlignmentException when the current coordinates fail the bond-length check
		// against the initial state.
		shapeDataAtInitialState.bondLengthCheck(currentShapeDataCoordinates);
	}
}
