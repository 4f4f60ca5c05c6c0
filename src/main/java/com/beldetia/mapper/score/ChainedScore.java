package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.HashMap;
import java.util.Map;

/**
 * Rates a mapping by how much of the reactant bond network it keeps: the share of bonds between
 * mapped reactant atoms whose counterpart atoms are bonded in the products as well. A mapping
 * that keeps chains whole scores near 1.
 */
public class ChainedScore implements Score<RxnMolecule> {

    @Override
    public double score(RxnMolecule reaction) {
        Map<Integer, MolAtom> products = atomsByMap(reaction.getProducts());
        int total = 0;
        int kept = 0;
        for (Molecule r : reaction.getReactants()) {
            for (int i = 0; i < r.getBondCount(); i++) {
                MolBond b = r.getBond(i);
                int m1 = b.getAtom1().getAtomMap();
                int m2 = b.getAtom2().getAtomMap();
                // Bonds with an unmapped end count neither as total nor as kept.
                if (m1 == 0 || m2 == 0) {
                    continue;
                }
                total++;
                MolAtom p1 = products.get(m1);
                MolAtom p2 = products.get(m2);
                if (p1 != null && p2 != null && p1.getBondTo(p2) != null) {
                    kept++;
                }
            }
        }
        // Adding 1 to both gives 1.0 when no bond counts; e.g. 3 kept of 4 gives 4 / 5 = 0.8. As
        // kept never exceeds total, the score is above 0 and at most 1.
        return (kept + 1.0) / (total + 1.0);
    }

    static Map<Integer, MolAtom> atomsByMap(Molecule[] mols) {
        Map<Integer, MolAtom> map = new HashMap<Integer, MolAtom>();
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtomMap() > 0) {
                    // Only positive map numbers are stored; for a duplicate number the atom seen
                    // later wins.
                    map.put(a.getAtomMap(), a);
                }
            }
        }
        return map;
    }
}
