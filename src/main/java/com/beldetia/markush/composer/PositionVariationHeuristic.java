/*
 * Finds groups of R-groups on a fragment model's scaffold that can be replaced by one
 * position-variation R-group attached through a multicenter S-group. Callers register each
 * fragment model with add(fragModel) and then record every decomposition with add(assignment,
 * nextRGroupId), which must come later because it looks up statistics stored by the first call;
 * run() then processes every registered model. For each model, candidate R-groups are grouped
 * greedily, largest subsets first. A set is accepted only if no recorded decomposition uses two of
 * its members, its R atoms lie close together and their substituents are similar enough. Accepted
 * sets are collapsed in the scaffold and their fragments merged into one R-group.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.MarkushStandardizerUtils;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.util.SubsetEnumerator;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.ShortestPath;
import com.google.common.primitives.Ints;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

class PositionVariationHeuristic {
    /**
     * Returned by create when position variation support is disabled; its options are null and all
     * three entry points do nothing, so callers need no separate check.
     */
    private final static PositionVariationHeuristic NULL_OBJECT = new PositionVariationHeuristic() {

	@Override
	public void add(ComposerFragmentModel fragModel) {
	    // do nothing
	}

	@Override
	public void add(DecompositionAssignment assigment, int nextRGroupId) {
	    // do nothing
	}

	@Override
	public void run() {
	    // do nothing
	}
    };

    /**
     * Lowest allowed value of the minimum pairwise similarity within a set for that set to be
     * merged.
     */
    private static final double RGROUP_SIMILARITY_THRESHOLD = 0.5;

    /**
     * Largest shortest-path bond distance allowed for a single hop between R atoms of one set in
     * checkDistance.
     */
    private static final int MAX_R_ATOM_DISTANCE = 4;

    public static PositionVariationHeuristic create(MarkushComposerOptions options) {
	return options.getPositionVariationSuppport().isEnabled() ? new PositionVariationHeuristic(options) : NULL_OBJECT;
    }

    /**
     * Per-model record of which R-group ids each decomposition used, stored as one sorted array
     * per entry; the first entry holds the model's own R-group ids.
     */
    static class RGroupUsageStatistics {
	List<int[]> usages = new ArrayList<>();

	/**
	 * Each array is sorted here so that areMergeableRGroups can intersect sorted arrays with
	 * getSortedIntersection.
	 */
	void add(Collection<Integer> usedRGroupIds) {
	    int[] array = Ints.toArray(usedRGroupIds);
	    Arrays.sort(array);
	    usages.add(array);
	}

	/**
	 * Returns NOT_MERGEABLE as soon as one entry holds two or more of the ids, since those
	 * R-groups occur together. Returns MERGEABLE_WITH_H if some entry holds none of them, so the
	 * merged group still needs its hydrogen option, and MERGEABLE otherwise. Example: ids {1,2}
	 * with entries [1,3] and [3] give counts 1 and 0, so MERGEABLE_WITH_H; with no entries the
	 * result is MERGEABLE.
	 */
	RGroupSetStatus areMergeableRGroups(Collection<Integer> rGroupIds) {
	    int[] array = Ints.toArray(rGroupIds);
	    Arrays.sort(array);
	    RGroupSetStatus status = RGroupSetStatus.MERGEABLE;
	    for (int[] usage : usages) {
                int commonCount = ArrayTools.getSortedIntersection(array, usage).length;
                if (commonCount > 1) {
                    return RGroupSetStatus.NOT_MERGEABLE;
                }
                else if (commonCount == 0) {
                    status = RGroupSetStatus.MERGEABLE_WITH_H;
                }
            }
	    return status;
	}
    }

    /**
     * Accepted candidate set; its status later decides in mergeRGroups whether the hydrogen
     * fragment is dropped.
     */
    static class MergeableRGroupSet {
	Collection<Integer> rGroupIds;
	RGroupSetStatus status;

	public MergeableRGroupSet(Collection<Integer> rGroupIds, RGroupSetStatus status) {
	    this.rGroupIds = rGroupIds;
	    this.status = status;
	}
    }

    enum RGroupSetStatus {MERGEABLE, MERGEABLE_WITH_H, NOT_MERGEABLE}

    /**
     * Holds only models without predefined R-groups; filled by add(fragModel) and read by run.
     */
    private final Map<ComposerFragmentModel, RGroupUsageStatistics> usageMap = new HashMap<>();

    private final MarkushComposerOptions options;

    private PositionVariationHeuristic() {
	this(null);
    }

    private PositionVariationHeuristic(MarkushComposerOptions options) {
	this.options = options;
    }

    public void add(ComposerFragmentModel fragModel) {
	// Models with predefined R-groups are never registered, and the second add skips them by the
	// same test.
	if (fragModel.hasPredifinedRGroups()) {
	    return;
	}
	RGroupUsageStatistics stat = new RGroupUsageStatistics();
	stat.add(fragModel.getRGroupIds());
	usageMap.put(fragModel, stat);
    }

    /**
     * Records one decomposition: the R-group ids of the matched R atoms plus one id per unmatched
     * fragment, counting down from nextRGroupId - 1, so nextRGroupId 7 with two unmatched
     * fragments adds 6 and 5. Throws NullPointerException if the model was not registered first.
     */
    public void add(DecompositionAssignment assigment, int nextRGroupId) {
	if (assigment.getFragmentModel().hasPredifinedRGroups()) {
	    return;
	}
	List<Integer> rGroupIds = new ArrayList<>();
	for (MolAtom atom : assigment.getAssignmentMap().values()) {
	    rGroupIds.add(atom.getRgroup());
	}
	for (int i = 0; i < assigment.getUnmatchedFragments().size(); i++) {
	    rGroupIds.add(nextRGroupId - 1 - i);
	}
	usageMap.get(assigment.getFragmentModel()).add(rGroupIds);
    }

    public void run() {
	for (ComposerFragmentModel fragModel : usageMap.keySet()) {
	    for (MergeableRGroupSet rGroupSet : findPosVarRGroups(fragModel, usageMap.get(fragModel), options)) {
		convertToPosVar(fragModel, rGroupSet);
	    }
	}
    }

    /**
     * Subsets from SubsetEnumerator are sorted largest first; Collections.sort is stable, so
     * equal-size subsets keep their enumeration order. A subset sharing an id with an accepted set
     * is skipped, so each R-group joins at most one set. The tests run from cheapest to costliest:
     * usage statistics, then R-atom distance, then the MCS-based similarity, which
     * short-circuiting skips when an earlier test fails.
     */
    List<MergeableRGroupSet> findPosVarRGroups(FragmentModel fragModel, RGroupUsageStatistics statistics, MarkushComposerOptions options) {
	List<Integer> rGroupIds = collectCandidateRGroups(fragModel, options);
	List<MergeableRGroupSet> result = new ArrayList<>();
	List<Integer> mergedRGroups = new ArrayList<>();
	List<List<Integer>> subsets = SubsetEnumerator.enumerateSubsets(rGroupIds, 2);
	Collections.sort(subsets, new SubsetSorter<List<Integer>>());
	for (List<Integer> subset : subsets) {
	    if (Collections.disjoint(mergedRGroups, subset)) {
		RGroupSetStatus status = statistics.areMergeableRGroups(subset);
		if (status != RGroupSetStatus.NOT_MERGEABLE &&
		    checkDistance(fragModel, subset) &&
		    calculateSimilarity(fragModel, subset) >= RGROUP_SIMILARITY_THRESHOLD)
		{
		    result.add(new MergeableRGroupSet(subset, status));
		    mergedRGroups.addAll(subset);
		}
	    }
	}
	return result;
    }

    /**
     * Candidates are R atoms with exactly one bond whose neighbor is a chemical atom, or a list
     * atom allowed by list support or the standardizer's protection mark, and whose R-group
     * already has a hydrogen fragment.
     */
    private static List<Integer> collectCandidateRGroups(FragmentModel fragModel, MarkushComposerOptions options) {
	List<Integer> rGroupIds = new ArrayList<>();
	for (MolAtom rAtom : FragmentModelUtils.collectRAtoms(fragModel)) {
	    int rGroupId = rAtom.getRgroup();
	    if (rAtom.getBondCount() == 1 && isSupportedLigand(rAtom.getLigand(0), options) && hasHydrogenFragment(fragModel, rGroupId)) {
		rGroupIds.add(rGroupId);
	    }
	}
	return rGroupIds;
    }
    
    private static boolean isSupportedLigand(MolAtom ligand, MarkushComposerOptions options) {
	boolean isSupportedListAtom = ligand.getAtno() == MolAtom.LIST &&
		(options.getListAtomSupport().isEnabled() || MarkushStandardizerUtils.isProtected(ligand));
	return AtomTypeClassifier.isChemicalAtom(ligand) || isSupportedListAtom;
    }

    private static boolean hasHydrogenFragment(FragmentModel fragModel, int rGroupId) {
	for (Molecule mol : fragModel.getFragments(rGroupId)) {
	    if (isHydrogenFragment(mol)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * A hydrogen fragment here is any two-atom fragment for which MoleculeUtils.containsAtom(mol,
     * 1) holds.
     */
    private static boolean isHydrogenFragment(Molecule mol) {
	return mol.getAtomCount() == 2 && MoleculeUtils.containsAtom(mol, 1);
    }

    /**
     * Returns true when the set's R atoms form one cluster under hops of at most
     * MAX_R_ATOM_DISTANCE bonds, starting from the first one. Pairs with no path count as
     * Integer.MAX_VALUE and never connect. Example: distances A–B 3, B–C 4 and A–C 7 pass through
     * B, while a lone pair at distance 6 fails. At least one R atom with these ids must be on the
     * scaffold, since get(0) is read.
     */
    static boolean checkDistance(FragmentModel fragModel, List<Integer> rGroupIds) {
	Molecule scaffold = fragModel.getScaffold();
	List<Integer> rAtomIndexes = getRGroupIndexes(scaffold, rGroupIds);
	ShortestPath shotestPath = new ShortestPath(scaffold);
	Queue<Integer> queue = new ArrayDeque<>();
	queue.add(rAtomIndexes.get(0));
	Set<Integer> unreachedAtoms = new HashSet<>();
	unreachedAtoms.addAll(rAtomIndexes);
	while (!queue.isEmpty()) {
	    int atomIndex = queue.remove();
	    for (Iterator<Integer> it = unreachedAtoms.iterator(); it.hasNext();) {
		int otherIndex = it.next();
		// A reached atom is dropped through the iterator, avoiding
		// ConcurrentModificationException, so later passes never queue it again.
		if (shotestPath.getDistance(atomIndex, otherIndex).or(Integer.MAX_VALUE) <= MAX_R_ATOM_DISTANCE) {
		    queue.add(otherIndex);
		    it.remove();
		}
	    }
	}
	return unreachedAtoms.isEmpty();
    }

    /**
     * Returns the lowest pairwise similarity between the R-groups' fused fragment sets;
     * fusedRGroups is indexed in rGroups order. A single R-group has no pairs and yields 1.
     */
    double calculateSimilarity(FragmentModel fragModel, List<Integer> rGroups) {
	List<Molecule> fusedRGroups = getFusedRGroups(fragModel, rGroups);
	double minSimilarity = 1;
	for (int i = 0; i < rGroups.size() - 1; i++) {
	    for (int j = i + 1; j < rGroups.size(); j++) {
		double similarity = calculateSimilarity(fusedRGroups.get(i), fusedRGroups.get(j));
                minSimilarity = Math.min(minSimilarity, similarity);
	    }
	}
	return minSimilarity;
    }

    private static List<Molecule> getFusedRGroups(FragmentModel fragModel, List<Integer> rGroups) {
	List<Molecule> fusedRGroups = new ArrayList<>();
	for (int rgId : rGroups) {
	    List<Molecule> fragments = getFragmentsWithoutHydrogen(fragModel, rgId);
	    modifySmallFragments(fragments);
	    Molecule fusedMol = MoleculeUtils.fuseFragments(fragments, false);
	    fusedRGroups.add(fusedMol);
	}
	return fusedRGroups;
    }

    /**
     * Cloning keeps the edits made by modifySmallFragments out of the model's own fragments.
     */
    private static List<Molecule> getFragmentsWithoutHydrogen(FragmentModel fragModel, int rgId) {
	List<Molecule> fragments = new ArrayList<>();
	for (Molecule fragment : fragModel.getFragments(rgId)) {
	    if (!isHydrogenFragment(fragment)) {
		fragments.add(fragment.clone());
	    }
	}
	return fragments;
    }

    /**
     * In each two-atom fragment, atom 1 gets an attachment point (1, 1) if atom 0 is an R-group
     * attachment atom; otherwise atom 0 gets it.
     */
    private static void modifySmallFragments(List<Molecule> fragments) {
	for (Molecule fragment : fragments) {
	    if (fragment.getAtomCount() == 2) {
		MolAtom attachmentAtom = fragment.getAtom(0).getAtno() == MolAtom.RGROUP_ATTACHMENT ? fragment.getAtom(1) : fragment.getAtom(0);
		attachmentAtom.addRgroupAttachmentPoint(1, 1);
	    }
	}
    }

    /**
     * NORMAL mode takes the first MCS result's similarity; any other calculation mode uses the
     * upper-bound estimate. This reads the instance options, which only instances built with
     * options have.
     */
    private double calculateSimilarity(Molecule mol1, Molecule mol2) {
	MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(ComposerUtils.SIMILARITY_MCS_OPTIONS);
	mcs.setSearchMode(SearchMode.FAST);
	mcs.setMolecules(mol1, mol2);
	if (options.getCalculationMode() == MarkushComposerOptions.CalculationMode.NORMAL) {
	    return mcs.nextResult().getSimilarity();
	} else {
	    return mcs.calculateSimilarityUpperBound();
	}
    }

    /**
     * Each R atom of the set is detached from its neighbor, the neighbors join a new multicenter
     * S-group, and only the lowest-indexed R atom is kept, bonded to the central atom. The merged
     * R-group takes that kept atom's id.
     */
    static void convertToPosVar(ComposerFragmentModel fragModel, MergeableRGroupSet rGroupSet) {
	Molecule scaffold = fragModel.getScaffold();
	List<Integer> rAtomIndexes = getRGroupIndexes(scaffold, rGroupSet.rGroupIds);
	Collections.sort(rAtomIndexes);
	MulticenterSgroup sgroup = createMulticenterSGroup(scaffold, rAtomIndexes);
	MolAtom centralAtom = sgroup.getCentralAtom();
	int rAtomIndex = rAtomIndexes.get(0);
	scaffold.add(new MolBond(scaffold.getAtom(rAtomIndex), centralAtom));
	// Removing from the highest index down keeps the indexes still to be removed, and the kept
	// lower index, from shifting.
	for (int i = rAtomIndexes.size() - 1; i > 0; i--) {
	    scaffold.removeAtom(rAtomIndexes.get(i));
	}
	mergeRGroups(fragModel, scaffold.getAtom(rAtomIndex).getRgroup(), rGroupSet);
    }

    /**
     * Fragments of every other R-group are copied into targetId and those R-groups are removed.
     * For MERGEABLE sets each recorded decomposition used exactly one member, so the hydrogen
     * option of the target is dropped; MERGEABLE_WITH_H keeps it.
     */
    static void mergeRGroups(ComposerFragmentModel fragModel, int targetId, MergeableRGroupSet rGroupSet) {
	for (int rGroupId : rGroupSet.rGroupIds) {
	    if (rGroupId != targetId) {
		for (Molecule fragment : fragModel.getFragments(rGroupId)) {
		    fragModel.addUniqueFragment(targetId, fragment, false);
		}
		fragModel.removeRGroup(rGroupId);
	    }
	}
	if (rGroupSet.status == RGroupSetStatus.MERGEABLE) {
	    removeHydrogenFragment(fragModel, targetId);
	}
    }

    /**
     * The ligand is read before the R atom's only bond is removed, since afterwards the R atom has
     * no ligand; the central atom is added once all ligands are members.
     */
    private static MulticenterSgroup createMulticenterSGroup(Molecule mol, List<Integer> atomIndexes) {
	MulticenterSgroup sgroup = new MulticenterSgroup(mol);
	for (int i : atomIndexes) {
	    MolAtom atom = mol.getAtom(i);
	    MolAtom ligand = atom.getLigand(0);
	    mol.setSgroupParent(ligand, sgroup, true);
	    mol.removeBond(atom.getBond(0));
	}
	sgroup.addCentralAtom();
	return sgroup;
    }

    /**
     * Indexes come out ascending because atoms are scanned in index order.
     */
    private static List<Integer> getRGroupIndexes(Molecule mol, Collection<Integer> rGroupIds) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && rGroupIds.contains(atom.getRgroup())) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Only the first hydrogen fragment is removed; returning at once also avoids reading indexes
     * shifted by the removal.
     */
    private static void removeHydrogenFragment(FragmentModel fragModel, int rGroupId) {
	for (int i = 0; i < fragModel.getFragments(rGroupId).size(); i++) {
	    Molecule fragment = fragModel.getFragments(rGroupId).get(i);
	    if (isHydrogenFragment(fragment)) {
		fragModel.removeFragment(rGroupId, i);
		return;
	    }
	}
    }

    /**
     * Orders collections by descending size; the subtraction cannot overflow because sizes are
     * non-negative.
     */
    private static class SubsetSorter<T extends Collection<?>> implements Comparator<T> {

        @Override
        public int compare(T c1, T c2) {
            return c2.size() - c1.size();
        }
    }
}
