package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The heuristic atom mapper: maps the atoms of a reaction that are not mapped yet, keeping the
 * map numbers already set. It grows the mapping along the bonds (an unmapped reactant atom and
 * an unmapped product atom of the same element are paired when their mapped neighbours
 * correspond), and when it cannot grow any more it pairs the most similar unmapped atoms of the
 * same element and grows again.
 */
class AutoMapperOld {

    /** Only the atoms of the reaction center stay mapped. */
    static final int CHANGING = 1;

    /** Every atom that has a counterpart stays mapped. */
    static final int COMPLETE = 2;

    private int mappingStyle = COMPLETE;

    /**
     * Sets the mapping style: {@link #CHANGING} or {@link #COMPLETE}.
     */
    void setMappingStyle(int style) {
        this.mappingStyle = style;
    }

    /**
     * Maps the unmapped atoms of the reaction in place.
     *
     * @return true if some atom got a map number
     */
    boolean map(RxnMolecule reaction) {
        List<MolAtom> ra = atoms(reaction.getReactants());
        List<MolAtom> pa = atoms(reaction.getProducts());
        // New numbers start above the largest existing one so that they never collide. For
        // example, maps 3 and 7 give next = 8.
        int next = 1;
        for (MolAtom a : ra) {
            next = Math.max(next, a.getAtomMap() + 1);
        }
        for (MolAtom a : pa) {
            next = Math.max(next, a.getAtomMap() + 1);
        }
        // Holds the pairs as reactant atom then product atom, which keepChanging reads two by two.
        List<MolAtom> added = new ArrayList<MolAtom>();
        while (true) {
            // grow along the bonds as far as possible
            boolean grown = true;
            while (grown) {
                grown = false;
                // Starts at 0, and a pair is only accepted from 64 up, so similarity alone never
                // grows the mapping.
                int best = 0;
                MolAtom br = null;
                MolAtom bp = null;
                for (MolAtom r : ra) {
                    // Hydrogens are never paired, either while growing or as seeds, so their map
                    // numbers stay 0.
                    if (r.getAtomMap() != 0 || isHydrogen(r)) {
                        continue;
                    }
                    for (MolAtom p : pa) {
                        if (p.getAtomMap() != 0 || p.getAtno() != r.getAtno()) {
                            continue;
                        }
                        // of equal neighbour scores, the more similar pair
                        int s = neighbourScore(r, p) * 64 + similarity(r, p);
                        if (s > best) {
                            best = s;
                            br = r;
                            bp = p;
                        }
                    }
                }
                // At least one mapped neighbour of r has its counterpart next to p.
                if (best >= 64) {
                    br.setAtomMap(next);
                    bp.setAtomMap(next++);
                    added.add(br);
                    added.add(bp);
                    grown = true;
                }
            }
            // a new seed: the most similar unmapped pair, of equals the one with more bonds (so a
            // substituted ring atom seeds its ring whatever the atom order)
            int best = -1;
            MolAtom br = null;
            MolAtom bp = null;
            for (MolAtom r : ra) {
                if (r.getAtomMap() != 0 || isHydrogen(r)) {
                    continue;
                }
                for (MolAtom p : pa) {
                    if (p.getAtomMap() != 0 || p.getAtno() != r.getAtno()) {
                        continue;
                    }
                    // The bond count is capped at 15 to stay below the factor 16. For example,
                    // similarity 8 with 3 bonds gives 131.
                    int s = similarity(r, p) * 16 + Math.min(Math.min(r.getBondCount(), p.getBondCount()), 15);
                    if (s > best) {
                        best = s;
                        br = r;
                        bp = p;
                    }
                }
            }
            // Ends when no unmapped non-hydrogen reactant atom has an unmapped product atom of its
            // element. Every seed maps two atoms, so the loop terminates.
            if (br == null) {
                break;
            }
            br.setAtomMap(next);
            bp.setAtomMap(next++);
            added.add(br);
            added.add(bp);
        }
        // keepChanging runs after all pairs are made, so growing could use every pair as a
        // neighbour.
        if (mappingStyle == CHANGING) {
            keepChanging(added);
        }
        // In the CHANGING style this is true even if keepChanging cleared every new number.
        return !added.isEmpty();
    }

    private static boolean isHydrogen(MolAtom a) {
        return a.getAtno() == 1;
    }

    private static List<MolAtom> atoms(Molecule[] mols) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                list.add(m.getAtom(i));
            }
        }
        return list;
    }

    /**
     * The number of mapped neighbours of r whose counterparts are neighbours of p, counting a
     * neighbour twice when the bond type is also the same.
     */
    private static int neighbourScore(MolAtom r, MolAtom p) {
        int s = 0;
        for (int i = 0; i < r.getBondCount(); i++) {
            MolBond rb = r.getBond(i);
            // Only mapped neighbours count. A map number of 0 means unmapped.
            int m = rb.getOtherAtom(r).getAtomMap();
            if (m == 0) {
                continue;
            }
            for (int j = 0; j < p.getBondCount(); j++) {
                MolBond pb = p.getBond(j);
                if (pb.getOtherAtom(p).getAtomMap() == m) {
                    // For example, two corresponding neighbours, one with the same bond type and
                    // one with another, give 2 + 1 = 3.
                    s += pb.getType() == rb.getType() ? 2 : 1;
                }
            }
        }
        return s;
    }

    /**
     * Similarity of two atoms of the same element: same charge, same number of bonds, same
     * neighbour elements, and the same neighbour elements with as many bonds (so that of two
     * like ring atoms the one whose neighbours are alike wins).
     */
    private static int similarity(MolAtom r, MolAtom p) {
        int s = 0;
        if (r.getCharge() == p.getCharge()) {
            s += 4;
        }
        if (r.getBondCount() == p.getBondCount()) {
            s += 2;
        }
        int[] count = new int[256];
        int[] countWithBonds = new int[256 * 16];
        for (int i = 0; i < r.getLigandCount(); i++) {
            // The & 255 keeps the index inside the 256-entry table.
            count[r.getLigand(i).getAtno() & 255]++;
            countWithBonds[ligandKey(r.getLigand(i))]++;
        }
        for (int i = 0; i < p.getLigandCount(); i++) {
            // Each match uses up one count, so an element scores at most as often as r has it. If
            // r has two O neighbours and p has three, that scores 2.
            if (count[p.getLigand(i).getAtno() & 255]-- > 0) {
                s++;
            }
            if (countWithBonds[ligandKey(p.getLigand(i))]-- > 0) {
                s++;
            }
        }
        return s;
    }

    private static int ligandKey(MolAtom a) {
        // The key stays below 256 * 16 = 4096, the size of countWithBonds.
        return (a.getAtno() & 255) * 16 + Math.min(a.getBondCount(), 15);
    }

    /**
     * Removes the new map numbers of atom pairs outside the reaction center.
     */
    private static void keepChanging(List<MolAtom> added) {
        List<MolAtom> unchanged = new ArrayList<MolAtom>();
        for (int i = 0; i < added.size(); i += 2) {
            MolAtom r = added.get(i);
            MolAtom p = added.get(i + 1);
            if (r.getCharge() == p.getCharge() && r.getBondCount() == p.getBondCount()
                    && neighbourScore(r, p) == 2 * r.getBondCount()) {
                unchanged.add(r);
                unchanged.add(p);
            }
        }
        // Numbers are cleared only after all pairs are tested, so clearing one pair does not
        // change the neighbour score of a later pair.
        for (MolAtom a : unchanged) {
            a.setAtomMap(0);
        }
    }
}
