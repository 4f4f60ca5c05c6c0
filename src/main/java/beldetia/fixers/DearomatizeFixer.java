/*
 * Groups the reported aromatic bonds into connected sets of atom indexes, then dearomatizes. A
 * trial runs on a clone first, and the real molecule is changed only after the trial succeeds. If
 * plain dearomatization fails, each set made only of carbon and nitrogen, whose nitrogens all
 * share one graph invariant, gets one extra implicit hydrogen on its first nitrogen; then
 * dearomatization is tried again.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

@Fixes(StructureCheckerErrorType.AROMATICITY)
@FixerInfo(name = "Dearomatize", description = "Converts aromatic rings to Kekule format.",
        actionStringToken = "dearomatize")
public class DearomatizeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        Molecule molecule = scr.getMolecule();
        // Indexes come from the original molecule and are reused on the clone, which relies on the
        // clone keeping atom order.
        List<Collection<Integer>> atomIndexesInErroneousAromaticRings = collectDisconnectedAtomIndexSets(scr.getMolecule(), scr.getBonds());
        // A failing trial returns false before the real molecule is touched, so partly added
        // hydrogens never reach it.
        if (!dearomatizeWithImplicitHFixOnNitrogens(molecule.clone(), atomIndexesInErroneousAromaticRings)) {
            return false;
        } else {
            return dearomatizeWithImplicitHFixOnNitrogens(molecule, atomIndexesInErroneousAromaticRings);
        }
    }

    private static List<Collection<Integer>> collectDisconnectedAtomIndexSets(Molecule molecule, List<MolBond> bonds) {
        List<Collection<Integer>> disconnectedAtomIndexSets = new ArrayList<>();
        for (MolBond bond : bonds) {
            HashSet<Integer> indexSet = new HashSet<>();
            // Each reported bond starts as the set of its two atom indexes.
            indexSet.add(molecule.indexOf(bond.getAtom1()));
            indexSet.add(molecule.indexOf(bond.getAtom2()));
            disconnectedAtomIndexSets.add(indexSet);
        }
        // Sets that share an index are merged until all of them are disjoint. After a merge, j
        // restarts at i+1 because the grown set may now touch sets it had passed. For example,
        // {1,2}, {5,6}, {2,5} give {1,2,5}, then {1,2,5,6}.
        for (int i = 0; i < disconnectedAtomIndexSets.size(); i++) {
            int j = i + 1;
            while (j < disconnectedAtomIndexSets.size()) {
                // The list holds Collection values while Sets.intersection takes Set arguments,
                // hence the copies.
                if (!Sets.intersection(ImmutableSet.copyOf(disconnectedAtomIndexSets.get(i)), ImmutableSet.copyOf(disconnectedAtomIndexSets.get(j))).isEmpty()) {
                    disconnectedAtomIndexSets.get(i).addAll(disconnectedAtomIndexSets.get(j));
                    disconnectedAtomIndexSets.remove(j);
                    j = i + 1;
                } else {
                    j++;
                }
            }
        }
        return disconnectedAtomIndexSets;
    }

    private static boolean dearomatizeWithImplicitHFixOnNitrogens(Molecule molecule, List<Collection<Integer>> atomIndexesInErroneousAromaticRings) {
        // When dearomatization succeeds at once, no hydrogen is added and the method returns true.
        if (!molecule.dearomatize()) {
            for (Collection<Integer> atomIndexesInConnectedRingSystem : atomIndexesInErroneousAromaticRings) {
                ArrayList<Integer> nitrogenIndexes = new ArrayList<>();
                for (int atomIndex : atomIndexesInConnectedRingSystem) {
                    // Any atom other than carbon or nitrogen aborts the whole run with false, even
                    // after earlier sets already got a hydrogen.
                    if (molecule.getAtom(atomIndex).getAtno() != 6 && molecule.getAtom(atomIndex).getAtno() != 7) {
                        return false;
                    }
                    if (molecule.getAtom(atomIndex).getAtno() == 7) {
                        nitrogenIndexes.add(atomIndex);
                    }
                }
                // A set with no nitrogen has no place for the extra hydrogen, so the run fails.
                if (nitrogenIndexes.size() == 0) {
                    return false;
                }
                // getGrinv fills one invariant per atom. The first nitrogen is chosen only when
                // every nitrogen in the set shares its invariant; invariants 4 and 4 pass, while 4
                // and 7 return false.
                int[] gi = new int[molecule.getAtomCount()];
                molecule.getGrinv(gi);
                int giOfFirstNitrogen = gi[nitrogenIndexes.get(0)];
                for (int i = 1; i < nitrogenIndexes.size(); i++) {
                    if (giOfFirstNitrogen != gi[nitrogenIndexes.get(i)]) {
                        return false;
                    }
                }
                MolAtom nitrogen = molecule.getAtom(nitrogenIndexes.get(0));
                nitrogen.setImplicitHcount(nitrogen.getImplicitHcount() + 1);
            }
            // After one hydrogen per set has been added, the second dearomatize call decides the
            // result.
            return molecule.dearomatize();
        }
        return true;
    }
}
