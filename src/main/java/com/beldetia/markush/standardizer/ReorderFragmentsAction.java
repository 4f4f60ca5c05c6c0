package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action to reorder fragments of a fragment model. Each set of R-group is sorted by a stable ordering
 * which is insensitive to the atom ordering of the molecule. The fragment model is modified
 * accordingly.
 * 
 */
public final class ReorderFragmentsAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        for (int rGroupId : fragModel.getRGroupIds()) {
            // The fragments are sorted in a copy and then set back on the model.
            List<Molecule> fragmentList = new ArrayList<Molecule>(fragModel.getFragments(rGroupId));
            sort(fragmentList);
            fragModel.setFragments(rGroupId, fragmentList, false);
        }
    }

    /**
     * Sort the given list of fragment into a stable ordering. The stable ordering is calculated
     * from molecular invariants like atom numbers, counts and R-label ids.
     * 
     * @param molecules list of fragments to order
     */
    public static void sort(List<Molecule> molecules) {
        // The comparator precomputes hashes for exactly these molecules; any molecule outside the
        // list would make compare fail on unboxing.
        Collections.sort(molecules, new FragmentComparator(molecules));
    }

    private static class FragmentComparator implements Comparator<Molecule> {

        private final Map<Molecule, Long> simpleHashMap = new HashMap<Molecule, Long>();
        private final MoleculeHasher hasher = new MoleculeHasher();

        private FragmentComparator(List<Molecule> mols) {
            for (Molecule mol : mols) {
                simpleHashMap.put(mol, simpleHashCode(mol));
            }
        }

        @Override
        public int compare(Molecule mol1, Molecule mol2) {
            long hash1 = simpleHashMap.get(mol1);
            long hash2 = simpleHashMap.get(mol2);
            if (hash1 != hash2) {
                return Long.valueOf(hash1).compareTo(hash2);
            }
            // fall back to the canonical hash code when the simple hash codes are equal
            return Integer.valueOf(hasher.hashCode(mol1)).compareTo(hasher.hashCode(mol2));
        }

        private static long simpleHashCode(Molecule mol) {
            long atomCount = mol.getAtomCount();
            long atnoSum = 0;
            long specialSum1 = 0;
            long specialSum2 = 0;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                atnoSum += atom.getAtno();
                // 134: R-group atom
                if (atom.getAtno() == MolAtom.RGROUP) {
                    specialSum1 += atom.getRgroup();
                }
                // 136: alias atom
                if (atom.getAtno() == MolAtom.PSEUDO) {
                    specialSum2 += atom.getAliasstr().length();
                }
            }
            // The fields are packed into bit ranges, for example 3 atoms with atno sum 18 gives
            // (3<<48)|(18<<24). Sums wider than their slot overlap the fields above them, so this
            // value only orders fragments and does not identify them.
            return (atomCount << 48) | (atnoSum << 24) | (specialSum1 << 12) | specialSum2;
        }
    }
}
