package com.beldetia.mapper.marker;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks the reacting center bonds of a mapped reaction: bonds made or broken and bonds whose
 * order changes (the reacting center bits of the bond flags, as in MDL reaction files).
 */
public final class MarkerUtil {

    /** Bond flags of a bond made or broken. */
    public static final int MAKE_OR_BREAK = 8192;

    /** Bond flags of a bond whose order changes. */
    public static final int CHANGE = 12288;

    private static final int MASK = MolBond.REACTING_CENTER_MASK;

    private MarkerUtil() {
    }

    /**
     * Pairs the atoms of a mapped reaction: map number to {reactant atom, product atom} (either
     * may be null if the number occurs on one side only).
     */
    public static Map<Integer, MolAtom[]> createMap(RxnMolecule reaction) {
        Map<Integer, MolAtom[]> map = new HashMap<Integer, MolAtom[]>();
        // Side index 0 holds the reactant atom, 1 the product atom; mark and counterpart use the
        // same indices.
        add(map, reaction.getReactants(), 0);
        add(map, reaction.getProducts(), 1);
        return map;
    }

    private static void add(Map<Integer, MolAtom[]> map, Molecule[] mols, int side) {
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                // Map number 0 means unmapped; such atoms get no pair.
                if (a.getAtomMap() > 0) {
                    MolAtom[] pair = map.get(a.getAtomMap());
                    if (pair == null) {
                        pair = new MolAtom[2];
                        map.put(a.getAtomMap(), pair);
                    }
                    // If a map number occurs twice on one side, the atom seen later replaces the
                    // earlier one.
                    pair[side] = a;
                }
            }
        }
    }

    /**
     * Sets the reacting center marks of the reactant and product bonds from the atom pairs of
     * {@link #createMap(RxnMolecule)}; bonds between unchanged atoms lose their mark.
     */
    public static void markReactionCenter(Map<Integer, MolAtom[]> map, RxnMolecule reaction) {
        mark(reaction.getReactants(), map, 0);
        mark(reaction.getProducts(), map, 1);
    }

    private static void mark(Molecule[] mols, Map<Integer, MolAtom[]> map, int side) {
        for (Molecule m : mols) {
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                MolAtom o1 = counterpart(b.getAtom1(), map, side);
                MolAtom o2 = counterpart(b.getAtom2(), map, side);
                // 0 unless a case below applies, so a bond between unchanged atoms loses any old
                // mark.
                int flags = 0;
                // Both ends have counterparts: no bond between them means made or broken, a bond
                // of another type means changed.
                if (o1 != null && o2 != null) {
                    MolBond ob = o1.getBondTo(o2);
                    if (ob == null) {
                        flags = MAKE_OR_BREAK;
                    } else if (ob.getType() != b.getType()) {
                        flags = CHANGE;
                    }
                } else if (o1 != null || o2 != null) {
                    flags = MAKE_OR_BREAK;
                }
                b.setFlags(flags, MASK);
            }
        }
    }

    private static MolAtom counterpart(MolAtom a, Map<Integer, MolAtom[]> map, int side) {
        MolAtom[] pair = a.getAtomMap() > 0 ? map.get(a.getAtomMap()) : null;
        // 1 - side picks the atom of the opposite side.
        return pair == null ? null : pair[1 - side];
    }
}
