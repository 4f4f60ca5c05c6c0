/*
 * Converts one axial CIP descriptor into a one-element list holding an axial stereo center. Every
 * stereo-active atom of the descriptor becomes a primary index, and all their ligands, flattened
 * in part order, become secondary indexes. Data S-groups on the primary atoms are then collected
 * through the shared helper in the calculator implementation.
 */
package com.beldetia.calculations.stereoanal.core;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import com.beldetia.calculations.stereoanal.stereocenters.AtomSelection;
import com.beldetia.calculations.stereoanal.stereocenters.AttachedData;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.List;

final class AxialTransformer {
	
	private AxialTransformer() {
		// Instatiation disabled
	}
		
	static List<? extends StereoCenter> transform(Molecule mol, CIPStereoDescriptorIface d) {
		ImmutableList.Builder<Integer> primaryIdxBuiler = new ImmutableList.Builder<Integer>();
		ImmutableList.Builder<Integer> secondaryIdxBuiler = new ImmutableList.Builder<Integer>();
		final StereoActivePart[] sap = d.getStereoActiveParts();
		// Ligand lists of all parts are concatenated as they are, so a ligand shared by two parts
		// appears twice.
		for (StereoActivePart stereoActivePart : sap) {
			int stereoActiveAtom = stereoActivePart.getStereoActiveAtom();
			primaryIdxBuiler.add(stereoActiveAtom);
			final int[] ligands = stereoActivePart.getLigands();
			secondaryIdxBuiler.addAll(Ints.asList(ligands));
		}
		final AtomSelection selection = new AtomSelection(primaryIdxBuiler.build(), secondaryIdxBuiler.build());
		final List<AttachedData> attachedData = StereoDescriptorCalculatorImpl.findAttachedData(mol, selection.getPrimaryIndexes());
		// The cast assumes only AXIAL descriptors are routed here; any other value type throws
		// ClassCastException.
		return ImmutableList.of(new AxialStereoCenter(selection, (CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue) d.getStereoValue(), attachedData));
	}
}
