/*
 * Picks R-group atoms bonded directly to other R-group atoms for the enumeration loop of its base
 * class. A breadth-first search confined to R-group atoms splits the fragment into chains of
 * connected R-atoms. From each chain of more than one atom, the R-group with the lowest score is
 * chosen. Every atom of a chosen group that has an R-atom neighbour is then returned by index.
 * Scores are computed from the input model's fragments of each group.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.BreadthFirstSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsecutiveRGroupEnumerator extends RGroupEnumerator {

    private static final Logger logger = Logger.getLogger(ConsecutiveRGroupEnumerator.class.getName());

    /**
     * Added for each attachment point of a group fragment that is bonded to an R-atom, raising
     * that group's score so it is less likely to be chosen.
     */
    private static final int R_GROUP_ATTACHMENT_POINT_PENALTY = 10;

    // atomic number of R-group atoms
    private static final int RGROUP_ATNO = 134;

    @Override
    protected List<Integer> collectRGroupsForEnumeration(Molecule fragment) {
        // With fewer than two R-atoms no two can be bonded, so nothing is selected.
        if (MoleculeUtils.getAtomCount(fragment, RGROUP_ATNO) < 2) {
            return Collections.<Integer>emptyList();
        }
        List<Integer> rGroupIds = new ArrayList<Integer>();
        for (Collection<Integer> component: getRGroupComponents(fragment)) {
            // A chain of one atom has no R-atom neighbour, so it yields no group.
            if (component.size() > 1) {
                rGroupIds.add(selectBestRGroup(component));
            }
        }
        logger.log(Level.FINEST, "Enumeration traget Rgroup IDs: {0}", rGroupIds);
        Set<Integer> atomIndexesToEnumerate = collectAtomIndexesToEnumerate(fragment, rGroupIds);
        logger.log(Level.FINEST, "Selected atoms to enumerate: {0}", atomIndexesToEnumerate.toString());
        return new ArrayList<Integer>(atomIndexesToEnumerate);
    }

    /**
     * A set is used because an atom with several R-atom neighbours would otherwise be added once
     * per neighbour; the returned list follows the set's order.
     */
    private static Set<Integer> collectAtomIndexesToEnumerate(Molecule fragment, List<Integer> rGroupIds) {
        Set<Integer> atomIndexes = new HashSet<Integer>();
        List<MolAtom> rAtoms = MoleculeUtils.collectRAtoms(fragment);
        for (MolAtom rAtom: rAtoms) {
            if (rGroupIds.contains(rAtom.getRgroup())) {
                for (MolAtom ligand: rAtom.getLigands()) {
                    if (ligand.getAtno() == RGROUP_ATNO) {
                        atomIndexes.add(fragment.indexOf(rAtom));
                    }
                }
            }
        }
        return atomIndexes;
    }

    private Collection<Collection<Integer>> getRGroupComponents(Molecule fragment) {
        Collection<Collection<Integer>> result = new ArrayList<Collection<Integer>>();
        BreadthFirstSearch bfs = new BreadthFirstSearch(fragment.getCtab());
        // Non-R atoms start out marked as processed, so a search starts only from an R-atom not
        // already met in an earlier component.
        boolean[] processedAtoms = new boolean[fragment.getAtomCount()];
        for (int i=0; i<fragment.getAtomCount(); i++) {
            if (fragment.getAtom(i).getAtno() != RGROUP_ATNO) {
                // Excluded atoms block the search, so it moves only across bonds between two
                // R-atoms.
                bfs.exclude(i);
                processedAtoms[i] = true;
            }
        }
        for (int i=0; i<processedAtoms.length; i++) {
            if (!processedAtoms[i]) {
                bfs.run(i);
                List<Integer> component = new ArrayList<Integer>();
                result.add(component);
                int[] dist = bfs.getDistanceArray();
                for (int j=0; j<dist.length; j++){
                    // -1 marks atoms not reached by the search
                    if (dist[j] != -1) {
                        // The component holds R-group ids rather than atom indexes, one entry per
                        // atom, so an id repeats for several atoms of one group.
                        component.add(fragment.getAtom(j).getRgroup());
                        processedAtoms[j] = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lowest score wins and the first of equal scores is kept; repeated ids just score the same
     * again, and an empty collection gives -1.
     */
    private int selectBestRGroup(Collection<Integer> component) {
        int bestRgroup = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int rGroup: component) {
            int score = scoreRGroup(rGroup);
            if (score < bestScore) {
                bestScore = score;
                bestRgroup = rGroup;
            }
        }
        return bestRgroup;
    }

    int scoreRGroup(int rGroup) {
        int score = 0;
        for (Molecule mol: getInputModel().getFragments(rGroup)) {
            score += scoreFragment(mol);
        }
        return score;
    }

    /**
     * Example: a fragment with two attachment points, one of them bonded to an R-atom, scores 1 +
     * 10 = 11; a group with that fragment and one plain fragment scores 12.
     */
    static int scoreFragment(Molecule fragment) {
        int score = 1;
        for (MolAtom atom: MoleculeUtils.collectAttachmentAtoms(fragment)) {
            if (atom.getLigand(0).getAtno() == RGROUP_ATNO) {
                score += R_GROUP_ATTACHMENT_POINT_PENALTY;
            }
        }
        return score;
    }

}
