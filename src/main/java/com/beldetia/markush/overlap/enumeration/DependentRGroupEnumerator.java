/*
 * Chooses R-atoms for the base class's enumeration loop when two R-atoms of the fragment are
 * bonded to exactly the same neighbours. Pairs are found by going from each R-atom to its ligands
 * and from each ligand to another R-atom. All groups found in such pairs compete by score,
 * computed from the input model's fragments of each group. The atoms of the lowest-scoring group
 * that form such a pair are returned.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Selects an R-group for enumeration whose atoms share every ligand with an atom of another R-group.
 */
public class DependentRGroupEnumerator extends RGroupEnumerator {

    private static final Logger logger = Logger.getLogger(DependentRGroupEnumerator.class.getName());

    private static final int R_GROUP_ATTACHMENT_POINT_PENALTY = 10;

    // atomic number of R-group atoms
    private static final int RGROUP_ATNO = 134;

    @Override
    protected List<Integer> collectRGroupsForEnumeration(Molecule fragment) {
        // Example: R1 and R2 both bonded only to the same carbon give the set {1, 2}.
        Collection<Integer> rGroups = findDependentRGroups(fragment);
        if (!rGroups.isEmpty()) {
            int rGroupId = selectRGroupForEnumertation(rGroups);
            logger.log(Level.FINEST, "Selected R-group to enumerate: {0}", rGroupId);
            List<Integer> atomIndexesToEnumerate = collectAtomIndexesToEnumerate(fragment, rGroupId);
            logger.log(Level.FINEST, "Select atoms to enumerate: {0}", atomIndexesToEnumerate.toString());
            return atomIndexesToEnumerate;
        } else {
            return Collections.<Integer>emptyList();
        }
    }

    /**
     * An atom is added once for each of its ligands that leads to a matching R-atom, so its index
     * can repeat.
     */
    private static List<Integer> collectAtomIndexesToEnumerate(Molecule fragment, int rGroupId) {
        List<Integer> atomIndexes = new ArrayList<Integer>();
        List<MolAtom> rAtoms = MoleculeUtils.collectRAtoms(fragment);
        for (MolAtom rAtom: rAtoms) {
            if (rAtom.getRgroup() == rGroupId) {
                for (MolAtom ligand: rAtom.getLigands()) {
                    MolAtom otherRAtom = findOtherRGroupLigand(ligand, rAtom);
                    if (otherRAtom != null && isEveryLigandCommon(rAtom, otherRAtom)) {
                        atomIndexes.add(fragment.indexOf(rAtom));
                    }
                }
            }
        }
        return atomIndexes;
    }

    static Set<Integer> findDependentRGroups(Molecule fragment) {
        List<MolAtom> rAtoms = MoleculeUtils.collectRAtoms(fragment);
        Set<Integer> result = new HashSet<Integer>();
        for (MolAtom rAtom : rAtoms) {
            for (MolAtom ligand : rAtom.getLigands()) {
                MolAtom otherRAtom = findOtherRGroupLigand(ligand, rAtom);
                if (otherRAtom != null && isEveryLigandCommon(rAtom, otherRAtom)) {
                    result.add(rAtom.getRgroup());
                    result.add(otherRAtom.getRgroup());
                }
            }
        }
        return result;
    }

    /**
     * Only the first R-atom ligand other than rAtom is returned; any further R-atom on the same
     * atom is not looked at.
     */
    private static MolAtom findOtherRGroupLigand(MolAtom atom, MolAtom rAtom) {
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == RGROUP_ATNO && ligand != rAtom) {
                return ligand;
            }
        }
        return null;
    }

    /**
     * Set equality alone ignores how many bonds reach a ligand, so bond counts are compared too.
     */
    private static boolean isEveryLigandCommon(MolAtom a1, MolAtom a2) {
        return a1.getBondCount() == a2.getBondCount()
                && getLigandSet(a1).equals(getLigandSet(a2));
    }

    private static Set<MolAtom> getLigandSet(MolAtom atom) {
        return new HashSet<MolAtom>(Arrays.asList(atom.getLigands()));
    }

    /**
     * Lowest score wins, and the first found among equal scores is kept; -1 comes back only for an
     * empty collection, which the caller never passes.
     */
    int selectRGroupForEnumertation(Collection<Integer> rGroups) {
        int bestScore = Integer.MAX_VALUE;
        int bestRGroup = -1;
        for (int rGroup: rGroups) {
            int score = scoreRGroup(rGroup);
            if (score < bestScore) {
                bestRGroup = rGroup;
                bestScore = score;
            }
        }
        return bestRGroup;
    }

    int scoreRGroup(int rGroup) {
        int counter = 0;
        for (Molecule mol: getInputModel().getFragments(rGroup)) {
            counter += scoreFragment(mol);
        }
        return counter;
    }

    /**
     * Each fragment costs 1, plus 10 per attachment atom whose first ligand is an R-atom; for
     * example, two such attachment atoms give 21.
     */
    static int scoreFragment(Molecule fragment) {
        int counter = 1;
        for (MolAtom atom: MoleculeUtils.collectAttachmentAtoms(fragment)) {
            if (atom.getLigand(0).getAtno() == RGROUP_ATNO) {
                counter += R_GROUP_ATTACHMENT_POINT_PENALTY;
            }
        }
        return counter;
    }

}
