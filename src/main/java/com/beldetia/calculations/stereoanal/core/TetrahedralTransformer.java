/*
 * Converts one tetrahedral CIP descriptor into a one-element list holding a tetrahedral stereo
 * center. Only the first stereo-active part is read: its atom becomes the sole primary index and
 * its ligands the secondary indexes. The atom's enhanced-stereo group is mapped to an optional
 * value, and data S-groups on the atom are collected through the calculator implementation's
 * helper.
 */
package com.beldetia.calculations.stereoanal.core;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.stereocenters.AtomSelection;
import com.beldetia.calculations.stereoanal.stereocenters.AttachedData;
import com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereo;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.List;

final class TetrahedralTransformer {

	private TetrahedralTransformer() {
		// Instatiation disabled
	}

	static List<? extends StereoCenter> transform(Molecule mol, CIPStereoDescriptorIface d) {
		// Requires at least one part, since an empty array throws ArrayIndexOutOfBoundsException;
		// any further parts are ignored.
		final StereoActivePart sap = d.getStereoActiveParts()[0];
		final AtomSelection selection = new AtomSelection(
				ImmutableList.of(sap.getStereoActiveAtom()),
				Ints.asList(sap.getLigands()));
		final Optional<EnhancedStereo> enhancedStereo = calcEnhancedStereo(mol.getAtom(sap.getStereoActiveAtom()));
		final List<AttachedData> attachedData = StereoDescriptorCalculatorImpl
				.findAttachedData(mol, selection.getPrimaryIndexes());
		return ImmutableList.of(new TetrahedralStereoCenter(selection,
				(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue) d.getStereoValue(), enhancedStereo, attachedData));
	}

	/**
	 * Maps the atom's stereo group type code to an enhanced-stereo value. Code 1 gives ABS with no
	 * group number, while 2 and 3 give OR and AND and keep the atom's group number. Any other
	 * code, for example 0, yields absent, so atoms without a group carry no enhanced stereo.
	 */
	static Optional<EnhancedStereo> calcEnhancedStereo(MolAtom atom) {
		int groupType = atom.getStereoGroupType();
		switch (groupType) {
		case 1: // ABS
			return Optional.<EnhancedStereo> of(new EnhancedStereo(
					StereoConstants.EnhancedStereoType.ABS));
		case 2: // OR
			return Optional.<EnhancedStereo> of(new EnhancedStereo(
					StereoConstants.EnhancedStereoType.OR, atom.getStereoGroupNumber()));
		case 3: // AND
			return Optional.<EnhancedStereo> of(new EnhancedStereo(
					StereoConstants.EnhancedStereoType.AND, atom.getStereoGroupNumber()));
		default:
			return Optional.absent();
		}
	}
}
