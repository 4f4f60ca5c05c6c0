/*
 * Merges R-groups whose fragment sets are equivalent. Protected and bridge-related ids are
 * excluded first. Each fragment and each R-group's set of fragment hashes is hashed once. Merge
 * passes then repeat: each duplicate id is mapped onto the earliest equivalent id, R-atoms in the
 * scaffold and in kept fragments are relabelled, and merged groups are removed. A final
 * RemoveDuplicatedFragmentsAction removes repeated fragments inside each group. The fields are
 * state shared by these steps and are reset in run.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Action to merge the R-groups corresponding to the rlabels in the Markush structure which have the
 * same fragment sets. The action removes duplicated fragments within each R-label and merge R-label
 * whose fragment sets are the same after removal of duplicated fragments. The frag input
 * {@link FragmentModel} is modified accordingly.
 * 
 */
public final class MergeDuplicatedRGroupsAction implements MarkushStandardizerAction {

    /**
     * Passed to the hasher, to DuplicateChecker and to the final duplicate-fragment removal, so
     * every equivalence test uses the same standardization setting.
     */
    private final boolean standardizeFragments;
    private FragmentModel fragModel;

    /**
     * For each R-group id, the hashCode of the set of its fragments' hashes; it is only a
     * prefilter before the fragment-by-fragment comparison.
     */
    private Map<Integer, Integer> rGroupHashCodes;
    /**
     * Hash of each fragment, keyed by the Molecule object; filled in calculateHashCodes and read
     * by findDuplicate.
     */
    private Map<Molecule, Integer> molHashCodes;
    /**
     * Ids that are never merged: ids of protected R-atoms plus ids related to a bridge; the list
     * may hold repeats.
     */
    private List<Integer> excludedIds;

    /**
     * Create an action use to merge duplicated R-groups with standardizing fragments before
     * duplication check.
     */
    public MergeDuplicatedRGroupsAction() {
        this(true);
    }

    /**
     * Create an action used to merge duplicated R-groups.
     * 
     * @param standardizeFragments
     *        whether fragments are standardized before determining duplication
     */
    public MergeDuplicatedRGroupsAction(boolean standardizeFragments) {
        this.standardizeFragments = standardizeFragments;
    }

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        excludedIds = new ArrayList<Integer>();
        excludedIds.addAll(MarkushStandardizerUtils.collectProtectedRGroupIds(fragModel));
        excludedIds.addAll(collectRGroupIdsRelatedToBridge(fragModel));
        calculateHashCodes();
        // Repeated because relabelling R-atoms in one pass can make groups that differed only in
        // the ids they reference into duplicates for the next pass.
        while (mergeRGroups()) {
            // merge R-groups until mergeRGroups returns false
        }
        // Removes duplicated fragments inside each remaining R-group.
        new RemoveDuplicatedFragmentsAction(standardizeFragments).run(fragModel);
    }

    private void calculateHashCodes() {
        molHashCodes = new HashMap<Molecule, Integer>();
        rGroupHashCodes = new HashMap<Integer, Integer>();
        MoleculeHasher hasher = new MoleculeHasher(standardizeFragments, 4);
        hasher.ignoreRGroupIds();
        for (int rgId : fragModel.getRGroupIds()) {
            Set<Integer> set = new HashSet<Integer>();
            for (Molecule frag : fragModel.getFragments(rgId)) {
                int h = hasher.hashCode(frag);
                molHashCodes.put(frag, h);
                set.add(h);
            }
            // The set drops order and repeats. Example: fragment hashes 7, 7, 9 and 9, 7 both give
            // the set {7, 9} and so the same value.
            rGroupHashCodes.put(rgId, set.hashCode());
        }
    }

    private static Collection<Integer> collectRGroupIdsRelatedToBridge(FragmentModel fragModel) {
        List<Integer> result = new ArrayList<Integer>();
        for (int rGroupId : fragModel.getRGroupIds()) {
            if (FragmentModelUtils.isRelatedToBridge(fragModel, rGroupId)) {
                result.add(rGroupId);
            }
        }
        return result;
    }

    private boolean mergeRGroups() {
        Map<Integer, Integer> rGroupIdMap = new HashMap<Integer, Integer>();
        if (!calculateRGroupMapping(rGroupIdMap)) {
            return false;
        }
        mergeRGroups(rGroupIdMap);
        return true;
    }

    /**
     * Maps excluded ids and the first member of each duplicate class to themselves, and later
     * duplicates to that first member. Returns true only if some id was mapped to a different one.
     */
    private boolean calculateRGroupMapping(Map<Integer, Integer> rGroupIdMap) {
        List<Integer> rGroupIdList = fragModel.getRGroupIdList();
        rGroupIdList.removeAll(excludedIds);

        for (int rGroupId : excludedIds) {
            rGroupIdMap.put(rGroupId, rGroupId);
        }

        boolean mergeableRGroupsFound = false;
        for (int i = 0; i < rGroupIdList.size(); i++) {
            int queryId = rGroupIdList.get(i);
            // An id already mapped as a duplicate is skipped as a query, so every duplicate points
            // to the earliest id. Example: with list [1, 2, 3] and 1 equal to 3, the map is 1->1,
            // 2->2, 3->1.
            if (!rGroupIdMap.containsKey(queryId)) {
                rGroupIdMap.put(queryId, queryId);
                for (int j = i + 1; j < rGroupIdList.size(); j++) {
                    int targetId = rGroupIdList.get(j);
                    if (!rGroupIdMap.containsKey(targetId) && areDuplicatedRGroups(queryId, targetId)) {
                        rGroupIdMap.put(targetId, queryId);
                        mergeableRGroupsFound = true;
                    }
                }
            }
        }
        return mergeableRGroupsFound;
    }

    private void mergeRGroups(Map<Integer, Integer> rGroupIdMap) {
        // The scaffold is relabelled first, so it refers only to surviving ids before any group is
        // removed.
        updateRAtoms(fragModel.getScaffold(), rGroupIdMap);

        for (int rGroupId : fragModel.getRGroupIds()) {
            List<Molecule> fragmentList = fragModel.getFragments(rGroupId);
            // A group mapped to itself keeps its fragments, and their R-atoms are relabelled. A
            // group mapped elsewhere is removed because its references already point to the
            // survivor.
            if (rGroupId == rGroupIdMap.get(rGroupId)) {
                for (Molecule fragment : fragmentList) {
                    updateRAtoms(fragment, rGroupIdMap);
                }
            } else {
                fragModel.removeRGroup(rGroupId);
            }
        }
    }

    private static void updateRAtoms(Molecule mol, Map<Integer, Integer> map) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // 134: R-group atom
            if (atom.getAtno() == MolAtom.RGROUP) {
                Integer newRGroupId = map.get(atom.getRgroup());
                atom.setRgroup(newRGroupId);
            }
        }
    }

    private boolean areDuplicatedRGroups(int id1, int id2) {
        // Unequal set hashes mean the fragment sets cannot match, which skips the costly checks.
        if (!rGroupHashCodes.get(id1).equals(rGroupHashCodes.get(id2))) {
            return false;
        }

        List<Molecule> frags1 = fragModel.getFragments(id1);
        List<Molecule> frags2 = fragModel.getFragments(id2);

        // Mutual subset test over duplicate fragments, so how many times a fragment occurs is
        // ignored: [A, A, B] matches [A, B].
        return isSubset(frags1, frags2) && isSubset(frags2, frags1);
    }

    private boolean isSubset(List<Molecule> queryFrags, List<Molecule> targetFrags) {
        for (Molecule mol : queryFrags) {
            if (!findDuplicate(mol, targetFrags)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the stored hashes first and calls DuplicateChecker only when a hash matches.
     */
    private boolean findDuplicate(Molecule mol, List<Molecule> fragments) {
        int molHash = molHashCodes.get(mol);
        for (Molecule frag : fragments) {
            if (molHashCodes.get(frag).equals(molHash)) {
                if (DuplicateChecker.areDuplicates(frag, mol, standardizeFragments)) {
                    return true;
                }
            }
        }
        return false;
    }
}
