/*
 * Runs a Markush overlap calculation and exposes its results. analyze turns the query into an
 * overlap fragment model and builds an OverlapTree against the target. Every result getter reads
 * that tree. If analyze has not run or the tree root is not valid, a getter yields an empty
 * RgMolecule or fragment model. Result structures are standardized and then cleaned. The two
 * ratios compare counts on the fused result with counts on the preprocessed query.
 */
package com.beldetia.markush.overlap;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.MarkushStandardizer;

public final class OverlapAnalyzer {

	private Molecule queryMol;
	private OverlapFragmentModel query;
	private Molecule target;
	private OverlapTree tree;

	public OverlapAnalyzer() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Markush Overlap");
	}

	/**
	 * @param query
	 *            input of the overlap calculation
	 */
	public void setQuery(Molecule query) {
		this.queryMol = query;
	}

	/**
	 * @param target
	 *            input of the overlap calculation
	 */
	public void setTarget(Molecule target) {
		this.target = target;
	}

	/**
	 * This method performs the core calculation.
	 * 
	 * @return {@code false} if the intersection is detected to be empty
	 */
	public boolean analyze() throws MarkushOverlapException {
		try {
			query = OverlapInputPreprocessor.transformQuery(queryMol);
			tree = new OverlapTree(query, target);
			return tree.build();
		} catch (Exception e) {
			throw new MarkushOverlapException(e);
		}
	}

	public RgMolecule getMarkushResult() {
		if (isValidTree()) {
			FragmentModel resultModel = tree.createReducedFragmentModel();
			new MarkushStandardizer(resultModel, MarkushStandardizer.Action.MERGE_DUPLICATED_RGROUPS,
					MarkushStandardizer.Action.REORDER_RGROUPS).run();
			standardizeArtificialScaffold(resultModel);
			RgMolecule result = resultModel.convertToMarkush();
			Cleaner.clean(result, 2);
			return result;
		}

		return new RgMolecule();
	}

	public RgMolecule getFusedMarkushResult() {
		if (isValidTree()) {
			RgMolecule result = getFusedFragmentModel(true).convertToMarkush();
			Cleaner.clean(result, 2);
			return result;
		}
		return new RgMolecule();
	}

	private FragmentModel getFusedFragmentModel(boolean standardize) {
		if (isValidTree()) {
			FragmentModel resultModel = tree.createFusedFragmentModel();
			if (standardize)
				standardizeArtificialScaffold(resultModel);
			return resultModel;
		}
		return new BasicFragmentModel();
	}

	/**
	 * Acts only on a scaffold that is a single atom with atomic number 134. If that atom's R-group
	 * has one fragment, the fragment becomes the scaffold and the R-group is dropped. Otherwise,
	 * if R-group 0 is free, the fragments move to R-group 0 and the atom is renumbered to 0. In
	 * every other case the model is left as is.
	 */
	private void standardizeArtificialScaffold(FragmentModel fragModel) {
		Molecule scaffold = fragModel.getScaffold();
		if (scaffold.getAtomCount() == 1 && scaffold.getAtom(0).getAtno() == 134) {
			int rGroupId = scaffold.getAtom(0).getRgroup();
			if (fragModel.getFragmentCount(rGroupId) == 1) {
				fragModel.setScaffold(fragModel.getFragments(rGroupId).get(0), false);
				fragModel.removeRGroup(rGroupId);
			} else if (!fragModel.containsRGroup(0)) {
				fragModel.setFragments(0, fragModel.getFragments(rGroupId), false);
				scaffold.getAtom(0).setRgroup(0);
				fragModel.removeRGroup(rGroupId);
			}
		}
	}

	private boolean isValidTree() {
		return tree != null && tree.getRoot().isValid();
	}

	public double getEnumCountRatio() throws MarkushOverlapException {
		// query is set only by analyze, so analyze must run before this ratio is asked for.
		return calculateEnumerationCount(getFusedMarkushResult()) / calculateQueryEnumerationCount();
	}

	public double getFramentCountRatio() {
		// Uses the fused model without scaffold standardization, and scaffolds are not counted.
		// For example, fused R-groups with 2 and 3 fragments over a query with 10 fragments give
		// 0.5.
		return countFragments(getFusedFragmentModel(false)) / countFragments(query);
	}

	private double calculateQueryEnumerationCount() throws MarkushOverlapException {
		RgMolecule queryMarkush = query.convertToMarkush();
		double enumCount = calculateEnumerationCount(queryMarkush);
		// The converted structure is written back into the query model after it has been counted.
		query.setMarkush(queryMarkush, false);
		return enumCount;
	}

	private static double calculateEnumerationCount(Molecule structure) throws MarkushOverlapException {
		try {
			ExpansionCounter counter = new ExpansionCounter();
			counter.setEnumerateHomology(false);
			counter.setMolecule(structure);
			// Homology groups are not expanded, and the large count is converted to double, so
			// very large counts are rounded.
			return counter.countExpansionsLarge().doubleValue();
		} catch (ExpansionException e) {
			throw new MarkushOverlapException(e);
		}
	}

	private double countFragments(FragmentModel fragModel) {
		int counter = 0;

		for (int rGroupId : fragModel.getRGroupIds()) {
			counter += fragModel.getFragmentCount(rGroupId);
		}

		return counter;
	}

	/**
	 * @return the number of fragment searches done in the calculation
	 */
	public int getSearchCount() {
		return tree == null ? 0 : tree.searchCount;
	}

}
