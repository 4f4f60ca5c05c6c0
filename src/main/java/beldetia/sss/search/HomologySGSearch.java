package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.homology.HomologySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Search with homology groups (pseudo atoms such as "Alkyl", "Aryl", "Cycloalkyl",
 * "Heteroaryl", "Metal"): a homology atom of the query matches the target substituent that
 * starts at its matched atom (see {@link #growGroup}), if the substituent is of the group's
 * kind: acyclic groups contain no ring atom, carbon-only groups only carbons, alkenyl/alkynyl
 * groups a double/triple bond, cyclic groups start at a ring atom (aromatic for the aryls, not
 * aromatic for the alicyclyls, with a hetero ring atom for the hetero rings), atomic groups are
 * one atom (a metal for the metal groups). The substituent is the group hit of the homology
 * atom. Homology groups of the target are matched only by the same homology group of the query.
 */
public class HomologySGSearch extends StructureSearch {

    /**
     * Tells on which side, query or target, the homology groups are.
     */
    private final boolean queryHomology;
    /** Atoms mapped to each homology atom, keyed by homology atom index (negative -i-1 for target atoms). */
    private final java.util.Map<Integer, java.util.Set<Integer>> homologyMaps = new java.util.HashMap<>();
    /** The hit being processed, query atom to target atom. */
    private int[] currentHit = new int[0];

    /** A search with homology groups in the target (Markush) structure. */
    public HomologySGSearch() {
        this(false);
    }

    /** @param queryHomology true if the homology groups are in the query */
    public HomologySGSearch(boolean queryHomology) {
        this.queryHomology = queryHomology;
    }

    public boolean isQueryHomology() {
        return queryHomology;
    }

    @Override
    protected SearchHit postProcessHit(int[] hit) {
        // Kept for isAtomAlreadyMatched, which the matchers call while this hit is being
        // processed.
        currentHit = hit;
        Molecule q = getQueryMolecule();
        Molecule t = getTargetMolecule();
        int[][] groups = new int[hit.length][];
        for (int i = 0; i < hit.length; i++) {
            MolAtom a = q.getAtom(i);
            // Only pseudo atoms whose alias names a known homology group take part; all others
            // keep their single hit atom.
            HomologyGroup hg = a.isPseudo() ? HomologyGroup.get(a.getAliasstr()) : null;
            // An unmatched query atom keeps its negative entry as a one element group.
            if (hg == null || hit[i] < 0) {
                groups[i] = new int[] {hit[i]};
                continue;
            }
            int[] g = growGroup(hit, i);
            if (g == null || !fits(hg, t, g)) {
                // One group that does not fit its homology kind rejects the whole hit.
                return null;
            }
            groups[i] = g;
        }
        return new SearchHit(groups);
    }

    // ---- structure access for the homology matchers (beldetia.sss.search.homology): the boolean
    // "query" picks the query or the target molecule; "hgInQuery" tells on which side the homology
    // atom is, the atom given then being on the other side.

    /** The query or the target molecule. */
    public Molecule getMolecule(boolean query) {
        return query ? getQueryMolecule() : getTargetMolecule();
    }

    public int getAtomCount(boolean query) {
        return getMolecule(query).getAtomCount();
    }

    /** The neighbours of the atom, in bond order. */
    public int[] getNeighbours(int atom, boolean query) {
        Molecule m = getMolecule(query);
        MolAtom a = m.getAtom(atom);
        int[] n = new int[a.getBondCount()];
        for (int i = 0; i < n.length; i++) {
            n[i] = m.indexOf(a.getLigand(i));
        }
        return n;
    }

    public int getBondCount(int atom, boolean query) {
        return getMolecule(query).getAtom(atom).getBondCount();
    }

    /** Type of the i-th bond of the atom. */
    public int getBondType(int atom, int i, boolean query) {
        return getMolecule(query).getAtom(atom).getBond(i).getType();
    }

    /** The atom type the matching compares: the atomic number. */
    public int getAtomTypeMatched(int atom, boolean query) {
        return getMolecule(query).getAtom(atom).getAtno();
    }

    /** True if the atom is matched by a query atom of the current hit. */
    public boolean isAtomAlreadyMatched(int atom, boolean hgInQuery) {
        if (!hgInQuery) {
            // For a query side atom the hit entry tells; for a target side atom every hit entry
            // has to be scanned.
            return atom < currentHit.length && currentHit[atom] >= 0;
        }
        for (int t : currentHit) {
            if (t == atom) {
                return true;
            }
        }
        return false;
    }

    /** True if the atom has been mapped to the homology atom {@code hgIndex}. */
    public boolean getMapToHomology(int atom, int hgIndex, boolean hgInQuery) {
        // Query homology atoms are keyed by their index, target ones by -index-1, so target atom 0
        // uses key -1 and cannot collide with query atom 0.
        java.util.Set<Integer> s = homologyMaps.get(hgInQuery ? hgIndex : -hgIndex - 1);
        return s != null && s.contains(atom);
    }

    public void setMapToHomology(int atom, int hgIndex, boolean hgInQuery, boolean mapped) {
        // Creates the set even when unmapping, leaving an empty set behind.
        java.util.Set<Integer> s = homologyMaps.computeIfAbsent(hgInQuery ? hgIndex : -hgIndex - 1,
            k -> new java.util.HashSet<>());
        if (mapped) {
            s.add(atom);
        } else {
            s.remove(atom);
        }
    }

    /** Index of the atom's smallest ring in the ring data, -1 if none. */
    public int getRingIndex(int atom, boolean query, HomologySearchData data) {
        return data.getRingIndex(atom);
    }

    /** The atoms of the ring. */
    public int[] getRing(int ring, boolean query, HomologySearchData data) {
        return data.getRings()[ring];
    }

    /** Number of ring bonds of the atom in the ring data. */
    public int countRingBonds(int atom, boolean hgInQuery, HomologySearchData data) {
        return data.getRingBondCount(atom);
    }

    /** Returns true if the target group (first atom: the attachment atom) is of the homology kind. */
    static boolean fits(HomologyGroup hg, Molecule t, int[] g) {
        // g[0] is the attachment atom, so g must not be empty.
        MolAtom start = t.getAtom(g[0]);
        if (hg.isAtomic()) {
            if (g.length != 1) {
                return false;
            }
            // Atomic groups need exactly one atom; non metallic atomic groups accept any element.
            return !hg.isMetallic() || isMetal(start.getAtno());
        }
        boolean anyRing = false;
        boolean allCarbon = true;
        boolean hasHetero = false;
        for (int v : g) {
            MolAtom a = t.getAtom(v);
            anyRing |= t.isRingAtom(v);
            allCarbon &= a.getAtno() == 6;
            // Any atom that is not carbon counts as hetero, hydrogen included.
            hasHetero |= a.getAtno() != 6;
        }
        if (hg.isAcyclic()) {
            if (anyRing || (hg.isCarbonic() && !allCarbon)) {
                return false;
            }
            if (hg == HomologyGroup.HETERO_SUBSTITUTED_ALKYL && !hasHetero) {
                return false;
            }
            if (hg == HomologyGroup.ALKENYL) {
                return hasBond(t, g, MolBond.DOUBLE);
            }
            if (hg == HomologyGroup.ALKYNYL) {
                return hasBond(t, g, MolBond.TRIPLE);
            }
            // Other acyclic groups pass here; ALKYL also excludes double and triple bonds between
            // group atoms.
            return hg != HomologyGroup.ALKYL || (!hasBond(t, g, MolBond.DOUBLE) && !hasBond(t, g, MolBond.TRIPLE));
        }
        if (hg.isCyclic()) {
            int s = g[0];
            if (!t.isRingAtom(s)) {
                return false;
            }
            // Aromaticity is judged at the attachment atom alone.
            boolean aromatic = start.hasAromaticBond();
            switch (hg) {
                case CARBO_ARYL:
                    return aromatic && allCarbon;
                case CARBO_ALICYCLYL:
                    // Only the ring atoms must be carbon, so a hetero substituent is allowed here,
                    // unlike CARBO_ARYL where every group atom must be carbon.
                    return !aromatic && ringAtomsCarbonOnly(t, g);
                case HETERO_ARYL:
                    return aromatic && hasHetero;
                case HETERO_MONO_ALICYCLYL:
                    return !aromatic && hasHetero;
                case FUSED_HETERO_CYCLYL:
                    return hasHetero;
                default:
                    return true;
            }
        }
        // Groups neither atomic, acyclic nor cyclic always fit.
        return true;
    }

    private static boolean ringAtomsCarbonOnly(Molecule t, int[] g) {
        for (int v : g) {
            if (t.isRingAtom(v) && t.getAtom(v).getAtno() != 6) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasBond(Molecule t, int[] g, int type) {
        java.util.Set<Integer> in = new java.util.HashSet<>();
        for (int v : g) {
            in.add(v);
        }
        for (int v : g) {
            MolAtom a = t.getAtom(v);
            for (int j = 0; j < a.getBondCount(); j++) {
                // Only bonds between two group atoms count; a double bond to an atom outside the
                // group does not.
                if (a.getBond(j).getType() == type && in.contains(t.indexOf(a.getLigand(j)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isMetal(int z) {
        return (z >= 3 && z <= 4) || (z >= 11 && z <= 13) || (z >= 19 && z <= 32) || (z >= 37 && z <= 51)
                || (z >= 55 && z <= 84) || (z >= 87 && z <= 118);
    }
}
