/*
 * A fragment model whose scaffold is a single R-atom once it is constructed. The original scaffold
 * moves into a fresh R-group, and getScaffoldFragments looks up the real scaffold variants through
 * that atom. enumerate lets a FragmentModelEnumerator replace the fragments of every R-group with
 * their expansions. It then removes R-groups that are no longer used.
 */
package com.beldetia.markush.overlap;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.standardizer.MarkushStandardizer;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.search.DuplicateFilter;

import java.util.Arrays;
import java.util.List;

public class OverlapFragmentModel extends BasicFragmentModel {

	public OverlapFragmentModel(Molecule markush) {
		super(markush);
		updateScaffold();
	}

	/*
	 * Moves the scaffold into a new R-group unless it is already a single R-atom.
	 */
	private void updateScaffold() {
		if (scaffold.getAtomCount() == 1 && scaffold.getAtom(0).getAtno() == MolAtom.RGROUP)
			return;

		int scaffoldRGroup = FragmentModelUtils.findNextRGroupId(this);
		addFragments(scaffoldRGroup, Arrays.asList(scaffold), false);

		scaffold = new Molecule();
		MolAtom atom = new MolAtom(MolAtom.RGROUP);
		atom.setRgroup(scaffoldRGroup);
		scaffold.add(atom);
	}

	public void enumerate(FragmentModelEnumerator enumerator) {
		enumerator.setInputModel(this);
		enumerator.preEnumerationStep();

		// Each R-group's list is replaced by the deduplicated union of the expansions of all its
		// fragments.
		for (int rGroupId : fragments.keySet()) {
			List<Molecule> fragmentList = enumerateFragments(enumerator, fragments.get(rGroupId));
			fragments.put(rGroupId, fragmentList);
		}

		enumerator.postEnumerationStep();
		new MarkushStandardizer(this, MarkushStandardizer.Action.REMOVE_UNUSED_RGROUPS).run();
	}

	private static List<Molecule> enumerateFragments(FragmentModelEnumerator enumerator, List<Molecule> fragmentList) {
		DuplicateFilter filter = new DuplicateFilter();

		for (Molecule fragment : fragmentList) {
			List<Molecule> enumeratedFragmentList = enumerator.enumerateFragment(fragment);
			for (Molecule mol : enumeratedFragmentList)
				filter.add(mol);
		}
		return filter.getMolecules();
	}

	public List<Molecule> getScaffoldFragments() {
		return fragments.get(scaffold.getAtom(0).getRgroup());
	}

	public static abstract class FragmentModelEnumerator {

		private OverlapFragmentModel inputModel;

		public void preEnumerationStep() {
		}

		public abstract List<Molecule> enumerateFragment(Molecule fragment);

		public void postEnumerationStep() {
		}

		public OverlapFragmentModel getInputModel() {
			return inputModel;
		}

		/**
		 * This is private but reachable from the enclosing class, so only enumerate sets the input
		 * model, and it does so before preEnumerationStep runs.
		 */
		private void setInputModel(OverlapFragmentModel inputModel) {
			this.inputModel = inputModel;
		}

	}

}
