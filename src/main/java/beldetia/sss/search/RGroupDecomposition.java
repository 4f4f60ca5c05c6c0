package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decomposes targets by a scaffold query with R-atoms: the scaffold is searched in the target
 * with each R-atom matching a pendant group of the target (or a hydrogen), and the groups
 * become the ligands of the R-atoms. With full search type (4) the scaffold and the ligands
 * must cover every heavy atom of the target. R-atoms without an R-group number get the smallest
 * unused numbers ({@link #getRGroupedQuery()}). A query without R-atoms (as JKlustor decomposes a
 * cluster's members by their common substructure) gives each scaffold atom the part of the
 * target hanging from it as its ligand.
 */
public class RGroupDecomposition {

    /** No attachment marking on ligands. */
    public static final int ATTACHMENT_NONE = 0;
    /** The ligand atom bonded to the scaffold is marked as attachment point. */
    public static final int ATTACHMENT_POINT = 1;

    /** At most this many R-atoms are tried as hydrogens in all combinations. */
    private static final int MAX_H_COMBINATION_RATOMS = 8;

    private Molecule query;
    private Molecule rgroupedQuery;
    private Molecule target;
    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    private int attachmentType = ATTACHMENT_NONE;
    private boolean align;
    private Standardizer standardizer;

    public void setQuery(Molecule query) {
        this.query = query;
        // Numbered on a clone, so the caller's query keeps its unnumbered R-atoms and getQuery
        // returns it unchanged.
        rgroupedQuery = numberRAtoms(query.clone());
    }

    public Molecule getQuery() {
        return query;
    }

    /** The query with every R-atom numbered. */
    public Molecule getRGroupedQuery() {
        return rgroupedQuery;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public void setSearchOptions(MolSearchOptions options) {
        // Copied into the held options, so later changes to the argument do not affect this
        // decomposition.
        options.clonecopy(searchOptions);
    }

    public void setSearchOptions(SearchOptions options) {
        MolSearchOptions o = new MolSearchOptions(options.getSearchType());
        options.clonecopy(o);
        setSearchOptions(o);
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /** How the ligands mark their attachment: {@link #ATTACHMENT_NONE} or {@link #ATTACHMENT_POINT}. */
    public void setAttachmentType(int type) {
        attachmentType = type;
    }

    /** Whether the ligands keep the target's coordinates (aligned to the scaffold). */
    public void setAlign(boolean align) {
        this.align = align;
    }

    /** A standardizer applied to a copy of the target before decomposition. */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    private static Molecule numberRAtoms(Molecule q) {
        // Existing numbers are collected first so new ones never collide; R1, R3 and two
        // unnumbered R-atoms give the new ones 2 and 4.
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < q.getAtomCount(); i++) {
            MolAtom a = q.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() > 0) {
                used.add(a.getRgroup());
            }
        }
        int next = 1;
        for (int i = 0; i < q.getAtomCount(); i++) {
            MolAtom a = q.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() <= 0) {
                while (used.contains(next)) {
                    next++;
                }
                a.setRgroup(next);
                used.add(next);
            }
        }
        return q;
    }

    /**
     * Finds the decomposition of the target, null if the scaffold does not fit it.
     */
    public Decomposition findDecomposition() throws SearchException {
        Molecule t = target;
        if (standardizer != null) {
            // Standardized on a clone, so the caller's target is left as is; the decomposition
            // then refers to the standardized copy.
            t = target.clone();
            standardizer.standardize(t);
        }
        List<Integer> ratoms = new ArrayList<>();
        for (int i = 0; i < rgroupedQuery.getAtomCount(); i++) {
            if (rgroupedQuery.getAtom(i).getAtno() == MolAtom.RGROUP) {
                ratoms.add(i);
            }
        }
        // Only the first eight R-atoms by index are tried as hydrogens, capping the variants at
        // 256; later R-atoms always stay R-atoms.
        int k = Math.min(ratoms.size(), MAX_H_COMBINATION_RATOMS);
        // masks with fewer hydrogens first: ligands are preferred to hydrogens
        List<Integer> masks = new ArrayList<>();
        for (int m = 0; m < (1 << k); m++) {
            masks.add(m);
        }
        // List.sort is stable, so equal hydrogen counts keep ascending order; with k = 3 the order
        // is 0, 1, 2, 4, 3, 5, 6, 7.
        masks.sort((a, b) -> Integer.bitCount(a) - Integer.bitCount(b));
        for (int mask : masks) {
            // Each variant starts from the numbered query, so hydrogens set for one mask never
            // leak into the next.
            Molecule variant = rgroupedQuery.clone();
            for (int j = 0; j < k; j++) {
                if ((mask & (1 << j)) != 0) {
                    MolAtom a = variant.getAtom(ratoms.get(j));
                    // The R-group number is cleared so the atom is searched as a plain hydrogen.
                    a.setAtno(1);
                    a.setRgroup(0);
                }
            }
            // The first variant with a fitting hit wins; no later variant is compared with it.
            Decomposition d = search(variant, t);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private Decomposition search(Molecule variant, Molecule t) throws SearchException {
        MolSearchOptions o = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        // Fresh options per search: the held options are copied, then R-atoms are set to match
        // whole groups whatever was chosen.
        searchOptions.clonecopyOptions(o);
        o.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_GROUP);
        UndefinedRAtomSearch s = new UndefinedRAtomSearch();
        s.setSearchOptions(o);
        s.setQueryMolStack(stackOf(variant));
        s.setTargetMolStack(stackOf(t));
        boolean full = searchOptions.getSearchType() == SearchConstants.FULL || searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT;
        for (SearchHit h = s.findFirstHit(); h != null; h = s.findNextHit()) {
            int[][] groups = h.getGroupHit();
            // In full search a hit that leaves a heavy target atom outside scaffold and groups is
            // skipped and the next hit tried.
            if (full && !covers(t, groups)) {
                continue;
            }
            return decomposition(variant, t, groups);
        }
        return null;
    }

    private static boolean covers(Molecule t, int[][] groups) {
        boolean[] covered = new boolean[t.getAtomCount()];
        for (int[] g : groups) {
            for (int v : g) {
                // Negative values are implicit hydrogens or unmapped atoms and cover no explicit
                // atom.
                if (v >= 0) {
                    covered[v] = true;
                }
            }
        }
        for (int i = 0; i < covered.length; i++) {
            // Explicit hydrogens need not be covered; only heavy atoms must be.
            if (!covered[i] && t.getAtom(i).getAtno() != 1) {
                return false;
            }
        }
        return true;
    }

    private Decomposition decomposition(Molecule variant, Molecule t, int[][] groups) {
        int n = rgroupedQuery.getAtomCount();
        Molecule[] ligands = new Molecule[n];
        int[][] rgroups = new int[n][];
        int[] hit = new int[n];
        Set<Integer> scaffoldAtoms = new HashSet<>();
        for (int q = 0; q < n; q++) {
            // The first atom of a group stands for the query atom; an empty group leaves it
            // unmapped (-1).
            hit[q] = groups[q].length > 0 ? groups[q][0] : -1;
            boolean rAtom = rgroupedQuery.getAtom(q).getAtno() == MolAtom.RGROUP;
            if (!rAtom) {
                // Only non-R query atoms that hit a target atom form the scaffold.
                if (hit[q] >= 0) {
                    scaffoldAtoms.add(hit[q]);
                }
                continue;
            }
            // An R-atom turned hydrogen in this variant gets a lone-H ligand and no target atom,
            // since it stands for a hydrogen rather than a group.
            if (variant.getAtom(q).getAtno() == 1) {
                Molecule h = new Molecule();
                h.add(new MolAtom(1));
                ligands[q] = h;
                hit[q] = -1;
            } else {
                rgroups[q] = groups[q];
                ligands[q] = ligand(t, groups[q]);
            }
        }
        if (!hasRAtom(rgroupedQuery)) {
            // no R-atom in the query (e.g. a cluster's common substructure): each scaffold atom
            // gets the part of the target hanging from it as its ligand
            Set<Integer> taken = new HashSet<>(scaffoldAtoms);
            for (int q = 0; q < n; q++) {
                // Unmapped query atoms get no pendant part.
                int[] group = hit[q] < 0 ? new int[0] : pendant(t, hit[q], taken);
                if (group.length > 0) {
                    rgroups[q] = group;
                    ligands[q] = ligand(t, group);
                }
            }
        }
        Molecule scaffold = subMolecule(t, scaffoldAtoms, false);
        return new Decomposition(t, scaffold, ligands, hit, rgroups);
    }

    private static boolean hasRAtom(Molecule q) {
        for (int i = 0; i < q.getAtomCount(); i++) {
            if (q.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * The heavy atoms of t reached from the scaffold atom s without passing through taken atoms;
     * they are added to taken.
     */
    private static int[] pendant(Molecule t, int s, Set<Integer> taken) {
        List<Integer> group = new ArrayList<>();
        List<Integer> queue = new ArrayList<>();
        queue.add(s);
        for (int k = 0; k < queue.size(); k++) {
            MolAtom a = t.getAtom(queue.get(k));
            for (int j = 0; j < a.getLigandCount(); j++) {
                MolAtom b = a.getLigand(j);
                int bi = t.indexOf(b);
                // Hydrogens are neither collected nor marked taken; taken.add fails for atoms
                // already claimed, which also stops revisits.
                if (b.getAtno() != 1 && taken.add(bi)) {
                    group.add(bi);
                    queue.add(bi);
                }
            }
        }
        return group.stream().mapToInt(Integer::intValue).toArray();
    }

    private Molecule ligand(Molecule t, int[] group) {
        Set<Integer> atoms = new HashSet<>();
        for (int v : group) {
            atoms.add(v);
        }
        // the hydrogens of the group go with it
        for (int v : group) {
            MolAtom a = t.getAtom(v);
            for (int j = 0; j < a.getLigandCount(); j++) {
                // Only hydrogens with a single bond are pulled in, so a hydrogen bonded to two
                // atoms stays out.
                if (a.getLigand(j).getAtno() == 1 && a.getLigand(j).getBondCount() == 1) {
                    atoms.add(t.indexOf(a.getLigand(j)));
                }
            }
        }
        // The scaffold copy never marks attachment; ligands do unless the type is ATTACHMENT_NONE.
        return subMolecule(t, atoms, attachmentType != ATTACHMENT_NONE);
    }

    /** A copy of the given atoms of t with the bonds among them; attachment atoms marked if asked. */
    private Molecule subMolecule(Molecule t, Set<Integer> atoms, boolean markAttachment) {
        Molecule m = new Molecule();
        // Indexed by target atom; null marks atoms that are not copied.
        MolAtom[] copies = new MolAtom[t.getAtomCount()];
        for (int i = 0; i < t.getAtomCount(); i++) {
            if (atoms.contains(i)) {
                MolAtom c = t.getAtom(i).clone();
                if (!align) {
                    c.setXYZ(c.getX(), c.getY(), c.getZ());
                }
                copies[i] = c;
                m.add(c);
            }
        }
        for (int b = 0; b < t.getBondCount(); b++) {
            MolBond bond = t.getBond(b);
            int i1 = t.indexOf(bond.getAtom1());
            int i2 = t.indexOf(bond.getAtom2());
            // Bonds with both ends in the set are cloned onto the copies; others at most mark
            // attachment.
            if (copies[i1] != null && copies[i2] != null) {
                m.add(bond.cloneBond(copies[i1], copies[i2]));
            } else if (markAttachment && (copies[i1] != null || copies[i2] != null)) {
                MolAtom inside = copies[i1] != null ? copies[i1] : copies[i2];
                MolAtom outside = copies[i1] != null ? bond.getAtom2() : bond.getAtom1();
                // A bond to a hydrogen outside the set does not make the atom an attachment point.
                if (outside.getAtno() != 1) {
                    inside.setAttach(1);
                }
            }
        }
        m.setDim(t.getDim());
        return m;
    }

    private static MolStack stackOf(Molecule m) {
        MolStack ms = new MolStack(new MoleculeGraphWrapper(m), LayerName.TRANSFORMED);
        ms.amendLayer(LayerName.SEARCHER_ORIG_INPUT);
        return ms;
    }
}
