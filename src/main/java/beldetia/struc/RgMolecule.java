package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Molecule with R-groups (a Markush structure): a root structure, which may be a reaction, and
 * R-group definitions. A definition has an id (the R-group number used by the R-atoms), its
 * member molecules and its logic: the occurrence range (e.g. "&gt;0", "1-3"), the rest-H flag and
 * the if-then dependency on another R-group.
 * <p>
 * The root and the members have this molecule as parent graph; the atoms stay owned by them.
 * Its own atoms are the root's; the union of the root and the members, in this order, is
 * {@link #getGraphUnion()}, and {@link #getAtom(int)} and {@link #getBond(int)} index it.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {

    private static final long serialVersionUID = 1L;

    /** R-logic bit: the rest of the R-group positions are hydrogens. */
    public static final int RLOGIC_REST_H = 0x80000000;
    /** R-logic bit: the R-group depends on the R-group whose id is in bits 16-30. */
    public static final int RLOGIC_IF_THEN = 0x8000;

    /** One R-group definition. */
    private static final class Rgroup {
        /**
         * id is the R-group number, not the index in rgroups. range is never null, since
         * setRlogicRange turns null into "".
         */
        int id;
        final List<Molecule> members = new ArrayList<Molecule>();
        int logic;
        String range = "";

        Rgroup(int id) {
            this.id = id;
        }
    }

    /**
     * The scaffold: getAtomCount and getBondCount count only its atoms and bonds, and new atoms go
     * here.
     */
    private Molecule root;
    private final List<Rgroup> rgroups = new ArrayList<Rgroup>();
    /**
     * Maps a bridge id to the id (not the index) of its R-group definition, so entries stay valid
     * when definitions before it are removed.
     */
    private final Map<RgroupBridgeId, Integer> bridges = new HashMap<RgroupBridgeId, Integer>();

    public RgMolecule() {
        setRoot(new Molecule());
    }

    // ----- root

    public Molecule getRoot() {
        return root;
    }

    @Override
    public MoleculeGraph getRootG() {
        return root;
    }

    /** Sets the root structure (a molecule or a reaction). */
    public void setRoot(Molecule m) {
        root = m;
        adopt(m);
    }

    /**
     * Every root and member goes through here, so each shares this molecule's supergraph and has
     * it as parent graph; removeRgroup clears the parent again.
     */
    private void adopt(Molecule m) {
        m.setSupergraph(superGraph);
        m.parentGraph = this;
    }

    // ----- R-group definitions

    @Override
    public int getRgroupCount() {
        return rgroups.size();
    }

    @Override
    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    @Override
    public String getRgroupDisplayLabel(int i) {
        // Built from the id: id 3 gives "R3".
        return "R" + rgroups.get(i).id;
    }

    /** Index of the definition of the R-group with the given id, or -1. */
    public int findRgroupIndex(int id) {
        // addRgroup reuses a definition with the same id, so an id has at most one definition.
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a member to the R-group with the given id; the definition is created if needed. */
    public void addRgroup(int id, Molecule member) {
        int i = findRgroupIndex(id);
        Rgroup rg;
        if (i < 0) {
            rg = new Rgroup(id);
            rgroups.add(rg);
        } else {
            rg = rgroups.get(i);
        }
        // The member is adopted before it is listed.
        adopt(member);
        rg.members.add(member);
    }

    /** Removes the i-th definition with its members. */
    public void removeRgroup(int i) {
        Rgroup rg = rgroups.remove(i);
        // Drops a bridge entry naming the removed id, so getRgroupId(bridgeId) stops returning it.
        bridges.values().remove(rg.id);
        for (Molecule m : rg.members) {
            // Members only lose their parent; their atoms and bonds stay, so unRgroupAtoms can
            // still fuse them into the root.
            m.parentGraph = null;
        }
    }

    @Override
    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    @Override
    public MoleculeGraph getRgroupMemberG(int i, int j) {
        return getRgroupMember(i, j);
    }

    /**
     * The member ID of the R-group member containing the atom: the definition index in the low
     * 32 bits and the member index in the high 32 bits; -1 if no member contains the atom.
     */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            List<Molecule> ms = rgroups.get(i).members;
            for (int j = 0; j < ms.size(); j++) {
                if (ms.get(j).contains(a)) {
                    // The cast must come before the shift, because an int shifted by 32 is not
                    // shifted at all. Definition 2, member 1 gives 2 + 2^32 = 4294967298.
                    return i | ((long) j << 32);
                }
            }
        }
        return -1;
    }

    /** The definition index of a member ID. */
    public int getRgroupIndex(long memberId) {
        // The -1 of getRgroupMemberID stays -1; otherwise the mask keeps the low 32 bits.
        return memberId < 0 ? -1 : (int) (memberId & 0xffffffffL);
    }

    /** Index of the definition with a member containing the atom, or -1. */
    public int rgroupIndexOf(MolAtom a) {
        return getRgroupIndex(getRgroupMemberID(a));
    }

    /** Id of the R-group with a member containing the atom, or -1. */
    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i < 0 ? -1 : rgroups.get(i).id;
    }

    /** The highest R-group attachment point order over the members of the R-group id. */
    public int getMaxAttachmentPointOrder(int id) {
        int i = findRgroupIndex(id);
        int max = 0;
        if (i >= 0) {
            for (Molecule m : rgroups.get(i).members) {
                max = Math.max(max, m.getMaxRgroupAttachmentPointOrder());
            }
        }
        return max;
    }

    // ----- R-logic

    /**
     * The R-logic flags of the i-th definition: {@link #RLOGIC_REST_H}, and
     * {@link #RLOGIC_IF_THEN} with the id of the R-group it depends on in bits 16-30.
     */
    public int getRlogic(int i) {
        return rgroups.get(i).logic;
    }

    public void setRlogic(int i, int logic) {
        rgroups.get(i).logic = logic;
    }

    /** The occurrence of the i-th definition, e.g. "&gt;0" or "1,3-5"; "" if not set. */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    public void setRlogicRange(int i, String range) {
        rgroups.get(i).range = range == null ? "" : range;
    }

    /** Sets the rest-H flag of the i-th definition. */
    public void setRestH(int i) {
        rgroups.get(i).logic |= RLOGIC_REST_H;
    }

    /** Makes the i-th definition depend on (if R_i then R_k) the k-th definition. */
    public void setDependentRgroupDefinition(int i, int k) {
        Rgroup rg = rgroups.get(i);
        // Bits 16-30 are replaced by the low 15 bits of the k-th id, and the other bits are kept;
        // the id is stored, not k. Id 5 gives 0x8000 | 0x50000 = 0x58000.
        rg.logic = (rg.logic & ~0x7fff0000) | RLOGIC_IF_THEN | ((rgroups.get(k).id & 0x7fff) << 16);
    }

    // ----- bridges

    public int getRgroupBridgeCount() {
        return bridges.size();
    }

    public Set<RgroupBridgeId> getRgroupBridgeIds() {
        // A copy: later bridge changes do not show in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<RgroupBridgeId>(bridges.keySet()));
    }

    @Override
    public int getRgroupId(RgroupBridgeId bridgeId) {
        Integer id = bridges.get(bridgeId);
        return id == null ? -1 : id;
    }

    /** The bridge id of the i-th definition, or null if it is not a bridge. */
    public RgroupBridgeId findRgroupBridgeId(int i) {
        if (i < 0) {
            return null;
        }
        int id = rgroups.get(i).id;
        for (Map.Entry<RgroupBridgeId, Integer> e : bridges.entrySet()) {
            // The Integer is unboxed here, so ids are compared by value.
            if (e.getValue() == id) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Records the i-th definition as the R-group bridging the R-groups of bridgeId. */
    void addRgroupBridgeReference(int i, RgroupBridgeId bridgeId) {
        bridges.put(bridgeId, rgroups.get(i).id);
    }

    /**
     * Adds a member to the R-group bridging the R-groups of bridgeId; a new definition with the
     * next free id is made for a new bridge.
     */
    public void addRgroupBridgeMember(RgroupBridgeId bridgeId, Molecule member) {
        Integer id = bridges.get(bridgeId);
        if (id == null) {
            // The new id is one above the highest in use: ids 1 and 4 give 5; with no definitions
            // it is 1.
            int max = 0;
            for (Rgroup rg : rgroups) {
                max = Math.max(max, rg.id);
            }
            id = max + 1;
            bridges.put(bridgeId, id);
        }
        addRgroup(id, member);
    }

    // ----- editing

    /** Tells whether some R-group member contains one of the atoms. */
    public boolean hasRgroupContainedBy(Set<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            if (getRgroupMemberID(a) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dissolves the R-group definitions having a member with one of the atoms: their members
     * are moved into the root.
     * @return the number of definitions removed
     */
    public int unRgroupAtoms(Set<MolAtom> atoms) {
        int n = 0;
        // Runs backwards so that removing definition i leaves the indexes still to visit in place.
        for (int i = rgroups.size() - 1; i >= 0; i--) {
            boolean hit = false;
            for (Molecule m : rgroups.get(i).members) {
                for (MolAtom a : atoms) {
                    hit |= m.contains(a);
                }
            }
            if (hit) {
                // Kept before removeRgroup so its members can still be fused into the root
                // afterwards.
                Rgroup rg = rgroups.get(i);
                removeRgroup(i);
                for (Molecule m : rg.members) {
                    root.fuse(m, false);
                }
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the selected atoms, with the bonds between them, out of the root or the member
     * holding them into a new member of the R-group with the given id.
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int id) {
        Molecule member = new Molecule();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < sel.getAtomCount(); i++) {
            atoms.add(sel.getAtom(i));
        }
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                // Only bonds with both ends selected move; the contains check keeps a bond seen
                // from both ends from being listed twice.
                if (atoms.contains(b.getOtherAtom(a)) && !bonds.contains(b)) {
                    bonds.add(b);
                }
            }
        }
        // All bonds are listed before any atom leaves its owner.
        for (MolAtom a : atoms) {
            Molecule owner = ownerOf(a);
            if (owner != null) {
                owner.removeAtom(a);
            }
            member.add(a);
        }
        // Bonds are added after all of their atoms are in the member.
        for (MolBond b : bonds) {
            member.add(b);
        }
        // The member joins the definition with this id, which is created if missing.
        addRgroup(id, member);
    }

    /** The root or member molecule containing the atom, or null. */
    private Molecule ownerOf(MolAtom a) {
        for (Molecule m : getGraphs()) {
            if (m.contains(a)) {
                return m;
            }
        }
        return null;
    }

    /** The root followed by all members. */
    private List<Molecule> getGraphs() {
        // This order (root, then the definitions and their members as listed) fixes the union
        // indexes used by getAtom, getBond and both indexOf methods.
        List<Molecule> r = new ArrayList<Molecule>();
        r.add(root);
        for (Rgroup rg : rgroups) {
            r.addAll(rg.members);
        }
        return r;
    }

    /**
     * Returns a new R-group molecule with m as root and copies of this molecule's R-group
     * definitions.
     */
    public Molecule addRgroupsTo(Molecule m) {
        // m itself becomes the root, not a copy; only the members are cloned.
        RgMolecule r = new RgMolecule();
        r.setRoot(m);
        copyRgroupsTo(r);
        return r;
    }

    private void copyRgroupsTo(RgMolecule r) {
        for (Rgroup rg : rgroups) {
            Rgroup c = new Rgroup(rg.id);
            c.logic = rg.logic;
            c.range = rg.range;
            for (Molecule m : rg.members) {
                Molecule mc = m.clone();
                r.adopt(mc);
                c.members.add(mc);
            }
            r.rgroups.add(c);
        }
        // The bridges hold ids, which the copies keep, so the entries can be shared as they are.
        r.bridges.putAll(bridges);
    }

    /** Sets the set sequence number of every atom of the root and the members. */
    public void setAtomSetSeqs(int seq) {
        for (Molecule m : getGraphs()) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setSetSeq(seq);
            }
        }
    }

    // ----- the graph union

    /** The union of the root and the members as a selection graph. */
    @Override
    public MoleculeGraph getGraphUnion() {
        // A new selection is built on every call.
        SelectionMolecule u = new SelectionMolecule();
        for (Molecule m : getGraphs()) {
            MoleculeGraph g = m.getGraphUnion();
            for (int i = 0; i < g.getAtomCount(); i++) {
                u.add(g.getAtom(i));
            }
            for (int i = 0; i < g.getBondCount(); i++) {
                u.add(g.getBond(i));
            }
        }
        return u;
    }

    /** The atoms of the root (the scaffold); {@link #getAtom(int)} indexes the whole union. */
    @Override
    public int getAtomCount() {
        // Counts only the root's atoms, while getAtom accepts any union index; getAtomArray
        // therefore holds just the root atoms.
        return root.getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        // Each graph's size is subtracted in turn: with a root of 5 atoms, index 7 is atom 2 of
        // the next graph.
        for (Molecule m : getGraphs()) {
            if (i < m.getAtomCount()) {
                return m.getAtom(i);
            }
            i -= m.getAtomCount();
        }
        throw new IndexOutOfBoundsException("No atom at index " + i);
    }

    @Override
    public MolAtom[] getAtomArray() {
        MolAtom[] r = new MolAtom[getAtomCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = getAtom(i);
        }
        return r;
    }

    /** The bonds of the root; {@link #getBond(int)} indexes the whole union. */
    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule m : getGraphs()) {
            if (i < m.getBondCount()) {
                return m.getBond(i);
            }
            i -= m.getBondCount();
        }
        throw new IndexOutOfBoundsException("No bond at index " + i);
    }

    @Override
    public MolBond[] getBondArray() {
        MolBond[] r = new MolBond[getBondCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = getBond(i);
        }
        return r;
    }

    /** Index of the atom in the union of the root and the members, or -1. */
    @Override
    public int indexOf(MolAtom a) {
        // The offsets match getAtom, so getAtom(indexOf(a)) returns a again.
        int k = 0;
        for (Molecule m : getGraphs()) {
            int l = m.indexOf(a);
            if (l >= 0) {
                return k + l;
            }
            k += m.getAtomCount();
        }
        return -1;
    }

    @Override
    public int indexOf(MolBond b) {
        int k = 0;
        for (Molecule m : getGraphs()) {
            int l = m.indexOf(b);
            if (l >= 0) {
                return k + l;
            }
            k += m.getBondCount();
        }
        return -1;
    }

    @Override
    public boolean contains(MolAtom a) {
        return ownerOf(a) != null;
    }

    @Override
    public boolean contains(MolBond b) {
        for (Molecule m : getGraphs()) {
            if (m.contains(b)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Any definition, even one with no members, makes it non-empty.
        return root.isEmpty() && rgroups.isEmpty();
    }

    /** Empties the root and removes the R-group definitions. */
    @Override
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        rgroups.clear();
        bridges.clear();
    }

    /** New atoms go to the root. */
    @Override
    public void add(MolAtom a) {
        root.add(a);
    }

    /** A new bond goes to the member holding its atoms, or to the root. */
    @Override
    public void add(MolBond b) {
        // The owner is found by the first atom only; a bond whose first atom is in no graph goes
        // to the root.
        Molecule m = ownerOf(b.getAtom1());
        (m != null ? m : root).add(b);
    }

    /** Removes the atom from the root or the member holding it. */
    @Override
    public void removeAtom(MolAtom a, int cleanupFlags) {
        Molecule m = ownerOf(a);
        if (m != null) {
            m.removeAtom(a, cleanupFlags);
        }
    }

    @Override
    protected void removeBond(MolBond b, int cleanupFlags) {
        // The bond is removed from every graph that holds it.
        for (Molecule m : getGraphs()) {
            if (m.contains(b)) {
                m.removeBond(b, cleanupFlags);
            }
        }
    }

    /** S-groups belong to the root or the member holding their atoms. */
    @Override
    public void addSgroup(Sgroup sg, boolean setParent) {
        // An S-group without atoms, or whose first atom is in no graph, goes to the root.
        Molecule m = sg.getAtomCount() > 0 ? ownerOf(sg.getAtom(0)) : null;
        if (m == null) {
            m = root;
        }
        sg.setParentMolecule(m);
        m.addSgroup(sg, setParent);
    }

    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        Molecule m = ownerOf(a);
        (m != null ? m : root).setSgroupParent(a, sg, set);
    }

    /** Merges a molecule into the root, or, for an R-group molecule, its root and definitions. */
    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        if (g instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) g;
            // The incoming root is fused into this root; incoming members are adopted as they are,
            // not copied.
            root.fuse(r.root, check);
            for (Rgroup rg : r.rgroups) {
                for (Molecule m : rg.members) {
                    addRgroup(rg.id, m);
                }
                // A definition whose id is already present takes the incoming members, logic and
                // range.
                int i = findRgroupIndex(rg.id);
                rgroups.get(i).logic = rg.logic;
                rgroups.get(i).range = rg.range;
            }
            // Incoming bridges replace entries with the same bridge id.
            bridges.putAll(r.bridges);
        } else {
            root.fuse(g, check);
        }
    }

    @Override
    public boolean isAbsStereo() {
        // Stereo and dimension are read from the root; the setters update this molecule and the
        // root, and setDim also updates the members.
        return root.isAbsStereo();
    }

    @Override
    public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);
        root.setAbsStereo(c);
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        for (Molecule m : getGraphs()) {
            m.setDim(d);
        }
    }

    @Override
    public int getDim() {
        return root.getDim();
    }

    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    @Override
    protected void setSupergraph(MoleculeGraph molecule) {
        super.setSupergraph(molecule);
        // Passes the supergraph on to the root and every member.
        for (Molecule m : getGraphs()) {
            m.setSupergraph(molecule);
        }
    }

    // ----- copies

    @Override
    public RgMolecule clone() {
        RgMolecule m = new RgMolecule();
        clonecopy(m);
        return m;
    }

    @Override
    public RgMolecule cloneMoleculeWithDocument() {
        return (RgMolecule) super.cloneMoleculeWithDocument();
    }

    @Override
    public MoleculeGraph newInstance() {
        return new RgMolecule();
    }

    /**
     * Copies this molecule into g: an R-group molecule gets a copy of the root, of the
     * definitions and of the name, any other graph a copy of the root.
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) g;
            // The target's own definitions and bridges are dropped first, so the copy replaces
            // them instead of adding to them.
            r.rgroups.clear();
            r.bridges.clear();
            // setRoot adopts the cloned root into the target.
            r.setRoot(root.clone());
            copyRgroupsTo(r);
            r.setFlags(getFlags());
            r.setName(getName());
            for (String key : properties().getKeys()) {
                r.properties().set(key, properties().get(key));
            }
        } else {
            // Any other target receives only the root; definitions and bridges are not copied.
            root.clonecopy(g);
        }
    }
}
