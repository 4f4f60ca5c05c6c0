package beldetia.struc;

import beldetia.core.structure.MoleculeForBuilder;
import beldetia.formats.MolExporter;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Molecule: a molecule graph with S-groups, import data (format, comment, record positions) and
 * the chemistry operations (hydrogens, aromaticity, formula and mass, stereo).
 */
public class Molecule extends MoleculeGraph implements MoleculeForBuilder {

    private static final long serialVersionUID = -3128461402578611342L;

    /** S-groups; not serialized (an S-group is not serializable). */
    private transient List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private String comment;
    private String inputFormat;
    private transient long startPosition = -1;
    private transient long endPosition = -1;
    private transient DPoint3 location;
    private transient boolean guiContracted;

    /** Creates an empty molecule. */
    public Molecule() {
        // 16 atoms and 16 bonds are only initial capacities; the molecule grows past them.
        super(null, 16, 16);
    }

    /**
     * Creates an empty molecule with the given parent graph and initial capacities.
     * @param parent  parent graph (the reaction for its components), or null
     * @param na      initial atom capacity
     * @param nb      initial bond capacity
     */
    public Molecule(MoleculeGraph parent, int na, int nb) {
        super(parent, na, nb);
    }

    /** Creates a molecule holding one atom. */
    public Molecule(MoleculeGraph parent, MolAtom a) {
        this(parent, 4, 4);
        add(a);
    }

    /** Creates a molecule holding one bond and its atoms. */
    public Molecule(MoleculeGraph parent, MolBond b) {
        this(parent, 4, 4);
        // Both atoms are added before the bond that joins them.
        add(b.getAtom1());
        add(b.getAtom2());
        add(b);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // S-groups and record positions are transient. Without this reset a deserialized molecule
        // would hold a null S-group list and positions of 0 rather than -1 ("unknown").
        sgroups = new ArrayList<Sgroup>();
        startPosition = -1;
        endPosition = -1;
    }

    // ---------------------------------------------------------------- kind

    /** Whether this is a reaction. */
    public boolean isReaction() {
        return false;
    }

    /** Whether this molecule can be a component of a reaction. */
    public boolean canBeReactionComponent() {
        return true;
    }

    /** Whether the molecule is a single atom. */
    public boolean isAtom() {
        return getAtomCount() == 1 && getBondCount() == 0;
    }

    /** Whether the molecule is a single bond. */
    public boolean isBond() {
        return getAtomCount() == 2 && getBondCount() == 1;
    }

    /** Whether some atom or bond has query features. */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < getBondCount(); ++i) {
            if (getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    /** Whether m is a merged component of this (reaction); plain molecules have none. */
    public boolean isMergedComponent(Molecule m) {
        return false;
    }

    // ---------------------------------------------------------------- atoms and bonds

    @Override
    public void removeAtom(int i, int cleanupFlags) {
        removeAtom(getAtom(i), cleanupFlags);
    }

    /** Removes the atom; a leaving group atom goes through {@link #removeLeavingAtom}. */
    @Override
    public void removeAtom(MolAtom a, int cleanupFlags) {
        if (a instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) a, cleanupFlags);
        } else {
            removeAtom0(a, cleanupFlags);
        }
    }

    /**
     * Removes a leaving group atom: it is taken out of the molecule and of its S-groups, and
     * its neighbour gets the freed valence back as an implicit hydrogen.
     */
    public void removeLeavingAtom(LeavingGroupAtom a, int cleanupFlags) {
        // The neighbour is taken before removal, since the bond goes with the atom. Only the first
        // bond is looked at; an unbonded atom has no neighbour to fix.
        MolAtom nb = a.getBondCount() > 0 ? a.getBond(0).getOtherAtom(a) : null;
        // Cleanup is forced so the atom always leaves its S-groups, even when the caller passed 0.
        removeAtom0(a, cleanupFlags | RMCLEANUP_ALL);
        // The neighbour may have left the molecule during the cleanup, so the valence check runs
        // only if it is still here.
        if (nb != null && contains(nb)) {
            nb.valenceCheck();
        }
    }

    /**
     * Removes the atom; nonzero cleanup flags also drop it from the S-groups and remove the
     * S-groups left empty.
     */
    void removeAtom0(MolAtom a, int cleanupFlags) {
        int i = indexOf(a);
        if (i < 0) {
            return;
        }
        removeAtomRaw(i, cleanupFlags);
        if (cleanupFlags != 0) {
            // Runs backwards because emptied groups are removed by index.
            for (int k = sgroups.size() - 1; k >= 0; --k) {
                Sgroup sg = sgroups.get(k);
                if (sg.contains(a)) {
                    sg.removeAtom(a);
                    if (sg.isEmpty()) {
                        // The brackets of a group that became empty are taken off the document
                        // before the group is dropped, and the group is unlinked from its parent.
                        sg.joinBrackets(getDocument(), false);
                        sgroups.remove(k);
                        Sgroup p = sg.getParentSgroup();
                        if (p != null) {
                            p.removeChildSgroup(sg);
                        }
                    }
                }
            }
        }
    }

    /** Creates or reuses the atom at index i with the given atomic number (importers reuse). */
    public MolAtom reuseAtom(int atno, int i) {
        // An existing atom object is reused and only its atomic number is set, so its other data
        // stay as they were. An index past the end appends a new atom at the end, not at i; for
        // example, with 3 atoms and i = 5 the atom goes to index 3.
        if (i < getAtomCount()) {
            MolAtom a = getAtom(i);
            a.setAtno(atno);
            return a;
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /** Removes the atoms from index n on (importers call it after reusing atoms). */
    public void endReuse(int n) {
        // Runs backwards so the indices still to be removed stay valid.
        for (int i = getAtomCount() - 1; i >= n; --i) {
            removeAtom(i);
        }
    }

    /** Sets the atom set sequence numbers of all atoms. */
    public void setAtomSetSeqs(int id) {
        for (int i = 0; i < getAtomCount(); ++i) {
            getAtom(i).setSetSeq(id);
        }
    }

    /** Sets the bond set sequence numbers of all bonds. */
    public void setBondSetSeqs(int id) {
        for (int i = 0; i < getBondCount(); ++i) {
            getBond(i).setSetSeq(id);
        }
    }

    /** Whether some atom is in an atom set. */
    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether some bond is in a bond set. */
    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); ++i) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Clears the extra labels of the atoms. */
    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); ++i) {
            getAtom(i).setExtraLabel(null);
        }
    }

    /** Resets the cached connection tables. */
    public void resetCtab() {
        changed();
    }

    /** Clears cached information (rings, fragments, invariants). */
    public void clearCachedInfo(int opts) {
        changed();
    }

    /** Returns the graph union as a selection (reactions return the union of their components). */
    public MoleculeGraph getGraphUnionAsSelection() {
        SelectionMolecule s = newSelectionMolecule();
        fillSelectionMolecule(s);
        return s;
    }

    /** Creates an empty selection of this molecule. */
    public SelectionMolecule newSelectionMolecule() {
        SelectionMolecule s = new SelectionMolecule();
        // The selection points back to this molecule, so its atoms are this molecule's own
        // objects.
        s.parentGraph = this;
        return s;
    }

    // ---------------------------------------------------------------- copying

    @Override
    public Molecule clone() {
        Molecule m = (Molecule) newInstance();
        clonecopy(m);
        return m;
    }

    /** Returns a clone of the molecule. */
    public Molecule cloneMolecule() {
        return clone();
    }

    /** Returns a clone that also gets a clone of the document objects around the molecule. */
    public Molecule cloneMoleculeWithDocument() {
        MDocument d = getDocument();
        // A document is cloned only when this molecule is its main structure, and the molecule
        // returned is the one inside the cloned document. In every other case a plain clone is
        // returned.
        if (d != null && d.getMainMoleculeGraph() == this) {
            MDocument c = d.cloneDocument();
            Object main = c.getMainMoleculeGraph();
            if (main instanceof Molecule) {
                return (Molecule) main;
            }
        }
        return clone();
    }

    @Override
    public MoleculeGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    @Override
    protected void makeItSimilar(MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            // The input format is part of what a similar instance inherits, on top of what the
            // superclass copies.
            m.inputFormat = inputFormat;
        }
    }

    @Override
    public void clonecopy(MoleculeGraph g) {
        if (!(g instanceof Molecule)) {
            super.clonecopy(g);
            return;
        }
        Molecule m = (Molecule) g;
        // m.removeAllSgroups also detaches the brackets of any groups m still holds, so m ends up
        // with only the cloned groups.
        Map<MolAtom, MolAtom> map = clonecopyWithoutSgroups0(null, m);
        m.removeAllSgroups();
        cloneSgroupsInto(m, map);
    }

    @Override
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        if (!(g instanceof Molecule)) {
            super.clonecopy(iatoms, g);
            return;
        }
        Molecule m = (Molecule) g;
        Map<MolAtom, MolAtom> map = clonecopyWithoutSgroups0(iatoms, m);
        m.removeAllSgroups();
        cloneSgroupsInto(m, map);
    }

    /** Copies atoms, bonds and molecule level data into m, but no S-groups. */
    public void clonecopyWithoutSgroups(Molecule m) {
        clonecopyWithoutSgroups0(null, m);
    }

    /**
     * Copies the graph level data and the given atoms (all if iatoms is null; the bond array and
     * count are kept for the reaction call that passes an empty set) into m, without S-groups.
     */
    public void clonecopyMoleculeGraphWithoutSgroups(int[] iatoms, MolBond[] bonds, int nb, Molecule m) {
        // iatoms null with an empty bond array and zero count copies only the molecule-level data
        // and no atoms. Anywhere else a null iatoms means all atoms.
        if (iatoms == null && nb == 0 && bonds != null && bonds.length == 0) {
            m.removeAll();
            makeItSimilar(m);
            copyMoleculeData(m);
            return;
        }
        clonecopyWithoutSgroups0(iatoms, m);
    }

    private Map<MolAtom, MolAtom> clonecopyWithoutSgroups0(int[] iatoms, Molecule m) {
        m.removeAll();
        makeItSimilar(m);
        copyMoleculeData(m);
        return cloneAtomsAndBonds(iatoms, m);
    }

    private void copyMoleculeData(Molecule m) {
        // Properties are cloned and the location copied, so editing the copy leaves the original's
        // values alone.
        m.props = (props == null) ? null : props.clone();
        m.setName(getNameOrNull());
        m.comment = comment;
        m.inputFormat = inputFormat;
        m.guiContracted = guiContracted;
        m.location = (location == null) ? null : new DPoint3(location);
    }

    private void cloneSgroupsInto(Molecule m, Map<MolAtom, MolAtom> map) {
        // Keyed by identity, so distinct S-group objects never merge even if they compare equal.
        Map<Sgroup, Sgroup> sgmap = identityMap();
        for (Sgroup sg : sgroups) {
            Sgroup c = sg.cloneSgroup(m, map);
            // A clone that ended up with no atoms while the original had some had none of its
            // atoms copied (a partial copy), so it is dropped. Groups that were empty to begin
            // with are still cloned.
            if (c.getAtomCount() == 0 && sg.getAtomCount() != 0) {
                continue;
            }
            sgmap.put(sg, c);
            m.addSgroup(c, false);
        }
        // The hierarchy is rebuilt in a second pass because a parent may come later in the list
        // than its child. The link is kept only when both were cloned; otherwise the child clone
        // has no parent.
        for (Sgroup sg : sgroups) {
            Sgroup c = sgmap.get(sg);
            Sgroup p = sg.getParentSgroup();
            if (c != null && p != null && sgmap.get(p) != null) {
                sgmap.get(p).addChildSgroup(c);
            }
        }
    }

    /**
     * Adds clones of the S-groups of component "src" of reaction "rxn" to its clone "dst"; the
     * atoms are mapped by index.
     */
    public void addSgroupClones(RxnMolecule rxn, Molecule src, Molecule dst) {
        Map<MolAtom, MolAtom> map = identityMap();
        // Atoms are paired by index up to the smaller atom count; extra atoms in either molecule
        // are left out of the map.
        for (int i = 0; i < src.getAtomCount() && i < dst.getAtomCount(); ++i) {
            map.put(src.getAtom(i), dst.getAtom(i));
        }
        src.cloneSgroupsInto(dst, map);
    }

    @Override
    public void clonelesscopy(MoleculeGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            copyMoleculeData(m);
            // The list is new but holds the same S-group objects, so changes to a group show in
            // both molecules, while adding or removing groups does not.
            m.sgroups = new ArrayList<Sgroup>(sgroups);
        }
    }

    /** Returns the molecule with the extra (calculated) properties; the molecule itself here. */
    public Molecule getMoleculeWithExtraProperties() {
        return this;
    }

    /** Returns a simplified molecule: reactions and R-group structures as one plain molecule. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    // ---------------------------------------------------------------- fuse and fragments

    /** Fuses the molecule into this one (S-groups included). */
    public void fuse(Molecule m) {
        fuse(m, true);
    }

    /** Fuses the reaction's components into this molecule. */
    public void fuse(RxnMolecule r) {
        fuse((MoleculeGraph) r, true);
    }

    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        fuse0(g.getGraphUnion(), check);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            if (m.isReaction()) {
                for (int t = 0; t < RxnMolecule.TYPE_COUNT; ++t) {
                    RxnMolecule r = (RxnMolecule) m;
                    for (int i = 0; i < r.getComponentCount(t); ++i) {
                        addSgroupsOf(r.getComponent(t, i));
                    }
                }
            } else if (m != this) {
                // The snapshot is taken first so that only the groups moved here are removed from
                // m. A plain molecule hands its groups over, while reaction components keep theirs
                // listed as well.
                List<Sgroup> moved = new ArrayList<Sgroup>(m.sgroups);
                addSgroupsOf(m);
                m.sgroups.removeAll(moved);
            }
        }
    }

    /** Adds the S-groups of m (not yet here) to this molecule. */
    public void addSgroupsOf(Molecule m) {
        if (m == this) {
            return;
        }
        for (Sgroup sg : new ArrayList<Sgroup>(m.sgroups)) {
            addSgroup(sg, false);
        }
    }

    /** Removes the S-groups of m from this molecule. */
    public void removeSgroupsOf(Molecule m) {
        if (m == this) {
            return;
        }
        for (Sgroup sg : new ArrayList<Sgroup>(m.sgroups)) {
            sgroups.remove(sg);
        }
    }

    @Override
    int[][] extraFragLinks(int opt) {
        // No extra links for the basic mode or when there are no S-groups. Otherwise the atoms of
        // each S-group are linked to its first atom in both directions, so the fragment search
        // keeps the group in one piece. For example, atoms 2, 5 and 7 give 2-5, 5-2, 2-7 and 7-2.
        // With FRAG_KEEPING_MULTICENTERS only multicenter groups are linked.
        if (opt == FRAG_BASIC || sgroups.isEmpty()) {
            return null;
        }
        int n = getAtomCount();
        List<List<Integer>> links = new ArrayList<List<Integer>>(n);
        for (int i = 0; i < n; ++i) {
            links.add(null);
        }
        for (Sgroup sg : sgroups) {
            if (opt == FRAG_KEEPING_MULTICENTERS && !(sg instanceof MulticenterSgroup)) {
                continue;
            }
            int first = -1;
            for (int k = 0; k < sg.getAtomCount(); ++k) {
                int j = indexOf(sg.getAtom(k));
                // Group atoms that are not in this molecule are skipped, so they never start or
                // join a link.
                if (j < 0) {
                    continue;
                }
                if (first < 0) {
                    first = j;
                } else {
                    link(links, first, j);
                    link(links, j, first);
                }
            }
        }
        // Atoms in no S-group keep a null entry rather than an empty array.
        int[][] r = new int[n][];
        for (int i = 0; i < n; ++i) {
            List<Integer> l = links.get(i);
            if (l != null) {
                r[i] = l.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        return r;
    }

    private static void link(List<List<Integer>> links, int i, int j) {
        if (links.get(i) == null) {
            links.set(i, new ArrayList<Integer>());
        }
        links.get(i).add(j);
    }

    /** Returns the number of fragments (S-groups kept together). */
    public int getFragCount() {
        return getFragCount(FRAG_KEEPING_SGROUPS);
    }

    /** Returns the fragments (S-groups kept together) as selections of this molecule's atoms. */
    public SelectionMolecule[] findFrags() {
        return findFrags(SelectionMolecule.class, FRAG_KEEPING_SGROUPS);
    }

    @Override
    <C extends MoleculeGraph> void fillFragments(int[] ids, C[] frags) {
        super.fillFragments(ids, frags);
        for (C f : frags) {
            if (f instanceof Molecule) {
                Molecule m = (Molecule) f;
                for (Sgroup sg : sgroups) {
                    // An S-group goes to the fragment holding its first atom. The object itself is
                    // shared, not cloned, and addSgroup makes that fragment its parent molecule.
                    // Groups with no atoms go to no fragment.
                    if (sg.getAtomCount() > 0 && m.contains(sg.getAtom(0))) {
                        m.addSgroup(sg, false);
                    }
                }
            }
        }
    }

    /**
     * Splits the molecule into its fragments (S-groups kept together): the atoms, bonds and
     * S-groups move to the returned molecules and this molecule is left empty.
     */
    public Molecule[] convertToFrags() {
        Molecule[] frags = findFrags(Molecule.class, FRAG_KEEPING_SGROUPS);
        // This molecule is emptied only after the fragments are built, since the search reads its
        // atoms and S-groups.
        forgetAll();
        sgroups.clear();
        return frags;
    }

    /** Adds the fragment of atom i to frag, with the S-groups of the fragment. */
    public void findFrag(int i, int opt, Molecule frag) {
        super.findFrag(i, opt, frag);
        for (Sgroup sg : sgroups) {
            if (sg.getAtomCount() > 0 && frag.contains(sg.getAtom(0))) {
                frag.addSgroup(sg, false);
            }
        }
    }

    // ---------------------------------------------------------------- S-groups

    /**
     * Returns the S-groups of the molecule: its own, or for a graph made of subgraphs (a
     * reaction) those of its parts.
     */
    List<Sgroup> allSgroups() {
        // With a single subgraph that is this molecule, the live list is returned, not a copy.
        // Callers that must change S-groups while looping use getSgroupArray instead.
        int n = getSubGraphCount();
        if (n == 1) {
            MoleculeGraph[] one = new MoleculeGraph[1];
            getSubGraphs(one, 0);
            if (one[0] == this) {
                return sgroups;
            }
        }
        MoleculeGraph[] parts = new MoleculeGraph[n];
        getSubGraphs(parts, 0);
        List<Sgroup> l = new ArrayList<Sgroup>();
        for (MoleculeGraph g : parts) {
            if (g instanceof Molecule && g != this) {
                l.addAll(((Molecule) g).allSgroups());
            }
        }
        // The parts' S-groups come first and this molecule's own come last, which fixes the index
        // order seen by getSgroup and indexOf.
        l.addAll(sgroups);
        return l;
    }

    /** The list holding sg: that of its parent molecule if it has one, else this one's. */
    private List<Sgroup> ownerList(Sgroup sg) {
        Molecule m = sg.getParentMolecule();
        // The parent molecule's list is used only if it really holds sg; otherwise removal and
        // replacement act on this molecule's list.
        return (m != null && m.sgroups.contains(sg)) ? m.sgroups : sgroups;
    }

    /** Returns the number of S-groups. */
    public int getSgroupCount() {
        return allSgroups().size();
    }

    /** Returns the S-group at index i. */
    public Sgroup getSgroup(int i) {
        return allSgroups().get(i);
    }

    /** Returns the S-groups in a new array. */
    public Sgroup[] getSgroupArray() {
        return allSgroups().toArray(new Sgroup[0]);
    }

    /** Returns the S-groups that have no parent S-group. */
    public Sgroup[] getRootSgroups() {
        List<Sgroup> l = new ArrayList<Sgroup>();
        for (Sgroup sg : allSgroups()) {
            if (sg.getParentSgroup() == null) {
                l.add(sg);
            }
        }
        return l.toArray(new Sgroup[0]);
    }

    /** Returns the index of the S-group, or -1. */
    public int indexOf(Sgroup sg) {
        return allSgroups().indexOf(sg);
    }

    /** Adds an S-group; with setparent its atoms are registered in it too. */
    public void addSgroup(Sgroup sg, boolean setparent) {
        // Adding a group twice does not duplicate it, but the parent molecule and brackets are set
        // again each time.
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        sg.setParentMolecule(this);
        sg.joinBrackets(getDocument(), true);
        if (setparent) {
            for (MolAtom a : sg.getAtomArray()) {
                setSgroupParent(a, sg, true);
            }
        }
    }

    /**
     * Adds atom a to sg (set) or removes it (not set). A group that atoms are added to joins the
     * molecule if it is not in it yet.
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        if (set) {
            // Adding an atom to a group that is not yet here adds the group first. Removing the
            // last atom does not drop the group.
            if (!sgroups.contains(sg)) {
                addSgroup(sg, false);
            }
            sg.add(a);
        } else {
            sg.removeAtom(a);
        }
    }

    /**
     * Removes the S-group, keeping its atoms.
     * @return false if the S-group is not in this molecule
     */
    public boolean ungroupSgroup(Sgroup sg) {
        return ungroupSgroup(sg, 0);
    }

    /**
     * Removes the S-group, keeping its atoms (a contracted superatom group is expanded first); its
     * children go to its parent.
     * @return false if the S-group is not in this molecule
     */
    public boolean ungroupSgroup(Sgroup sg, int opts) {
        List<Sgroup> owner = ownerList(sg);
        if (!owner.contains(sg)) {
            return false;
        }
        // A contracted superatom is expanded first so its atoms are back in place before the group
        // goes away.
        if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
            ((SuperatomSgroup) sg).expand(opts);
        }
        Sgroup p = sg.getParentSgroup();
        // Runs backwards because children are removed while looping. They move up to the
        // grandparent, or become root groups if there is none.
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; --i) {
            Sgroup c = sg.getChildSgroup(i);
            sg.removeChildSgroup(c);
            if (p != null) {
                p.addChildSgroup(c);
            }
        }
        if (p != null) {
            p.removeChildSgroup(sg);
        }
        // The brackets leave the document before the group leaves its list.
        sg.joinBrackets(getDocument(), false);
        owner.remove(sg);
        return true;
    }

    /** Removes all S-groups, keeping the atoms. */
    public void ungroupSgroups() {
        ungroupSgroups(0);
    }

    /** Removes all S-groups, keeping the atoms; opts are passed on to the expansion. */
    public void ungroupSgroups(int opts) {
        for (Sgroup sg : getSgroupArray()) {
            ungroupSgroup(sg, opts);
        }
    }

    /** Removes the S-groups of the given types, keeping the atoms. */
    public void ungroupSgroups(EnumSet<SgroupType> types) {
        for (Sgroup sg : getSgroupArray()) {
            if (types.contains(sg.getSgroupType())) {
                ungroupSgroup(sg, 0);
            }
        }
    }

    /** Replaces the S-group "old" with "sg" at the same position. */
    public void replaceSgroup(Sgroup old, Sgroup sg) {
        List<Sgroup> owner = ownerList(old);
        int i = owner.indexOf(old);
        if (i < 0) {
            addSgroup(sg, false);
        } else {
            // The new group takes the old one's slot, so indices of the other groups stay the
            // same. An old group that is not found means the new one is simply appended.
            owner.set(i, sg);
            sg.setParentMolecule(old.getParentMolecule() != null ? old.getParentMolecule() : this);
            old.joinBrackets(getDocument(), false);
            sg.joinBrackets(getDocument(), true);
        }
    }

    /** Removes all S-groups (the atoms stay). */
    public void removeAllSgroups() {
        // Groups held by other molecules (reaction parts) are taken out of those molecules' lists
        // too. Their brackets are detached before this molecule's own list is cleared.
        for (Sgroup sg : allSgroups()) {
            sg.joinBrackets(getDocument(), false);
            if (sg.getParentMolecule() != null && sg.getParentMolecule() != this) {
                sg.getParentMolecule().sgroups.remove(sg);
            }
        }
        sgroups.clear();
    }

    /** Expands the contracted superatom S-groups; true if any was expanded. */
    public boolean expandSgroups() {
        return expandSgroups(0);
    }

    /** Expands the contracted superatom S-groups with the given options; true if any was expanded. */
    public boolean expandSgroups(int opts) {
        boolean any = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                // Every contracted group is tried; the loop does not stop at the first one that
                // expands.
                any |= ((SuperatomSgroup) sg).expand(opts);
            }
        }
        return any;
    }

    /** Contracts the expanded superatom S-groups; true if any was contracted. */
    public boolean contractSgroups() {
        boolean any = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && !((SuperatomSgroup) sg).isContracted()) {
                any |= ((SuperatomSgroup) sg).contract(0);
            }
        }
        return any;
    }

    /** Whether some superatom S-group is contracted. */
    public boolean hasContractedSgroup() {
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                return true;
            }
        }
        return false;
    }

    /** Returns the first contracted S-group that can be expanded ({@link Expandable}), or null. */
    public Sgroup findExpandableSgroup() {
        return findExpandable(false);
    }

    /** Returns the first expanded S-group that can be contracted ({@link Expandable}), or null. */
    public Sgroup findContractableSgroup() {
        return findExpandable(true);
    }

    private Sgroup findExpandable(boolean expanded) {
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded() == expanded) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Returns the ligand S-groups of the structure (the multicenter groups standing for the
     * ligands of coordination bonds), or null if it has none.
     */
    public List<Sgroup> getSgroupLigands() {
        List<Sgroup> l = new ArrayList<Sgroup>();
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof MulticenterSgroup) {
                l.add(sg);
            }
        }
        // Gives null rather than an empty list when there are no multicenter groups.
        return l.isEmpty() ? null : l;
    }

    /** Whether the display contracts the abbreviations. */
    public boolean isGUIContracted() {
        return guiContracted;
    }

    /** Sets whether the display contracts the abbreviations. */
    public void setGUIContracted(boolean b) {
        guiContracted = b;
    }

    /** Returns the first S-group containing the atom, or null. */
    public Sgroup findSgroupContaining(MolAtom a) {
        for (Sgroup sg : allSgroups()) {
            if (sg.contains(a)) {
                return sg;
            }
        }
        return null;
    }

    /** Returns the S-group that the atom is the pseudo atom of or is in, or null. */
    public Sgroup findSgroupOf(MolAtom a) {
        return findSmallestSgroupContaining(a);
    }

    /** Returns the smallest S-group containing the atom, or null. */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : allSgroups()) {
            // The strict comparison keeps the earliest group when sizes tie.
            if (sg.contains(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /** Returns all S-groups containing the atom. */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        List<Sgroup> l = new ArrayList<Sgroup>();
        for (Sgroup sg : allSgroups()) {
            if (sg.contains(a)) {
                l.add(sg);
            }
        }
        return l.toArray(new Sgroup[0]);
    }

    /** Returns the multicenter S-group containing the atom, or null. */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof MulticenterSgroup && sg.contains(a)) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /** Drops atoms no longer in the molecule from the S-groups, and S-groups left empty. */
    protected void checkSgroupConsistency() {
        // Runs backwards because empty groups are removed by index. Atoms are removed while
        // looping over the array getAtomArray returns.
        for (int k = sgroups.size() - 1; k >= 0; --k) {
            Sgroup sg = sgroups.get(k);
            for (MolAtom a : sg.getAtomArray()) {
                if (!contains(a)) {
                    sg.removeAtom(a);
                }
            }
            if (sg.isEmpty()) {
                sgroups.remove(k);
            }
        }
    }

    // ---------------------------------------------------------------- properties, names

    /** Removes all properties. */
    public void clearProperties() {
        if (props != null) {
            props.clear();
        }
    }

    /** Returns the number of properties. */
    public int getPropertyCount() {
        return props == null ? 0 : props.size();
    }

    /** Returns the key of property i. */
    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }

    /** Returns the property as a string, or null. */
    public String getProperty(String key) {
        return props == null ? null : props.getString(key);
    }

    /** Sets a property; a null value removes it. */
    public void setProperty(String key, Object value) {
        setPropertyObject(key, value);
    }

    /** Returns the property value object, or null. */
    public Object getPropertyObject(String key) {
        return props == null ? null : props.getObject(key);
    }

    /** Sets a property value object; null removes the property. */
    public void setPropertyObject(String key, Object value) {
        properties().setObject(key, value);
    }

    /** Whether the property refers to this molecule itself. */
    public boolean isSelfReference(MProp p) {
        return p != null && p.getPropValue() == this;
    }

    /** Returns the comment. */
    public String getComment() {
        return comment;
    }

    /** Sets the comment. */
    public void setComment(String s) {
        comment = s;
    }

    /** Returns the input format, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    /** Sets the input format. */
    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /** Returns the start position of the record in the input, or -1. */
    public long getStartPosition() {
        return startPosition;
    }

    /** Sets the start position of the record in the input. */
    public void setStartPosition(long p) {
        startPosition = p;
    }

    /** Returns the end position of the record in the input, or -1. */
    public long getEndPosition() {
        return endPosition;
    }

    /** Sets the end position of the record in the input. */
    public void setEndPosition(long p) {
        endPosition = p;
    }

    /** Returns the location (the center by default). */
    public DPoint3 getLocation() {
        // A copy is returned, so callers cannot move the stored location. Without a stored
        // location the center is computed on each call.
        return location != null ? new DPoint3(location) : calcCenter();
    }

    /** Sets the location: moves the molecule's center there. */
    public void setLocation(DPoint3 p) {
        // Moves the atoms first, then keeps a copy so later changes to p do not affect the
        // molecule.
        moveTo(p);
        location = new DPoint3(p);
    }

    /** Empties the molecule before an import into it. */
    public void clearForImport(String fmt) {
        // clear does not reset the input format, so the new one is set after it.
        clear();
        inputFormat = fmt;
    }

    /** Removes atoms, bonds, S-groups, properties and objects. */
    public void clear() {
        removeAll();
        sgroups.clear();
        clearProperties();
        setName(null);
        comment = null;
        setFlags(0);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        sgroups.clear();
    }

    /** Copies the properties of m into this molecule. */
    public void setReactionProperties(Molecule m) {
        for (String key : m.properties().getKeys()) {
            properties().set(key, m.properties().get(key));
        }
    }

    /**
     * Moves the document link of m (a molecule that became part of this one, e.g. a reaction
     * component) to this molecule: m no longer has a document of its own; if this molecule has
     * none, it takes m's place in m's document.
     */
    public void fixDocument(Molecule m) {
        MDocument d = m.ownDocument();
        // Nothing moves when m has no document of its own or is this molecule.
        if (d == null || m == this) {
            return;
        }
        // m loses its document link. If m was the document's main structure, this molecule takes
        // that role; otherwise this molecule links to the document only if it had none.
        m.setDocument(null);
        if (getDocument() == null) {
            if (d.getMainMoleculeGraph() == m) {
                d.setMainMoleculeGraph(this);
            } else {
                setDocument(d);
            }
        }
    }

    /** Links the molecule to its document; the brackets of its S-groups move along to it. */
    @Override
    public void setDocument(MDocument doc) {
        MDocument old = ownDocument();
        super.setDocument(doc);
        for (Sgroup sg : allSgroups()) {
            // When the document is unchanged, the brackets are not first detached from it; they
            // are only joined again.
            sg.joinBrackets(old != doc ? old : null, false);
            sg.joinBrackets(doc, true);
        }
    }

    /** Computes new coordinates; S-groups that have brackets get new ones around the atoms. */
    @Override
    public boolean clean(int dim, String opts) {
        boolean ok = super.clean(dim, opts);
        for (Sgroup sg : allSgroups()) {
            // Brackets are regenerated only if the clean succeeded, using the type of the group's
            // first bracket.
            if (ok && sg.hasBrackets()) {
                SgroupBracketGenerator.generateBracketCoords(sg, sg.getBrackets().get(0).getType());
            }
        }
        return ok;
    }

    // ---------------------------------------------------------------- objects

    /**
     * Returns the graphical objects held besides the structure: none for a molecule (a reaction
     * holds its arrow).
     */
    public List<MObject> getAllObjects() {
        // A new empty list each time, so callers may change it freely.
        return new ArrayList<MObject>();
    }

    /** Returns the number of graphical objects besides the structure: none for a molecule. */
    public int getObjectCount() {
        return 0;
    }

    /** Removes a graphical object; a molecule holds none, reactions override it. */
    public void removeObject(MObject o) {
        // a plain molecule holds no graphical objects
    }

    /** Removes all graphical objects; a molecule holds none, reactions override it. */
    public void clearObjects() {
        // a plain molecule holds no graphical objects
    }

    /** Selects or deselects the graphical objects; a molecule holds none, reactions override it. */
    public void selectAllObjects(boolean s) {
        // a plain molecule holds no graphical objects
    }

    // ---------------------------------------------------------------- export

    /**
     * The document to export: the molecule's own document when the molecule is its main
     * structure (so its graphical objects and settings go along), else null.
     */
    private MDocument exportDocument() {
        MDocument d = ownDocument();
        // Exporting through the document carries its graphical objects and settings. This happens
        // only when this molecule is its main structure, so a reaction component is exported
        // alone.
        return (d != null && d.getMainMoleculeGraph() == this) ? d : null;
    }

    /** Exports the molecule (with its document, if it is the document's main structure) as a string. */
    public String toFormat(String fmt) {
        try {
            MDocument d = exportDocument();
            return d != null ? MolExporter.exportToFormat(d, fmt) : MolExporter.exportToFormat(this, fmt);
        } catch (IOException ex) {
            // The IOException is rethrown unchecked, so callers of these exporters need no throws
            // clause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** Same as {@link #toFormat(String)}. */
    public String exportToFormat(String fmt) {
        return toFormat(fmt);
    }

    /** Exports the molecule (with its document, if it is the main structure) to a binary format. */
    public byte[] toBinFormat(String fmt) {
        try {
            MDocument d = exportDocument();
            return d != null ? MolExporter.exportToBinFormat(d, fmt) : MolExporter.exportToBinFormat(this, fmt);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** Exports the molecule (with its document, if it is the main structure) to an object, e.g. an image. */
    public Object toObject(String fmt) {
        try {
            MDocument d = exportDocument();
            return d != null ? MolExporter.exportToObject(d, fmt) : MolExporter.exportToObject(this, fmt);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[" + getAtomCount() + " atoms, " + getBondCount() + " bonds]";
    }

    // ---------------------------------------------------------------- chemistry

    /** Returns the implicit hydrogen count of the atom. */
    public int getImplicitHCount(MolAtom a) {
        // Negative implicit hydrogen counts are reported as 0.
        return Math.max(0, a.getImplicitHcount());
    }

    /** Sum of the atom charges. */
    public int getTotalCharge() {
        int c = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            // Each charge is rounded on its own before summing.
            c += Math.round(getAtom(i).getCharge());
        }
        return c;
    }

    /** Same as {@link #getTotalCharge()}. */
    public int getFormalCharge() {
        return getTotalCharge();
    }

    /** Returns the average molecular mass (with implicit hydrogens). */
    public double getMass() {
        return ChemCalc.mass(this, false);
    }

    /** Returns the monoisotopic mass (with implicit hydrogens). */
    public double getExactMass() {
        return ChemCalc.mass(this, true);
    }

    /** Sets the hybridization states of the atoms from their bonds. */
    public void calcHybridization() {
        ChemCalc.calcHybridization(this);
    }

    /** Adds explicit hydrogens (true) or converts explicit hydrogens to implicit ones (false). */
    public boolean hydrogenize(boolean add) {
        return add ? ChemCalc.addExplicitHydrogens(this) : ChemCalc.removeExplicitHydrogens(this, 0);
    }

    /** Converts explicit hydrogens to implicit ones; flags keep isotopes (1), charged (2) etc. */
    public boolean implicitizeHydrogens(int flags) {
        return ChemCalc.removeExplicitHydrogens(this, flags);
    }

    /** Whether the graph is symmetric: all atoms topologically equivalent (for rings). */
    public boolean isSymmetric() {
        int[] gi = new int[getAtomCount()];
        // An empty molecule is never symmetric; otherwise getGrinv must return 1.
        return getAtomCount() > 0 && getGrinv(gi) == 1;
    }

    /** Whether the bond between atoms i1 and i2 can have cis/trans stereo. */
    public boolean canBeCT(int i1, int i2) {
        return StereoCalc.canBeCT(this, i1, i2);
    }

    /** Returns the cis/trans stereo of the bond (0 none, 1 cis, 2 trans, 3 either). */
    public int getStereo2(MolBond b) {
        return StereoCalc.stereo2(this, b, b.getCTAtom1(), b.getCTAtom4(), false);
    }

    /** Returns the cis/trans stereo of the bond with respect to the two reference atoms. */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return StereoCalc.stereo2(this, b, a1, a4, false);
    }

    /** Returns the cis/trans stereo; with grcheck, symmetric ends give 0. */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        return StereoCalc.stereo2(this, b, a1, a4, grcheck);
    }

    /** Returns the cis/trans stereo of atoms i1-i2=i3-i4. */
    public int getStereo2(int i1, int i2, int i3, int i4) {
        MolBond b = getAtom(i2).getBondTo(getAtom(i3));
        // Gives 0 when atoms i2 and i3 are not bonded.
        return b == null ? 0 : StereoCalc.stereo2(this, b, getAtom(i1), getAtom(i4), false);
    }

    /** Returns the parity type of atom i: 1 if it is a possible stereo center, else 0. */
    public int getParityType(int i) {
        return StereoCalc.isStereoCenterCandidate(this, i) ? 1 : 0;
    }

    /** Sets the parity of atom i by setting a wedge; returns false if impossible. */
    public boolean setParity(int i, int p) {
        return StereoCalc.setParity(this, i, p);
    }

    /** Sets the parities of all atoms. */
    public boolean setParity(int[] p) {
        return setParity(p, false);
    }

    /** Sets the parities of all atoms (0 clears); the flag is kept for the callers that pass it. */
    public boolean setParity(int[] p, boolean useActualWedges) {
        boolean ok = true;
        // Entries past the atom count are ignored. Every atom is tried even after a failure,
        // because &= does not short-circuit, and the result is false if any one failed.
        for (int i = 0; i < p.length && i < getAtomCount(); ++i) {
            ok &= setParity(i, p[i]);
        }
        return ok;
    }

    /** Sets local parities (by ligand order) of the atoms with the given indices. */
    public boolean setLocalParity(int[] idx, int[] par, boolean useActualWedges) {
        boolean ok = true;
        for (int k = 0; k < idx.length; ++k) {
            int p = par[k];
            // idx and par are parallel, so par must be at least as long as idx. Each local parity
            // is turned into a global one for that atom before it is set.
            int g = StereoCalc.localToGlobal(this, idx[k], p);
            ok &= setParity(idx[k], g);
        }
        return ok;
    }

    /** Sets the chirality (16 R, 32 S) of atom i by wedges. */
    public boolean setChirality(int i, int c) {
        // Returns at once if the atom already has the requested chirality.
        if (getChirality(i) == c) {
            return true;
        }
        int p = getParity(i);
        if (p == PARITY_ODD || p == PARITY_EVEN) {
            // With an odd or even parity this swaps to the other one, provided the two codes sum
            // to 3. It succeeds only if the setting works and the chirality then matches.
            return setParity(i, 3 - p) && getChirality(i) == c;
        }
        // With no parity yet, odd is tried first and even second; the final check decides the
        // result.
        setParity(i, PARITY_ODD);
        if (getChirality(i) != c) {
            setParity(i, PARITY_EVEN);
        }
        return getChirality(i) == c;
    }
}
