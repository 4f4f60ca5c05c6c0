package com.beldetia.mapper.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper.MappingStyle;
import com.beldetia.mapper.marker.MarkerUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns the complete mapping that a mapper computed into the mapping style asked for.
 */
public final class MappingStyleUtil {

    private MappingStyleUtil() {
    }

    /**
     * The atom map numbers of the reaction, in the order of its atoms.
     */
    public static int[] getMapping(RxnMolecule reaction) {
        // The numbers follow the reaction's atom order, which appendStyle uses to index
        // templateMapping.
        int[] m = new int[reaction.getAtomCount()];
        for (int i = 0; i < m.length; i++) {
            m[i] = reaction.getAtom(i).getAtomMap();
        }
        return m;
    }

    /**
     * Applies a mapping style to a mapped reaction. Map numbers without a counterpart on the
     * other side are removed; with {@link MappingStyle#CHANGING} only the atoms of the reaction
     * center (an atom whose bonds or properties change, or that has a neighbour without
     * counterpart) keep their numbers. Atoms mapped in the template mapping get their original
     * numbers back. Optionally marks the reacting center bonds.
     *
     * @param reaction the mapped reaction
     * @param mark whether to mark the reacting center bonds
     * @param style the mapping style
     * @param templateMapping the map numbers before mapping (in atom order), or null
     */
    public static void appendStyle(RxnMolecule reaction, boolean mark, MappingStyle style, int[] templateMapping) {
        Map<Integer, MolAtom[]> pairs = MarkerUtil.createMap(reaction);
        Set<Integer> keep = new HashSet<Integer>();
        for (Map.Entry<Integer, MolAtom[]> e : pairs.entrySet()) {
            MolAtom[] p = e.getValue();
            // A number is kept only with atoms on both sides; CHANGING also requires the pair to
            // be in the reaction center.
            if (p[0] != null && p[1] != null
                    && (style != MappingStyle.CHANGING || isChanging(p[0], p[1], pairs))) {
                keep.add(e.getKey());
            }
        }
        Set<Integer> fixed = new HashSet<Integer>();
        if (templateMapping != null) {
            // Indices beyond either length are skipped, so a template of another length is
            // accepted.
            for (int i = 0; i < templateMapping.length && i < reaction.getAtomCount(); i++) {
                if (templateMapping[i] > 0) {
                    fixed.add(templateMapping[i]);
                }
            }
        }
        // Clears every number that is not kept, on both sides.
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            MolAtom a = reaction.getAtom(i);
            if (a.getAtomMap() > 0 && !keep.contains(a.getAtomMap())) {
                a.setAtomMap(0);
            }
        }
        // Template numbers are restored after the clearing, so they stay even where the style
        // removed them.
        if (templateMapping != null) {
            for (int i = 0; i < templateMapping.length && i < reaction.getAtomCount(); i++) {
                if (templateMapping[i] > 0) {
                    reaction.getAtom(i).setAtomMap(templateMapping[i]);
                }
            }
        }
        if (mark) {
            // A new pair map, because the numbers changed above.
            MarkerUtil.markReactionCenter(MarkerUtil.createMap(reaction), reaction);
        }
    }

    /**
     * Whether a mapped atom pair belongs to the reaction center.
     */
    private static boolean isChanging(MolAtom r, MolAtom p, Map<Integer, MolAtom[]> pairs) {
        // Heavy degree ignores hydrogens, so a change in explicit hydrogens alone does not count.
        if (r.getAtno() != p.getAtno() || r.getCharge() != p.getCharge() || r.getRadical() != p.getRadical()
                || r.getMassno() != p.getMassno() || heavyDegree(r) != heavyDegree(p)) {
            return true;
        }
        for (int k = 0; k < r.getBondCount(); k++) {
            MolBond b = r.getBond(k);
            MolAtom l = b.getOtherAtom(r);
            // Hydrogen neighbours are not compared.
            if (l.getAtno() == 1) {
                continue;
            }
            MolAtom[] pair = l.getAtomMap() > 0 ? pairs.get(l.getAtomMap()) : null;
            // A heavy neighbour that is unmapped or has no product atom makes this atom part of
            // the center.
            if (pair == null || pair[1] == null) {
                return true;
            }
            MolBond pb = p.getBondTo(pair[1]);
            // The product atom must be bonded to the neighbour's counterpart with the same bond
            // type.
            if (pb == null || pb.getType() != b.getType()) {
                return true;
            }
        }
        return false;
    }

    private static int heavyDegree(MolAtom a) {
        int n = 0;
        for (int k = 0; k < a.getLigandCount(); k++) {
            if (a.getLigand(k).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }
}
