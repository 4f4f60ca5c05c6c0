/*
 * Tree node for non-hit analysis that adds virtual children and a cached subtree score to overlap
 * tree nodes. A virtual child has fragment index -1 and no hit. Its fragment is the part of its
 * tentacle beyond the parent tentacle's non-R atoms, with stored attachment points restored and
 * missing single-bond ones filled by hydrogens. Deletion is refused with an exception.
 */
package com.beldetia.markush.nonhit;

import beldetia.sss.search.SearchHit;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapTreeNode;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.List;

final class NonHitTreeNode extends OverlapTreeNode {

    /**
     * Marks a score that has not been computed yet.
     */
    private static final int EMPTY_SCORE = -1;
    private static final int VIRTUAL_FRAGMENT_INDEX = -1;

	private int score;
	
	NonHitTreeNode(FragmentModel model) {
		super(model);
		
		score = EMPTY_SCORE;
	}
	
	private NonHitTreeNode(
		NonHitTreeNode parent,
		MolAtom parentAtom,
		int fragmentIndex,
		Molecule tentacle,
		SearchHit tentacleHit
	) {
		super(parent, parentAtom, fragmentIndex, tentacle, tentacleHit);
		
		score = EMPTY_SCORE;
	}
	
	@Override
	protected void delete() {
		throw new UnsupportedOperationException("Non-hit algorithm does not delete any tree node.");
	}

	@Override
	public NonHitTreeNode addChild(
		MolAtom parentAtom,
		int fragmentIndex,
		Molecule tentacle,
		SearchHit tentacleHit
	) {
		NonHitTreeNode child = new NonHitTreeNode(this, parentAtom, fragmentIndex, tentacle, tentacleHit);
		children.add(child);
		return child;
	}

	public NonHitTreeNode addVirtualChild(
		MolAtom parentAtom,
		Molecule tentacle
	) {
		return addChild(parentAtom, VIRTUAL_FRAGMENT_INDEX, tentacle, null);
	}
	
	@Override
	protected Molecule getAsFragment() {
		if (!isVirtual()) {
			return super.getAsFragment();
		}
		
		Molecule fragment = tentacle.clone();
		Molecule parentFragment = parent.getTentacle().clone();

		MoleculeUtils.removeRAtoms(parentFragment);
		
		// A tentacle no larger than the parent's non-R atoms adds nothing, so an empty molecule is
		// returned.
		if (fragment.getAtomCount() <= parentFragment.getAtomCount()) {
			return new Molecule();
		}
		
		// Removing atom 0 once per parent atom drops the tentacle's leading atoms; e.g. a 9-atom
		// tentacle over a parent with 6 non-R atoms keeps its last 3.
		for (int i = 0; i < parentFragment.getAtomCount(); i++) {
			fragment.removeAtom(0);
		}
		
		NonHitAttachmentPointMarker.restoreAttachmentPoints(fragment);
		
		// A missing attachment point on a non-single bond gives an empty fragment.
		return fixAttachmentAtoms(fragment) ? fragment : new Molecule();
	}
	
	/**
	 * The i-th bond of this node's R-atom in the parent tentacle stands for attachment order i +
	 * 1; e.g. an R-atom with two bonds and only order 1 present gets a hydrogen with order 2 if
	 * its second bond is single, otherwise false is returned.
	 */
	private boolean fixAttachmentAtoms(final Molecule fragment) {
		List<MolAtom> attachmentAtoms = MoleculeUtils.collectAttachmentAtoms(fragment);
		MolBond[] bonds = null;
		
		for (MolAtom rAtom : MoleculeUtils.collectRAtoms(parent.getTentacle())) {
			// The R-atom is found by identity among the parent tentacle's R-atoms.
			if (rAtom == getParentAtom()) {
				bonds = rAtom.getBondArray();
				break;
			}
		}
		
		// every bond of the R-atom already has an attachment point
		if (bonds.length == attachmentAtoms.size()) {
			return true;
		}
		
		// add a hydrogen for each missing attachment point of a single bond
		for (int i = 0; i < bonds.length; i++) {
			if (getAttachmentPointByOrder(attachmentAtoms, i + 1) == null) {
				if (bonds[i].getBondType() != BondType.SINGLE) {
					return false;
				} else {
					MolAtom atom = new MolAtom(1);
					fragment.add(atom);
					atom.addRgroupAttachmentPoint(i + 1, 1);
				}
			}
		}
		
		return true;
	}
	
	private static MolAtom getAttachmentPointByOrder(List<MolAtom> attachmentAtoms, int order) {
		for (MolAtom atom : attachmentAtoms) {
			if (atom.getRgroupAttachmentPointOrder() == order) {
				return atom;
			}
		}
		return null;
	}

	public boolean isVirtual() {
		return fragmentIndex == VIRTUAL_FRAGMENT_INDEX;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Indented one tab per tree level; virtual nodes show V in place of the fragment index.
		for (int i = 0; i < calculateLevel(); i++) {
			sb.append("\t");
		}

		if (isRoot()) {
			sb.append(String.format("Scaffold[score: %d]: ", score));
		} else {
			int parentAtomIndex = parentAtom.getParent().indexOf(parentAtom);
			sb.append(String.format("R%d[%d]:%s[score: %d]: ", getRGroupId(), parentAtomIndex, isVirtual() ? "V" : fragmentIndex, score));
		}
		
		sb.append(exportTentacle());
		
		return sb.toString();
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	public boolean isScored() {
		return score != EMPTY_SCORE;
	}
}
