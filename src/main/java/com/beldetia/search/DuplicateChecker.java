/*
 * Decides whether two molecules are the same structure: cheap checks reject most pairs, and a
 * MolSearch match confirms the rest. With standardization, pairs whose heavy-atom hash differs are
 * rejected first, unless either molecule has an Sgroup with XState 2. Standardized clones are then
 * compared. Plain molecules are pre-checked through SubstructureSearch, while Markush structures
 * and reactions only need equal atom and bond counts in their graph union. The class holds no
 * state.
 */
package com.beldetia.search;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.beldetia.search.sss.SubstructureSearch;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DuplicateChecker {
    private static final Logger logger = Logger.getLogger(DuplicateChecker.class.getName());

    private DuplicateChecker() {
    }

    /**
     * @return az eredeti molekula klónja normalizálva
     */
    public static Molecule standardize(Molecule mol) {
        return MoleculeHasher.standardize(mol);
    }

    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        return areDuplicates(mol1, mol2, true);
    }

    public static boolean areDuplicates(Molecule mol1, Molecule mol2, boolean standardize) {
        // The same reference is always a duplicate of itself, so no standardizing or searching is
        // done.
        if (mol1 == mol2) {
            return true;
        }
        if (standardize) {
            // Standardizing expands Sgroups, which can change the atoms the hash sees, so the hash
            // shortcut is skipped when either molecule has an Sgroup with XState 2.
            if (!canBeDuplicates(mol1, mol2)) {
                return false;
            }
            Molecule stdMol1 = standardize(mol1);
            Molecule stdMol2 = standardize(mol2);
            return areDuplicatesStd(stdMol1, stdMol2);
        } else {
            return areDuplicatesStd(mol1, mol2);
        }
    }

    private static boolean areDuplicatesStd(Molecule mol1, Molecule mol2) {
        if (!canBeDuplicatesStd(mol1, mol2)) {
            return false;
        }

        // Two empty plain molecules count as duplicates without running a search.
        if (isEmptySimpleMol(mol1) && isEmptySimpleMol(mol2)) { // both are empty?
            return true; // two empty simple molecules are duplicates
        }

        // mol1 is the query and mol2 the target. A SearchException is logged at FINE level only,
        // and the pair is then reported as not duplicate.
        try {
            MolSearch searcher = new MolSearch();
            searcher.setSearchOptions(new MolSearchOptions(5));
            searcher.setQuery(mol1);
            searcher.setTarget(mol2);

            return searcher.isMatching();
        } catch (SearchException e) {
            logger.log(Level.FINE, e.getMessage(), e);
        }
        return false;
    }

    private static boolean canBeDuplicatesStd(Molecule mol1, Molecule mol2) {
        if (isSimpleMol(mol1) && isSimpleMol(mol2)) {
            if (!SubstructureSearch.areDuplicates(mol1, mol2)) {
                return false;
            }
        } else {
            MoleculeGraph union1 = mol1.getGraphUnion();
            MoleculeGraph union2 = mol2.getGraphUnion();
            // Structures that differ in atom or bond count cannot match, so the full search is
            // skipped.
            if (union1.getAtomCount() != union2.getAtomCount() || union1.getBondCount() != union2.getBondCount()) {
                return false;
            }
        }
        return true;
    }

    private static boolean canBeDuplicates(Molecule mol1, Molecule mol2) {
        return hasContractedSgroup(mol1) || hasContractedSgroup(mol2) || getAtomHash(mol1) == getAtomHash(mol2);
    }

    private static boolean hasContractedSgroup(Molecule mol) {
        if (mol.getSgroupCount() == 0) {
            return false;
        }
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg.getXState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order-independent sum of 31 times the atomic number, with hydrogens (atno 1) left out so
     * that explicit and implicit H give the same value. Example: C, C, O gives 31*6 + 31*6 + 31*8
     * = 620.
     */
    private static int getAtomHash(Molecule mol) {
        int hash = 0;
        MoleculeGraph union = mol.getGraphUnion();
        int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            // Both the loop count and the atoms come from the graph union.
            final int atno = union.getAtom(i).getAtno();
            if (atno != 1) {
                hash += 31 * atno;
            }
        }
        return hash;
    }

    /**
     * @return ha a molekula se nem Markush, se nem reakció
     */
    private static boolean isSimpleMol(Molecule mol) {
        return !MoleculeHasher.isMarkush(mol) && !mol.isReaction();
    }

    private static boolean isEmptySimpleMol(Molecule mol) {
        return mol.isEmpty() && isSimpleMol(mol);
    }
}
