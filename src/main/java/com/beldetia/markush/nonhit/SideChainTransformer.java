/*
 * Cuts the acyclic side chains off each scaffold fragment that contains a ring. Each side chain
 * moves into its own new R-group, and an R-atom takes its place on the scaffold. Side-chain atoms
 * are found by repeatedly marking chemical atoms that have fewer than two unmarked neighbours; an
 * atom property holds these marks. A bond between a marked and an unmarked atom is a cut point.
 * For each cut, the scaffold is cloned, the two copies are trimmed to complementary halves by a
 * breadth-first search, and the marks are cleared on the new fragment.
 */
package com.beldetia.markush.nonhit;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.overlap.OverlapFragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BreadthFirstSearch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@code SideChainTransformer} cuts the acyclic side chains off the ring containing
 * scaffold fragments of a fragment model. Each side chain becomes a fragment of a new
 * R-group, and an R-atom of that R-group takes its place on the scaffold.
 */
public class SideChainTransformer {

	private static final String SIDE_CHAIN_MARKER = "SIDE_CHAIN_MARKER";

	public static void transform(OverlapFragmentModel fragModel) {
		for (Molecule scaffold : fragModel.getScaffoldFragments())
			transform(fragModel, scaffold);
	}

	private static void transform(OverlapFragmentModel fragModel, Molecule scaffold) {
		if (!hasRing(scaffold))
			return;

		markSideChains(scaffold);
		Set<MolBond> attachBonds = collectAttachBonds(scaffold);
		int newRGroupId = FragmentModelUtils.findNextRGroupId(fragModel);

		for (MolBond attachBond : attachBonds) {
			int bondType = attachBond.getType();
			// The marked end of the cut bond is the side chain; the unmarked end stays on the
			// scaffold and later carries the new R-atom.
			MolAtom scaffoldAtom = isMarked(attachBond.getAtom1()) ? attachBond.getAtom2() : attachBond.getAtom1();
			MolAtom attachAtomInScaffold = attachBond.getOtherAtom(scaffoldAtom);

			// The bond is removed before cloning, so neither the clone nor the search below can
			// cross from the side chain into the scaffold.
			scaffold.removeBond(attachBond);
			Molecule fragment = scaffold.clone();
			// The index is read from the scaffold before any atom is removed, while the scaffold
			// and the clone still match atom for atom.
			MolAtom attachAtom = fragment.getAtom(scaffold.indexOf(attachAtomInScaffold));

			removeFragmentFromScaffold(scaffold, attachAtomInScaffold, fragment);
			attachAtom.addRgroupAttachmentPoint(1, bondType);
			addRAtomToScaffold(scaffold, scaffoldAtom, newRGroupId, bondType);
			fragModel.addFragments(newRGroupId, Arrays.asList(fragment), false);
			unmarkFragment(fragment);

			// Each cut gets its own R-group id, so a ring bearing a methyl and an ethyl chain
			// yields two consecutive ids.
			newRGroupId++;
		}
	}

	private static void addRAtomToScaffold(Molecule scaffold, MolAtom atom, int rgroupId, int bondType) {
		MolAtom rAtom = new MolAtom(MolAtom.RGROUP);
		rAtom.setRgroup(rgroupId);
		MolBond bondToRAtom = new MolBond(atom, rAtom, bondType);
		scaffold.add(rAtom);
		scaffold.add(bondToRAtom);
	}

	/**
	 * Atoms reachable from the side-chain end are deleted from the scaffold, and all others from
	 * the clone. Going from the highest index down keeps the lower indices valid in both molecules
	 * after each removal.
	 */
	private static void removeFragmentFromScaffold(Molecule scaffold, MolAtom atom, Molecule fragment) {
		BreadthFirstSearch bfs = new BreadthFirstSearch(scaffold.getCtab());
		bfs.run(scaffold.indexOf(atom));
		for (int i = scaffold.getAtomCount() - 1; i >= 0; i--) {
			if (bfs.isReached(i))
				scaffold.removeAtom(i);
			else
				fragment.removeAtom(i);
		}
	}

	private static boolean hasRing(Molecule mol) {
		RingClassifier classifier = new BondClassifier();
		classifier.classify(mol);

		for (int i = 0; i < mol.getAtomCount(); i++)
			if (classifier.isRingAtom(i))
				return true;
		return false;
	}

	private static Set<MolBond> collectAttachBonds(Molecule molecule) {
		Set<MolBond> attachBonds = new HashSet<>();

		for (MolBond mb : molecule.getBondArray())
			if ((isMarked(mb.getAtom1()) && !isMarked(mb.getAtom2()))
					|| (isMarked(mb.getAtom2()) && !isMarked(mb.getAtom1())))
				attachBonds.add(mb);

		return attachBonds;
	}

	/*
	 * A terminal atom has at most 1 non-marked ligand (unmarked = core atom
	 * thus it belongs to the scaffold).
	 */
	private static void markSideChains(Molecule molecule) {
		boolean changed = true;
		// Repeats until a pass marks nothing. Example: ring carbon C1 is bonded to Ca, which is
		// bonded to Cb. Cb has one unmarked neighbour and is marked first. Then Ca is marked,
		// since C1 is its only unmarked neighbour. C1 keeps two unmarked ring neighbours and is
		// never marked, so C1-Ca becomes the cut bond.
		while (changed)
			changed = markTerminals(molecule);
	}

	private static boolean markTerminals(Molecule molecule) {
		boolean marked = false;
		for (MolAtom atom : molecule.getAtomArray()) {
			// An atom marked earlier in the same pass already counts as marked for the atoms
			// checked after it.
			if (!isMarked(atom) && AtomTypeClassifier.isChemicalAtom(atom) && getNonMarkedLigandCount(atom) < 2) {
				markAtom(atom);
				marked = true;
			}
		}
		return marked;
	}

	private static int getNonMarkedLigandCount(MolAtom atom) {
		// Counts the bonds minus the marked neighbours, so an isolated atom gives 0 and is treated
		// as terminal.
		int ligandCount = atom.getBondCount();
		for (MolAtom ligand : atom.getLigands())
			if (ligand.getProperty(SIDE_CHAIN_MARKER) != null)
				ligandCount--;
		return ligandCount;
	}

	private static void markAtom(MolAtom atom) {
		atom.putProperty(SIDE_CHAIN_MARKER, 1);
	}

	private static void unmarkAtom(MolAtom atom) {
		atom.removeProperty(SIDE_CHAIN_MARKER);
	}

	private static boolean isMarked(MolAtom atom) {
		return atom.getProperty(SIDE_CHAIN_MARKER) != null;
	}

	private static void unmarkFragment(Molecule fragment) {
		for (MolAtom atom : fragment.getAtomArray())
			unmarkAtom(atom);
	}

}
