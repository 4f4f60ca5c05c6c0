package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.Map;

/**
 * Rates a mapping by the principle of minimal chemical distance: the fewer bonds a mapping makes,
 * breaks or changes between mapped atoms, the better. The score is 1 / (1 + number of bond
 * changes).
 */
public class MappingScoreGeneratorZsM implements Score<RxnMolecule> {

    @Override
    public double score(RxnMolecule reaction) {
        // E.g. 2 changes give 1 / 3; no change gives 1.
        return 1.0 / (1.0 + countBondChanges(reaction));
    }

    /**
     * Counts the bonds between mapped atoms that are broken, made or change their type.
     */
    public static int countBondChanges(RxnMolecule reaction) {
        Map<Integer, MolAtom> reactants = ChainedScore.atomsByMap(reaction.getReactants());
        Map<Integer, MolAtom> products = ChainedScore.atomsByMap(reaction.getProducts());
        // Broken bonds and type changes are counted on the reactant pass, made bonds on the
        // product pass, so a bond on both sides is counted once.
        return changes(reaction.getReactants(), products, true) + changes(reaction.getProducts(), reactants, false);
    }

    private static int changes(Molecule[] side, Map<Integer, MolAtom> other, boolean countTypeChange) {
        int n = 0;
        for (Molecule m : side) {
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                // Map number 0 is never stored, so an unmapped end gives null here and the check
                // below skips the bond.
                MolAtom o1 = other.get(b.getAtom1().getAtomMap());
                MolAtom o2 = other.get(b.getAtom2().getAtomMap());
                if (b.getAtom1().getAtomMap() == 0 || b.getAtom2().getAtomMap() == 0 || o1 == null || o2 == null) {
                    continue;
                }
                MolBond ob = o1.getBondTo(o2);
                if (ob == null) {
                    n++;
                } else if (countTypeChange && ob.getType() != b.getType()) {
                    n++;
                }
            }
        }
        return n;
    }
}
