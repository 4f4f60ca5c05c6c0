/*
 * Builds an overlap tree between a preprocessed Markush query and a target compound, and reduces
 * it to the fragment model of their best common part. Where a match is missing, a virtual child
 * holds the maximum common substructure of the best candidate tentacle with the aromatized target.
 * The reduced model keeps, per parent atom, the child with the highest subtree score.
 */
package com.beldetia.markush.nonhit;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapFragmentModel;
import com.beldetia.markush.overlap.OverlapResultBuilder;
import com.beldetia.markush.overlap.OverlapTree;
import com.beldetia.markush.overlap.OverlapTreeNode;
import com.beldetia.markush.overlap.OverlapUtils;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.util.AtomTypeClassifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NonHitTree extends OverlapTree {

	private final static int REAL_R_GROUP_SCORE = 0;

	/**
	 * Base of a virtual node, 1000 below the real base, so a virtual subtree outscores a real
	 * sibling only if its atoms and descendants make up that gap.
	 */
	private final static int VIRTUAL_R_GROUP_SCORE = -1000;
	
	/**
	 * Created once with the target fixed; each virtual-node search only swaps the query.
	 */
	private final MaxCommonSubstructure mcs;

    NonHitTree(
		final OverlapFragmentModel query,
		final Molecule target
	) {
		super(query, target, OverlapUtils.HomologySearchOption.NARROW);
		this.mcs = createMcsSearcher(target);
	}
    
    private MaxCommonSubstructure createMcsSearcher(final Molecule target) {
		McsSearchOptions.Builder mcsOptsBuilder = new McsSearchOptions.Builder();
		mcsOptsBuilder.exactQueryAtomMatching(true);
		mcsOptsBuilder.exactQueryBondMatching(true);
		mcsOptsBuilder.chargeMatching(true);
		mcsOptsBuilder.isotopeMatching(true);
		mcsOptsBuilder.radicalMatching(true);
		mcsOptsBuilder.atomMapMatching(true); // atom maps are set from the parent hit
		mcsOptsBuilder.maxConsideredRingSize(Integer.MAX_VALUE);
		mcsOptsBuilder.ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS);
		mcsOptsBuilder.connectedMode(true);
		
		McsSearchOptions options = mcsOptsBuilder.build();
		
		MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(options);
		mcs.setSearchMode(SearchMode.FAST);
		
		// Aromatization and the atom maps written later by setAtomMap go to this clone, not to the
		// given target object.
		Molecule targetClone = target.clone();
		targetClone.aromatize();
		mcs.setTarget(targetClone);
		
		return mcs;
    }

	@Override
	protected OverlapTreeNode createRootNode() {
		return new NonHitTreeNode(query);
	}
	
	@Override
	protected boolean handleMissingMatch(
		OverlapTreeNode parentNode,
		MolAtom parentAtom,
		List<Molecule> childTentacles
	) {
		createVirtualNode(parentNode, parentAtom, childTentacles);
		return true;
	}

	/**
	 * Keeps the tentacle whose search result has the most bonds, and adds a virtual child only if
	 * the common substructure holds as many atom-mapped atoms as that tentacle.
	 */
	private void createVirtualNode(
		OverlapTreeNode parentNode,
		MolAtom parentAtom,
		List<Molecule> tentacles
	) {
		McsSearchResult bestResult = null;
		// Starting at -1 lets a result with zero bonds still become the best.
		int bestResultSize = -1;
		Molecule bestTentacle = null;
		for (Molecule tentacle : tentacles) {
			mcs.setQuery(tentacle);
			
			setAtomMap(mcs.getTarget(), false, parentNode.getTentacleHit());
			setAtomMap(mcs.getQuery(), true, parentNode.getTentacleHit());

			// Skips the full search when the bound cannot beat the best so far; with a best of 5,
			// a bound of 5 is skipped.
			if (mcs.calculateUpperBound() > bestResultSize) {
				McsSearchResult result = mcs.nextResult();
				
				if (result.getBondCount() > bestResultSize) {
					bestResult = result;
					bestTentacle = tentacle;
					bestResultSize = bestResult.getBondCount();
				}
			}
		}
		
		if (bestResult != null) {
			Molecule mcsMol = McsSearchUtil.getMatchingSubstructure(bestTentacle, bestResult.getAtomMapping(), bestResult.getBondMapping());
			
			if (getMappedAtomCount(bestTentacle) == getMappedAtomCount(mcsMol)) {
				((NonHitTreeNode) parentNode).addVirtualChild(parentAtom, mcsMol);		
			}
		}
	}
	
	@Override
	public FragmentModel createReducedFragmentModel() {
		OverlapResultBuilder resultBuilder = new OverlapResultBuilder() {

			@Override
			protected Collection<OverlapTreeNode> getChildren(OverlapTreeNode node) {
				return getBestChildren(node);
			}
		};

		FragmentModel result = resultBuilder.build(root);
		NonHitInputPreprocessor.removeExtraProperties(result);
		return result;
	}
	
	/**
	 * Clears all maps, then numbers atoms from the parent's single hit, where index i is a query
	 * atom and its value a target atom, with negative values skipped; e.g. hit [3, -1, 0] gives
	 * map 1 to query atom 0 and target atom 3, and map 3 to query atom 2 and target atom 0.
	 */
	private void setAtomMap(Molecule mol, boolean query, SearchHit parentHit) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			mol.getAtom(i).setAtomMap(0);
		}

		int[] singleHit = parentHit.getSingleHit();
		for (int i = 0; i < singleHit.length; i++) {
			if (singleHit[i] > -1) {
				mol.getAtom(query ? i : singleHit[i]).setAtomMap(i + 1);
			}
		}
	}
	
	private static int getMappedAtomCount(Molecule molecule) {
		int counter = 0;
		for (MolAtom atom : molecule.getAtomArray()) {
			if (atom.getAtomMap() != 0) {
				counter++;
			}
		}
		return counter;
	}
	
	/**
	 * Node score plus the scores of its best children, memoized on the node because
	 * getBestChildren compares the same subtrees repeatedly.
	 */
	private int calculateTreeScore(OverlapTreeNode root) {
		NonHitTreeNode node = (NonHitTreeNode) root;
		
		if (node.isScored()) {
			return node.getScore();
		}
		
		int score = calculateNodeScore(node);
		
		for (OverlapTreeNode child : getBestChildren(node)) {
			score += calculateTreeScore(child);
		}
		
		node.setScore(score);
		return score;
	}
	
	private int calculateNodeScore(NonHitTreeNode node) {
		if (node.isRoot()) {
			return REAL_R_GROUP_SCORE;
		}
		
		int score = node.isVirtual() ? VIRTUAL_R_GROUP_SCORE : REAL_R_GROUP_SCORE;

		if (node.isVirtual()) {
			for (MolAtom atom : node.getAsFragment().getAtomArray()) {
				if (AtomTypeClassifier.isChemicalAtom(atom)) {
					score += 1;
				}
			}
		} else {
			// A real node scores the matched atoms gained over its parent's hit; e.g. group hits
			// of 9 atoms under a parent with 6 score 3.
			for (int[] hit : node.getTentacleHit().getGroupHit()) {				
				score += hit.length;
			}
			
			for (int[] hit : node.getParent().getTentacleHit().getGroupHit()) {				
				score -= hit.length;
			}

		}
		
		return score;
	}
	
	
	/**
	 * One child per parent atom, the highest scoring subtree; on a tie the child seen first stays.
	 */
	private Collection<OverlapTreeNode> getBestChildren(OverlapTreeNode node) {
		Map<MolAtom, OverlapTreeNode> bestChildMap = new HashMap<>();
		
		for (OverlapTreeNode child : node.getChildren()) {
			MolAtom parentAtom = child.getParentAtom();
			
			OverlapTreeNode max = bestChildMap.get(parentAtom);
			if (max == null || calculateTreeScore(max) < calculateTreeScore(child)) {
				bestChildMap.put(parentAtom, child);
			}
		}
		
		return bestChildMap.values();
	}

	@Override
	protected void setQueryProperties(Molecule mol) {

	}
}
