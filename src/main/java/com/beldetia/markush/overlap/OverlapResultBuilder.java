/*
 * Builds a fragment model from an overlap tree by visiting its nodes breadth first. The root
 * becomes the scaffold, and every other node becomes a fragment of the R-group its parent assigned
 * to it. R-atoms in each built fragment get fresh ids from a counter. Before a child node is
 * dequeued, rGroupMap records which id its fragment belongs to.
 */
package com.beldetia.markush.overlap;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

public class OverlapResultBuilder {

	protected int nextRGroupId = 1;
	protected final HashMap<OverlapTreeNode, Integer> rGroupMap = new HashMap<>();

	public final FragmentModel build(OverlapTreeNode root) {
		BasicFragmentModel result = new BasicFragmentModel();
		Queue<OverlapTreeNode> queue = new ArrayDeque<>();
		Collection<OverlapTreeNode> children = getChildren(root);

		add(result, root, children);
		queue.addAll(children);

		while (!queue.isEmpty()) {
			OverlapTreeNode node = queue.remove();
			children = getChildren(node);
			add(result, node, children);
			queue.addAll(children);
		}

		return result;
	}

	/**
	 * build is final, but subclasses can override this method to change which nodes are visited.
	 */
	protected Collection<OverlapTreeNode> getChildren(OverlapTreeNode node) {
		return node.getChildren();
	}

	private void add(FragmentModel result, OverlapTreeNode node, Collection<OverlapTreeNode> children) {
		Molecule fragment = buildFragment(node);
		registerChildren(node, fragment, children);
		if (node.isRoot())
			result.setScaffold(fragment);
		else if (!fragment.isEmpty())
			result.addFragment(rGroupMap.get(node), fragment);
	}

	private Molecule buildFragment(OverlapTreeNode node) {
		Molecule fragment = node.getAsFragment();

		for (MolAtom rAtom : MoleculeUtils.collectRAtoms(fragment)) {
			rAtom.setRgroup(nextRGroupId++);
			rAtom.setAliasstr(null);
		}

		return fragment;
	}

	/**
	 * Pairs the tentacle's R-atoms with the fragment's renumbered R-atoms by position, so both
	 * lists must hold matching R-atoms in the same order. For example, if the root's two R-atoms
	 * got ids 1 and 2, a child hanging from the second goes to R-group 2.
	 */
	private void registerChildren(OverlapTreeNode parentNode, Molecule fragment, Collection<OverlapTreeNode> children) {
		List<MolAtom> origRAtoms = MoleculeUtils.collectRAtoms(parentNode.getTentacle());
		List<MolAtom> newRAtoms = MoleculeUtils.collectRAtoms(fragment);

		for (int i = 0; i < origRAtoms.size(); i++)
			for (OverlapTreeNode child : children)
				if (child.getParentAtom() == origRAtoms.get(i))
					rGroupMap.put(child, newRAtoms.get(i).getRgroup());
	}

}
