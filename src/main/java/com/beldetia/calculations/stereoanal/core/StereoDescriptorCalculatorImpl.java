/*
 * Computes CIP stereo descriptors for a clone of the input molecule and turns each into stereo
 * center objects, optionally narrowed to the chosen kinds. calculate validates the clone, asks the
 * CIP calculator for all descriptors, and dispatches each by kind to a transformer. The
 * transformers call back into findAttachedData to pick up data S-groups on their atoms. When fewer
 * than all kinds are selected, the combined list is passed through the filter for each selected
 * kind, and a formatter prints one center per line.
 */
package com.beldetia.calculations.stereoanal.core;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.Command;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.filters.atrop.AtropFilter;
import com.beldetia.calculations.stereoanal.filters.axial.AxialFilter;
import com.beldetia.calculations.stereoanal.filters.cistrans.CisTransDoubleBondFilter;
import com.beldetia.calculations.stereoanal.filters.tetrahedral.TetrahedralFilter;
import com.beldetia.calculations.stereoanal.stereocenters.AttachedData;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StereoDescriptorCalculatorImpl extends StereoDescriptorCalculator {

	private static final Log LOG = LogFactory.getLog(StereoDescriptorCalculatorImpl.class);

	/**
	 * Kinds to report, fixed at construction and never empty.
	 */
	private final EnumSet<StereoConstants.Type> descriptorTypes;

	/**
	 * A null builder type selects all four kinds; otherwise exactly that one kind is kept.
	 */
	StereoDescriptorCalculatorImpl(Builder builder) {
		if (builder.getType() == null) {
			descriptorTypes = EnumSet.allOf(StereoConstants.Type.class);
		} else {
			descriptorTypes = EnumSet.of(builder.getType());
		}
	}

	@Override
	public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
		List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
		checkList.add(CalculatorInputValidator.CalculatorError.NOINPUT); // check if structure exists
		return CalculatorInputValidator.getErrorList(data, checkList);
	}

	@Command(name = "stereoanalysis", description = "Calculates stereo descriptors.", example = "test.mol",
			group = Command.Group.ISOMERS)
	@Override
	public List<StereoCenter> calculate(Molecule data) {
		checkLicense();
		// Validation, the CIP calculation and all transformer lookups use this clone rather than
		// the passed molecule.
		final Molecule inputMol = data.clone();
		final List<CalculatorInputValidator.CalculatorError> checkResults = check(inputMol);
		if (!checkResults.isEmpty()) {
			// A failed check is raised as IllegalArgumentException carrying the formatted error
			// list.
			throw new IllegalArgumentException(getErrorMessage(checkResults));
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Calculating stereo descriptors...");
		}
		final Collection<CIPStereoDescriptorIface> descriptors =
				CIPStereoCalculator.calculateCIPStereoDescriptors(inputMol, false);
		ImmutableList.Builder<StereoCenter> immutableListBuilder = new ImmutableList.Builder<StereoCenter>();
		// Each transformer returns a one-element list, so the result holds one center per
		// descriptor, in the calculator's iteration order.
		for (CIPStereoDescriptorIface d : descriptors) {
			immutableListBuilder.addAll(transformToStereoCenter(inputMol, d));
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Calculation finished.");
		}
		final List<StereoCenter> allStereoCenters = immutableListBuilder.build();
		// A set as large as the enum means every kind was chosen, so no filtering is done. With
		// one chosen kind, for example CISTRANS, only the output of CisTransDoubleBondFilter is
		// returned.
		if (this.descriptorTypes.size() == StereoConstants.Type.values().length) {
			return allStereoCenters;
		} else {
			ImmutableList.Builder<StereoCenter> b = new ImmutableList.Builder<StereoCenter>();
			for (StereoConstants.Type type : descriptorTypes) {
				b.addAll(filter(allStereoCenters, type));
			}
			return b.build();
		}
	}

	/**
	 * Routes by descriptor kind; the chosen transformer casts the descriptor value to that kind's
	 * value type.
	 */
	private List<? extends StereoCenter> transformToStereoCenter(Molecule inputMol, CIPStereoDescriptorIface d) {
		switch (d.getType()) {
		case TETRAHEDRAL:
			return TetrahedralTransformer.transform(inputMol, d);
		case CISTRANS:
			return CisTransTransformer.transform(inputMol, d);
		case AXIAL:
			return AxialTransformer.transform(inputMol, d);
		case ATROP:
			return AtropTransformer.transform(inputMol, d);
		default:
			throw new IllegalArgumentException("Invalid descriptor type!");
		}
	}

	/**
	 * A fresh filter instance is created on each call.
	 */
	private static List<? extends StereoCenter> filter(List<StereoCenter> stereoCenters, StereoConstants.Type type) {
		switch (type) {
		case ATROP:
			return new AtropFilter().filter(stereoCenters);
		case AXIAL:
			return new AxialFilter().filter(stereoCenters);
		case CISTRANS:
			return new CisTransDoubleBondFilter().filter(stereoCenters);
		case TETRAHEDRAL:
			return new TetrahedralFilter().filter(stereoCenters);
		default:
			throw new IllegalStateException("Invalid stereo descriptor type.");
		}
	}

	/**
	 * Returns the field name and data of every data S-group whose first atom is among the given
	 * indexes, in S-group array order; S-groups of other types are skipped.
	 */
	static List<AttachedData> findAttachedData(Molecule mol, List<Integer> atomIndexes) {
		ImmutableList.Builder<AttachedData> builder = new ImmutableList.Builder<AttachedData>();
		Sgroup[] sGroups = mol.getSgroupArray();
		for (Sgroup sg : sGroups) {
			if (sg.getSgroupType() == SgroupType.DATA) {
				DataSgroup dsg = (DataSgroup) sg;
				// Only atom 0 is tested, so a data S-group spanning several atoms matches by its
				// first atom alone.
				if (atomIndexes.contains(mol.indexOf(dsg.getAtom(0)))) {
					AttachedData data = new AttachedData(dsg.getFieldName(), dsg.getData());
					builder.add(data);
				}
			}
		}
		return builder.build();
	}

	@Override
	public String getProductName() {
		return "Isomers Plugin Group";
	}

	@Override
	public CalculatorFormatter getFormatter() {
		return new CalculatorFormatter() {
			@Override
			public FormattedResult convert(Object o) {
				// A list prints one center per line using each center's toString, and an empty
				// list prints NONE; any other object falls back to the default conversion.
				if (o instanceof List) {
					StringBuffer sb = new StringBuffer();
					@SuppressWarnings("unchecked")// if the input is a List its generic type
													// is List<StereoCenter>
					List<StereoCenter> list = (List<StereoCenter>)o;
					if (list.isEmpty()) {
						return new FormattedResult("NONE\n");
					}
					for (StereoCenter sc : list) {
						sb.append(sc).append("\n");
					}
					return new FormattedResult(sb.toString());
				} else {
					return super.convert(o);
				}
			}
			@Override
			public boolean needHeader() {
				return false;
			}
		};
	}

	/**
	 * Implements the builder's construction hook with the same constructor that build uses.
	 */
	public static class ConstructWrapper implements Builder.ConstructStereoDescriptorCalculator {
		@Override
		public StereoDescriptorCalculator construct(Builder builder) {
			return new StereoDescriptorCalculatorImpl(builder);
		}
	}

}
