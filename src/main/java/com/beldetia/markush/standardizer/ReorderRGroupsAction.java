package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Reorders the R-group IDs of the fragment model.
 * The R-atoms are sorted in descending order by their bond count. In case of ties,
 * R-groups having larger substructures are sorted first.
 * The newly assigned IDs are starting from the largest protected R-group ID + 1 (or 1 if there is none).
 * R-groups are visited in breadth-first order starting from the scaffold.
 * Some R-group IDs (protected IDs and R-group bridges) will not be relabeled, nor used for relabeling.
 */
public final class ReorderRGroupsAction implements MarkushStandardizerAction {

    private FragmentModel fragModel;
    private Map<Integer, Integer> rGroupMapping;
    private int nextRGroupId;
    private List<Integer> protectedIds;

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        protectedIds = MarkushStandardizerUtils.collectProtectedRGroupIds(fragModel);
        // The first free ID is one above the largest protected ID, so relabeled groups never
        // collide with a protected one; with protected IDs {3, 7} numbering starts at 8.
        nextRGroupId = protectedIds.isEmpty() ? 1 : Collections.max(protectedIds) + 1;
        rGroupMapping = new HashMap<Integer, Integer>();
        calculateNewRGroupIds();
        FragmentModelUtils.reassignRGroups(fragModel, rGroupMapping);
    }

    // sorts the R-groups and calculates their new IDs
    // this method also collects orphan R-groups (those without R-atom)
    private void calculateNewRGroupIds() {
        // Breadth-first order: scaffold R-atoms get the lowest new IDs, then R-atoms found inside
        // their fragments, level by level.
        Queue<MolAtom> queue = new ArrayDeque<MolAtom>();
        queue.addAll(collectSortedRAtoms(fragModel.getScaffold()));
        while (!queue.isEmpty()) {
            MolAtom rAtom = queue.remove();
            // An R-group is expanded only the first time it is met, which also stops cycles
            // between R-groups from looping forever.
            if (!rGroupMapping.containsKey(rAtom.getRgroup())) {
                int oldId = rAtom.getRgroup();
                reassignRGroupId(oldId);
                if (fragModel.getFragmentCount(oldId) > 0) {
                    List<Molecule> fragmentList = fragModel.getFragments(oldId);
                    for (Molecule frag : fragmentList) {
                        queue.addAll(collectSortedRAtoms(frag));
                    }
                }
            }
        }

        // collect orphan R-groups
        for (int oldId : fragModel.getRGroupIdList()) {
            reassignRGroupId(oldId);
        }

        // collect the R-groups of the remaining R-atoms
        for (MolAtom rAtom : FragmentModelUtils.collectRAtoms(fragModel)) {
            reassignRGroupId(rAtom.getRgroup());
        }
    }

    private List<MolAtom> collectSortedRAtoms(Molecule mol) {
        List<MolAtom> result = MoleculeUtils.collectRAtoms(mol);
        Collections.sort(result, new RGroupComparator());
        return result;
    }

    // assigns a new ID for the specified R-group
    private void reassignRGroupId(int oldId) {
        // Protected IDs and bridges map to themselves on every call; other IDs keep the first
        // number given to them.
        if (protectedIds.contains(oldId) || fragModel.isBridge(oldId)) {
            rGroupMapping.put(oldId, oldId);
        } else if (!rGroupMapping.containsKey(oldId)) {
            while (fragModel.isBridge(nextRGroupId)) {
                nextRGroupId++;
            }
            rGroupMapping.put(oldId, nextRGroupId);
            nextRGroupId++;
        }
    }

    private class RGroupComparator implements Comparator<MolAtom> {

        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            // sort the R-atoms in descending order by bond count
            if (atom1.getBondCount() != atom2.getBondCount()) {
                // Bond counts are small non-negative integers, so the subtraction cannot overflow.
                return atom2.getBondCount() - atom1.getBondCount();
            }

            List<Molecule> fragments1 = fragModel.getFragments(atom1.getRgroup());
            List<Molecule> fragments2 = fragModel.getFragments(atom2.getRgroup());

            // sort the R-groups in descending order by a fast hash function
            long hash1 = simpleHashCode(fragments1);
            long hash2 = simpleHashCode(fragments2);
            if (hash1 != hash2) {
                // A larger mass signature sorts first, and with it the larger substructure.
                return Long.valueOf(hash2).compareTo(hash1);
            }

            // sort the R-groups in ascending order by a sophisticated hash function
            return Integer.valueOf(hashCode(fragments1)).compareTo(hashCode(fragments2));
        }

        private long simpleHashCode(List<Molecule> mols) {
            long sum = 0;
            long max = 0;
            for (Molecule mol : mols) {
                // The mass is scaled by 100 and rounded so two decimals still affect the order.
                long m = Math.round(mol.getMass() * 100);
                max = Math.max(max, m);
                sum += m;
            }
            // The largest fragment mass goes into the high bits and the sum into the low bits, so
            // the largest fragment decides first; with max 1801 and sum 3000 the result is (1801
            // << 32) | 3000. A sum at or above 2^32 spills into the max bits.
            return (max << 32) | sum;
        }

        private int hashCode(List<Molecule> mols) {
            MoleculeHasher hasher = new MoleculeHasher();
            // IDs are ignored so the order does not depend on the labels being reassigned.
            hasher.ignoreRGroupIds();
            int[] hashCodes = new int[mols.size()];
            for (int i = 0; i < hashCodes.length; i++) {
                hashCodes[i] = hasher.hashCode(mols.get(i));
            }
            // Sorting makes the combined hash independent of the fragment order.
            Arrays.sort(hashCodes);
            return Arrays.hashCode(hashCodes);
        }

    }

}
