package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.SSSR;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.stereo.EZConfiguration;
import beldetia.util.iterator.IteratorFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Molecule graph: an ordered set of atoms and bonds with the graph operations on them
 * (fragments, rings, invariants, stereo parities, geometry). A graph that is the real parent of its
 * atoms registers its bonds in the atoms; a selection only refers to atoms owned elsewhere.
 */
public class MoleculeGraph implements java.io.Serializable {

    private static final long serialVersionUID = 4431021846720516193L;

    /** Fragment option: atoms connected through bonds. */
    static final int FRAG_BASIC = 0;
    /** Fragment option: multicenter S-group atoms stay with their center. */
    static final int FRAG_KEEPING_MULTICENTERS = 1;
    /** Fragment option: atoms of one S-group stay together. */
    static final int FRAG_KEEPING_SGROUPS = 2;

    /** Graphs up to this size are searched linearly by indexOf. */
    private static final int LINEAR_SEARCH_LIMIT = 24;

    /** Default cleanup flags of atom and bond removal. */
    static final int RMCLEANUP_ALL = 0xff;

    /** Bond type bits of the bond flags. */
    static final int BOND_TYPE_MASK = 0xf;
    /** First-atom wedge bits of the bond flags: 0x10 up, 0x20 down, both = either. */
    static final int BOND_STEREO1_MASK = 0x30;
    static final int BOND_UP = 0x10;
    static final int BOND_DOWN = 0x20;

    /** Parity values. */
    static final int PARITY_ODD = 1;
    static final int PARITY_EVEN = 2;

    /** Dimension bits of the graph flags. */
    static final int DIM_MASK = 3;
    private static final int ABS_STEREO_FLAG = 0x4;
    private static final int VALENCE_CHECK_OFF_FLAG = 0x8;

    /** Atoms of the graph; the first atomCount entries are used. */
    protected MolAtom[] theAtoms;
    protected int atomCount;
    /** Bonds of the graph; the first bondCount entries are used. */
    protected MolBond[] theBonds;
    protected int bondCount;

    /** Graph this one is part of (a reaction for its components), or null. */
    MoleculeGraph parentGraph;
    /** Top level graph that owns this one, or null. */
    MoleculeGraph superGraph;
    /** Change counter, bumped on every structural change; caches compare against it. */
    transient long grinvCC = 1;

    private int flags;
    private String name;
    /** Properties, created on first use. */
    MPropertyContainer props;
    private transient MDocument document;
    private transient Object lock;
    private transient ValenceCheckOptions valenceCheckOptions;

    private transient SSSR sssr;
    private transient long sssrCC = -1;
    private transient int[] fragIdCache;
    private transient long fragIdCC = -1;
    /** Source atoms of the last clone, so that findAtomClone can map them. */
    transient MolAtom[] cloneSource;
    private transient MoleculeGraphGearch gearch;
    private transient Map<Object, Integer> indexMap;
    private transient long indexMapCC = -1;
    /** Iterator factory of the atoms and bonds, created on first use. */
    transient IteratorFactory factory;

    /**
     * Creates an empty graph.
     */
    public MoleculeGraph() {
        this(null, 16, 16);
    }

    /**
     * Creates an empty graph with the given parent and initial capacities.
     * @param parent  the parent graph or null
     * @param na      initial atom capacity
     * @param nb      initial bond capacity
     */
    public MoleculeGraph(MoleculeGraph parent, int na, int nb) {
        parentGraph = parent;
        // At least 4 slots are allocated whatever capacity is asked for, including 0 or a negative
        // value.
        theAtoms = new MolAtom[Math.max(na, 4)];
        theBonds = new MolBond[Math.max(nb, 4)];
    }

    // ---------------------------------------------------------------- bookkeeping

    /** Records a structural change here and in the parents. */
    void changed() {
        // Bumps this graph and every ancestor, so caches compared against a parent's counter also
        // see changes made in a component. The loop also stops if the chain leads back to this
        // graph.
        ++grinvCC;
        for (MoleculeGraph p = parentGraph; p != null && p != this; p = p.parentGraph) {
            ++p.grinvCC;
        }
    }

    /** Whether this graph owns its atoms (sets their parent and registers bonds in them). */
    protected boolean isRealAtomParent() {
        return true;
    }

    /** Returns the name of the structure ("" if it has none). */
    public String getName() {
        return name == null ? "" : name;
    }

    /** Returns the name, or null if it has none. */
    String getNameOrNull() {
        return name;
    }

    /** Sets the name of the structure. */
    public void setName(String s) {
        name = s;
    }

    /** Returns the property container, created on first use. */
    public MPropertyContainer properties() {
        if (props == null) {
            props = new MPropertyContainer();
        }
        return props;
    }

    /** Returns the lock object to synchronize edits on. */
    public Object getLock() {
        // All graphs under one forefather share its lock, so edits of a component and of its
        // parent synchronize on the same object.
        MoleculeGraph root = getForefather();
        if (root != this) {
            return root.getLock();
        }
        // The lock is created lazily and is transient, so a deserialized graph gets a fresh lock
        // on first use.
        if (lock == null) {
            lock = new Object();
        }
        return lock;
    }

    /** Returns the change counter. */
    public long getGrinvCC() {
        return grinvCC;
    }

    /** Sets the change counter. */
    public void setGrinvCC(long cc) {
        grinvCC = cc;
    }

    /** Returns the graph flags (dimension in the low 2 bits). */
    public int getFlags() {
        return flags;
    }

    /** Sets the graph flags. */
    public void setFlags(int f) {
        flags = f;
    }

    /** Returns the parent graph (the reaction of a component), or null. */
    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /** Returns the top graph of the parent chain. */
    public MoleculeGraph getForefather() {
        MoleculeGraph g = this;
        // Stops at a graph whose parent is itself, as well as at one with no parent.
        while (g.parentGraph != null && g.parentGraph != g) {
            g = g.parentGraph;
        }
        return g;
    }

    /** Sets the supergraph (the top level graph this one belongs to). */
    protected void setSupergraph(MoleculeGraph g) {
        superGraph = g;
    }

    /** Returns the document containing this graph or its forefather, or null. */
    public MDocument getDocument() {
        MoleculeGraph root = getForefather();
        if (root != this) {
            return root.getDocument();
        }
        return document;
    }

    /** Returns the document linked to this graph itself (not through its parents), or null. */
    MDocument ownDocument() {
        return document;
    }

    /** Links this graph to its document; called by the document when the graph is set in it. */
    public void setDocument(MDocument doc) {
        document = doc;
    }

    /** Creates the graph search helper of this graph. */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }

    /** Returns the geometric search helper of this graph. */
    public MoleculeGraphGearch getGearch() {
        if (gearch == null) {
            gearch = createGearch();
        }
        return gearch;
    }

    // ---------------------------------------------------------------- atoms and bonds

    /** Returns the number of atoms. */
    public int getAtomCount() {
        return atomCount;
    }

    /** Returns the number of atoms with the given atomic number. */
    public int getAtomCount(int atno) {
        int n = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getAtno() == atno) {
                ++n;
            }
        }
        return n;
    }

    /** Returns the atom at index i. */
    public MolAtom getAtom(int i) {
        // Only the upper bound is checked here; a negative i fails at the array access.
        if (i >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theAtoms[i];
    }

    /** Returns the atoms in a new array. */
    public MolAtom[] getAtomArray() {
        MolAtom[] a = new MolAtom[getAtomCount()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = getAtom(i);
        }
        return a;
    }

    /** Returns the atoms as a list. */
    public List<MolAtom> getAtomReferenceList() {
        // A fresh mutable list; changing it does not change the graph.
        return new ArrayList<MolAtom>(Arrays.asList(getAtomArray()));
    }

    /** Returns the number of bonds. */
    public int getBondCount() {
        return bondCount;
    }

    /** Returns the bond at index i. */
    public MolBond getBond(int i) {
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theBonds[i];
    }

    /** Returns the bonds in a new array. */
    public MolBond[] getBondArray() {
        MolBond[] b = new MolBond[getBondCount()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = getBond(i);
        }
        return b;
    }

    /** Whether the graph has no atoms. */
    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /** Returns the atom iterator. */
    public IteratorFactory.AtomIterator getAtomIterator() {
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createAtomIterator();
    }

    /** Returns the bond iterator. */
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createBondIterator();
    }

    /**
     * Index of the own atoms and bonds by identity, rebuilt after structural changes; used by
     * indexOf on larger graphs.
     */
    private Map<Object, Integer> indexMaps() {
        // The null test also covers a deserialized graph: transient fields come back as null and
        // 0, because their initializers are not run.
        if (indexMap == null || indexMapCC != grinvCC) {
            // One identity map holds both atoms and bonds. An atom and a bond are never the same
            // object, so their indices do not clash.
            Map<Object, Integer> m = new IdentityHashMap<Object, Integer>(2 * (atomCount + bondCount) + 1);
            for (int i = 0; i < atomCount; ++i) {
                m.put(theAtoms[i], i);
            }
            for (int i = 0; i < bondCount; ++i) {
                m.put(theBonds[i], i);
            }
            indexMap = m;
            indexMapCC = grinvCC;
        }
        return indexMap;
    }

    /** Returns the index of the atom, or -1. */
    public int indexOf(MolAtom a) {
        if (a == null) {
            return -1;
        }
        // Fast path for atoms this graph owns. The index stored by add and removeAtomAt is trusted
        // only after checking that the slot really holds the atom.
        if (a.parentGraph == this && a.index >= 0 && a.index < atomCount && theAtoms[a.index] == a) {
            return a.index;
        }
        // Above the limit the identity map is used, and it is rebuilt only when the change counter
        // has moved since the last build.
        if (atomCount > LINEAR_SEARCH_LIMIT) {
            Integer i = indexMaps().get(a);
            return i == null ? -1 : i;
        }
        for (int i = 0; i < atomCount; ++i) {
            if (theAtoms[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the bond, or -1. */
    public int indexOf(MolBond b) {
        // A null bond yields -1 on both paths: the map has no null key, and the used slots hold no
        // null.
        if (bondCount > LINEAR_SEARCH_LIMIT) {
            Integer i = indexMaps().get(b);
            return i == null ? -1 : i;
        }
        for (int i = 0; i < bondCount; ++i) {
            if (theBonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the atom is in this graph. */
    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /** Whether the bond is in this graph. */
    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    /** Whether all atoms and bonds of g are in this graph. */
    public boolean contains(MoleculeGraph g) {
        // An empty g is contained in any graph.
        for (int i = 0; i < g.getAtomCount(); ++i) {
            if (!contains(g.getAtom(i))) {
                return false;
            }
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            if (!contains(g.getBond(i))) {
                return false;
            }
        }
        return true;
    }

    /** Adds an atom; a real parent becomes the parent of the atom. */
    public void add(MolAtom a) {
        if (atomCount == theAtoms.length) {
            // Grows to 2n+4 slots, e.g. 16 full slots become 36.
            theAtoms = Arrays.copyOf(theAtoms, 2 * atomCount + 4);
        }
        // Only a real parent writes itself and the index into the atom. In a selection the atom
        // keeps its owner, so indexOf falls back to searching.
        if (isRealAtomParent()) {
            a.parentGraph = this;
            a.index = atomCount;
        }
        theAtoms[atomCount++] = a;
        changed();
    }

    /** Adds an atom to the fragment it belongs to; plain graphs simply add it. */
    protected void addAtomToFragment(MolAtom a) {
        add(a);
    }

    /** Adds a bond; a real parent registers it in both atoms. */
    public void add(MolBond b) {
        if (bondCount == theBonds.length) {
            theBonds = Arrays.copyOf(theBonds, 2 * bondCount + 4);
        }
        theBonds[bondCount++] = b;
        if (isRealAtomParent()) {
            b.parentGraph = this;
            // An atom already listing the bond is not given a second reference.
            linkBond(b.getAtom1(), b);
            linkBond(b.getAtom2(), b);
        }
        changed();
    }

    private static void linkBond(MolAtom a, MolBond b) {
        // Searches from the end, where a just-added bond would be, and adds nothing if the atom
        // already lists the bond.
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            if (a.getBond(i) == b) {
                return;
            }
        }
        a.addBondRef(b);
    }

    /** Replaces the atom at index i. */
    public void setAtom(int i, MolAtom a) {
        MolAtom old = theAtoms[i];
        theAtoms[i] = a;
        if (isRealAtomParent()) {
            a.parentGraph = this;
            a.index = i;
            // Every bond at the old atom is re-pointed to the new one, and moved from the old
            // atom's bond list to the new atom's.
            if (old != null && old != a) {
                for (int j = 0; j < bondCount; ++j) {
                    MolBond b = theBonds[j];
                    if (b.atom1 == old || b.atom2 == old) {
                        old.removeBondRef(b);
                        if (b.atom1 == old) {
                            b.atom1 = a;
                        } else {
                            b.atom2 = a;
                        }
                        linkBond(a, b);
                    }
                }
                // The old atom is released only if this graph still owns it.
                if (old.parentGraph == this) {
                    old.parentGraph = null;
                }
            }
        }
        changed();
    }

    /** Replaces the bond at index i. */
    public void setBond(int i, MolBond b) {
        MolBond old = theBonds[i];
        theBonds[i] = b;
        if (isRealAtomParent()) {
            // The old bond's atoms drop their reference to it. Replacing a bond with itself only
            // relinks it, which adds nothing.
            if (old != null && old != b) {
                old.getAtom1().removeBondRef(old);
                old.getAtom2().removeBondRef(old);
            }
            b.parentGraph = this;
            linkBond(b.getAtom1(), b);
            linkBond(b.getAtom2(), b);
        }
        changed();
    }

    /** Replaces a bond with another one. */
    public void replaceBond(MolBond olde, MolBond newe) {
        int i = indexOf(olde);
        if (i >= 0) {
            setBond(i, newe);
        }
    }

    /** Removes an atom and its bonds. */
    public void removeAtom(MolAtom a) {
        removeAtom(a, RMCLEANUP_ALL);
    }

    /** Removes an atom and its bonds with the given cleanup flags. */
    public void removeAtom(MolAtom a, int cleanupFlags) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i, cleanupFlags);
        }
    }

    /** Removes the atom at index i and its bonds. */
    public void removeAtom(int i) {
        removeAtom(i, RMCLEANUP_ALL);
    }

    /** Removes the atom at index i and its bonds with the given cleanup flags. */
    public void removeAtom(int i, int cleanupFlags) {
        removeAtomRaw(i, cleanupFlags);
    }

    /** Removes the atom at index i and its bonds, with no further bookkeeping. */
    void removeAtomRaw(int i, int cleanupFlags) {
        MolAtom a = theAtoms[i];
        // Walks backwards because removeBondRaw shifts the later bonds down one slot; a forward
        // walk would skip the bond moved into slot j.
        for (int j = bondCount - 1; j >= 0; --j) {
            MolBond b = theBonds[j];
            if (b.getAtom1() == a || b.getAtom2() == a) {
                removeBondRaw(j);
            }
        }
        removeAtomAt(i);
    }

    /** Removes the atom from the array only (bonds are left as they are). */
    void removeAtomAt(int i) {
        MolAtom a = theAtoms[i];
        // Later atoms move down one slot, so the atom order is kept.
        System.arraycopy(theAtoms, i + 1, theAtoms, i, atomCount - i - 1);
        theAtoms[--atomCount] = null;
        if (isRealAtomParent()) {
            if (a.parentGraph == this) {
                a.parentGraph = null;
            }
            // The stored indices of the shifted atoms are corrected so that the fast path of
            // indexOf stays valid.
            for (int j = i; j < atomCount; ++j) {
                theAtoms[j].index = j;
            }
        }
        changed();
    }

    /** Removes a bond. */
    public void removeBond(MolBond b) {
        removeBond(b, RMCLEANUP_ALL);
    }

    /** Removes a bond with the given cleanup flags; a bond not in the graph is ignored. */
    protected void removeBond(MolBond b, int cleanupFlags) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i, cleanupFlags);
        }
    }

    /** Removes the bond at index i. */
    public void removeBond(int i) {
        removeBond(i, RMCLEANUP_ALL);
    }

    /** Removes the bond at index i with the given cleanup flags. */
    protected void removeBond(int i, int cleanupFlags) {
        removeBondRaw(i);
    }

    /** Removes the bond at index i of this graph's own bond array. */
    void removeBondRaw(int i) {
        MolBond b = theBonds[i];
        // Later bonds move down one slot, so bond indices taken before the call are off by one
        // past i.
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i - 1);
        theBonds[--bondCount] = null;
        if (isRealAtomParent()) {
            b.getAtom1().removeBondRef(b);
            b.getAtom2().removeBondRef(b);
            if (b.parentGraph == this) {
                b.parentGraph = null;
            }
        }
        changed();
    }

    /** Removes all bonds. */
    public void removeAllBonds() {
        for (int i = bondCount - 1; i >= 0; --i) {
            removeBond(i, RMCLEANUP_ALL);
        }
    }

    /** Removes all atoms and bonds. */
    public void removeAll() {
        // Bonds go first so that their atoms can still unlink them. Removing from the end means
        // nothing has to shift.
        for (int i = bondCount - 1; i >= 0; --i) {
            removeBondRaw(i);
        }
        for (int i = atomCount - 1; i >= 0; --i) {
            removeAtomAt(i);
        }
    }

    /** Empties the atom and bond arrays without touching the atoms (they now belong elsewhere). */
    void forgetAll() {
        // The parent links and bond references of the atoms are left as they are.
        Arrays.fill(theAtoms, 0, atomCount, null);
        Arrays.fill(theBonds, 0, bondCount, null);
        atomCount = 0;
        bondCount = 0;
        changed();
    }

    /** Rebuilds the bond lists of the atoms from the bonds of the graph. */
    public void regenBonds() {
        if (!isRealAtomParent()) {
            return;
        }
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = theAtoms[i];
            // Clears from the end so that removing an entry does not shift the ones still to be
            // visited.
            for (int j = a.getBondCount() - 1; j >= 0; --j) {
                a.removeBondRef(a.getBond(j));
            }
        }
        // Relinks from the graph's bonds; linkBond keeps an atom from listing a bond twice.
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = theBonds[i];
            linkBond(b.getAtom1(), b);
            linkBond(b.getAtom2(), b);
        }
        changed();
    }

    /** Orders the bonds as in the given array; bonds not listed keep their order after them. */
    public void sortBondsAccordingTo(MolBond[] order) {
        // Every own bond starts as FALSE. The lookup compares against the stored Boolean.FALSE
        // constant, so a bond not in the graph (lookup null) never matches.
        Map<MolBond, Boolean> own = new IdentityHashMap<MolBond, Boolean>(2 * bondCount + 1);
        for (int i = 0; i < bondCount; ++i) {
            own.put(theBonds[i], Boolean.FALSE);
        }
        MolBond[] nb = new MolBond[theBonds.length];
        int n = 0;
        // Listed bonds come first, in the given order. A bond listed twice is taken once, because
        // it has turned TRUE.
        for (MolBond b : order) {
            if (b != null && own.get(b) == Boolean.FALSE) {
                own.put(b, Boolean.TRUE);
                nb[n++] = b;
            }
        }
        // Unlisted bonds follow in their old order. Every own bond is placed exactly once, so
        // bondCount stays valid and the capacity is kept.
        for (int i = 0; i < bondCount; ++i) {
            if (own.get(theBonds[i]) == Boolean.FALSE) {
                nb[n++] = theBonds[i];
            }
        }
        theBonds = nb;
        changed();
    }

    /** Adds the atoms and bonds of this graph to the molecule. */
    public void addAtomsAndBondsTo(Molecule m) {
        for (int i = 0; i < getAtomCount(); ++i) {
            m.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); ++i) {
            m.add(getBond(i));
        }
    }

    /** Merges atom "node" into "that": the bonds of node are moved to that, node is removed. */
    public void mergeAtoms(MolAtom that, MolAtom node) {
        if (that == node) {
            return;
        }
        // Walks backwards because removeBondRaw shifts the later bonds.
        for (int j = bondCount - 1; j >= 0; --j) {
            MolBond b = theBonds[j];
            if (b.atom1 != node && b.atom2 != node) {
                continue;
            }
            MolAtom other = b.getOtherAtom(node);
            // A bond between node and that, or one to a neighbour that already bonds to that, is
            // dropped instead of moved. This way no self-loop and no second bond between the same
            // pair results.
            if (other == that || that.getBondTo(other) != null) {
                removeBondRaw(j);
                continue;
            }
            if (isRealAtomParent()) {
                node.removeBondRef(b);
            }
            if (b.atom1 == node) {
                b.atom1 = that;
            } else {
                b.atom2 = that;
            }
            if (isRealAtomParent()) {
                linkBond(that, b);
            }
        }
        // By now node has no bonds left in this graph, so only the atom itself goes.
        removeAtom(node);
    }

    // ---------------------------------------------------------------- copying

    /** Returns a deep copy of this graph. */
    public MoleculeGraph clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
    }

    /** Creates an empty graph of the same kind with the same graph level settings. */
    public MoleculeGraph newInstance() {
        MoleculeGraph g = new MoleculeGraph();
        makeItSimilar(g);
        return g;
    }

    /** Copies the graph level settings (flags, valence check options) into g. */
    protected void makeItSimilar(MoleculeGraph g) {
        // The valence check options object is shared with g, not copied.
        g.flags = flags;
        g.valenceCheckOptions = valenceCheckOptions;
    }

    /** Replaces the content of g with clones of the atoms and bonds of this graph. */
    public void clonecopy(MoleculeGraph g) {
        // g is emptied first so that its atom i is the clone of cloneSource[i], which
        // findAtomClone relies on.
        g.removeAll();
        makeItSimilar(g);
        cloneAtomsAndBonds(null, g);
    }

    /** Copies the atoms with the given indices and the bonds between them into g. */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        g.removeAll();
        makeItSimilar(g);
        cloneAtomsAndBonds(iatoms, g);
    }

    /**
     * Adds clones of the selected atoms (all if iatoms is null) and the bonds between them to g.
     * @return map from the original atoms to their clones
     */
    Map<MolAtom, MolAtom> cloneAtomsAndBonds(int[] iatoms, MoleculeGraph g) {
        int n = (iatoms == null) ? atomCount : iatoms.length;
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>(2 * n + 1);
        MolAtom[] src = new MolAtom[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = theAtoms[iatoms == null ? i : iatoms[i]];
            MolAtom c = a.clone();
            src[i] = a;
            map.put(a, c);
            g.add(c);
        }
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = theBonds[i];
            MolAtom c1 = map.get(b.getAtom1());
            MolAtom c2 = map.get(b.getAtom2());
            // A bond is cloned only if both of its atoms were selected.
            if (c1 != null && c2 != null) {
                g.add(b.cloneBond(c1, c2));
            }
        }
        // Holds the source atoms in the order their clones were added to g.
        g.cloneSource = src;
        return map;
    }

    /** Copies the atom and bond references of this graph into g (no cloning, no re-parenting). */
    public void clonelesscopy(MoleculeGraph g) {
        makeItSimilar(g);
        // Only the arrays are copied: g and this share the atoms and bonds, whose parents and bond
        // lists stay unchanged. The former content of g is dropped without being unlinked.
        g.theAtoms = Arrays.copyOf(theAtoms, Math.max(theAtoms.length, 4));
        g.atomCount = atomCount;
        g.theBonds = Arrays.copyOf(theBonds, Math.max(theBonds.length, 4));
        g.bondCount = bondCount;
        g.changed();
    }

    /**
     * Returns the atom of this graph that was cloned from the given atom of the source graph, or
     * the atom itself if it belongs to this graph.
     */
    public MolAtom findAtomClone(MolAtom a) {
        if (contains(a)) {
            return a;
        }
        if (cloneSource != null) {
            // cloneSource[i] maps to atom i, the order in which cloneAtomsAndBonds added the
            // clones.
            for (int i = 0; i < cloneSource.length && i < atomCount; ++i) {
                if (cloneSource[i] == a) {
                    return theAtoms[i];
                }
            }
        }
        return null;
    }

    /** Fuses the other graph into this one (atoms and bonds not yet here are added). */
    public void fuse(MoleculeGraph g) {
        fuse(g, true);
    }

    /** Fuses the other graph into this one; with check, atoms and bonds already here are skipped. */
    public void fuse(MoleculeGraph g, boolean check) {
        fuse0(g.getGraphUnion(), check);
    }

    /** Does the fusion work of {@link #fuse(MoleculeGraph, boolean)}. */
    protected void fuse0(MoleculeGraph g, boolean check) {
        // A graph fused with itself is left unchanged.
        if (g == this) {
            return;
        }
        updateDim(g);
        MolAtom[] atoms = g.getAtomArray();
        MolBond[] bonds = g.getBondArray();
        // put returns null only the first time an item is seen, so each atom and bond is added at
        // most once even without check.
        Map<Object, Boolean> here = new IdentityHashMap<Object, Boolean>();
        if (check) {
            for (int i = 0; i < getAtomCount(); ++i) {
                here.put(getAtom(i), Boolean.TRUE);
            }
            for (int i = 0; i < getBondCount(); ++i) {
                here.put(getBond(i), Boolean.TRUE);
            }
        }
        // All atoms of g are added before any of its bonds.
        for (MolAtom a : atoms) {
            if (here.put(a, Boolean.TRUE) == null) {
                add(a);
            }
        }
        for (MolBond b : bonds) {
            if (here.put(b, Boolean.TRUE) == null) {
                add(b);
            }
        }
    }

    /** Takes the larger dimension of this and g. */
    public void updateDim(MoleculeGraph g) {
        // An empty graph always takes the dimension of g, even a lower one.
        if (g.getDim() > getDim() || isEmpty()) {
            setDim(g.getDim());
        }
    }

    /** Returns the graph union: the graph itself for plain graphs. */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** Number of subgraphs that make up the graph union. */
    protected int getSubGraphCount() {
        return 1;
    }

    /** Puts the subgraphs into the array from the given offset. */
    protected void getSubGraphs(MoleculeGraph[] arr, int off) {
        arr[off] = this;
    }

    /** Adds the atoms and bonds of this graph to the selection. */
    protected void fillSelectionMolecule(SelectionMolecule s) {
        for (int i = 0; i < atomCount; ++i) {
            s.add(theAtoms[i]);
        }
        for (int i = 0; i < bondCount; ++i) {
            s.add(theBonds[i]);
        }
    }

    // ---------------------------------------------------------------- tables

    /** Returns, for each atom, the indices of its neighbours within this graph. */
    public int[][] getCtab() {
        int n = getAtomCount();
        int[][] ctab = new int[n][];
        int[][] btab = getBtab();
        for (int i = 0; i < n; ++i) {
            ctab[i] = new int[btab[i].length];
            for (int j = 0; j < btab[i].length; ++j) {
                MolBond b = getBond(btab[i][j]);
                ctab[i][j] = indexOf(b.getOtherAtom(getAtom(i)));
            }
        }
        return ctab;
    }

    /** Returns, for each atom, the indices of its bonds within this graph (in ligand order). */
    public int[][] getBtab() {
        int n = getAtomCount();
        int nb = getBondCount();
        Map<MolBond, Integer> bi = new IdentityHashMap<MolBond, Integer>(2 * nb + 1);
        for (int i = 0; i < nb; ++i) {
            bi.put(getBond(i), i);
        }
        int[][] btab = new int[n][];
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            int[] t = new int[a.getBondCount()];
            int k = 0;
            for (int j = 0; j < a.getBondCount(); ++j) {
                Integer x = bi.get(a.getBond(j));
                // Bonds of other graphs, and bonds whose other atom is outside this graph, are
                // left out, so every entry of getCtab is a valid atom index.
                if (x != null && contains(a.getBond(j).getOtherAtom(a))) {
                    t[k++] = x;
                }
            }
            // Trimmed to the bonds kept; an atom with none gets an empty row.
            btab[i] = Arrays.copyOf(t, k);
        }
        return btab;
    }

    /** Returns the bond table: bond index for each connected atom pair. */
    public BondTable getBondTable() {
        BondTable t = BondTable.createBondTable(getAtomCount());
        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            int i1 = indexOf(b.getAtom1());
            int i2 = indexOf(b.getAtom2());
            if (i1 >= 0 && i2 >= 0) {
                t.setBondIndex(i1, i2, i);
            }
        }
        return t;
    }

    /** Returns an atom x atom table with 1 where the atoms are in the same fragment. */
    public int[][] createCHtab() {
        int n = getAtomCount();
        int[] ids = getFragIds(FRAG_BASIC);
        int[][] t = new int[n][n];
        for (int i = 0; i < n; ++i) {
            // Only the upper triangle and the diagonal are filled; t[j][i] for j > i stays 0.
            for (int j = i; j < n; ++j) {
                if (ids[i] == ids[j]) {
                    t[i][j] = 1;
                }
            }
        }
        return t;
    }

    /** Returns an atom x bond table with 1 where the atom is an end of the bond. */
    public int[][] createBHtab() {
        int n = getAtomCount();
        int nb = getBondCount();
        int[][] t = new int[n][nb];
        for (int j = 0; j < nb; ++j) {
            MolBond b = getBond(j);
            int i1 = indexOf(b.getAtom1());
            int i2 = indexOf(b.getAtom2());
            if (i1 >= 0) {
                t[i1][j] = 1;
            }
            if (i2 >= 0) {
                t[i2][j] = 1;
            }
        }
        return t;
    }

    // ---------------------------------------------------------------- fragments

    /**
     * Returns the fragment id of each atom. Option 0 follows bonds only, 1 also keeps multicenter
     * S-group atoms with their centers, 2 also keeps the atoms of each S-group together.
     */
    public int[] getFragIds(int opt) {
        // Options outside 0..2 are clamped, e.g. 5 acts as 2 and -1 as 0.
        int o = Math.max(0, Math.min(opt, 2));
        if (o != FRAG_BASIC) {
            // S-group membership changes do not count as structural changes: not cached
            return computeFragIds(o);
        }
        if (fragIdCache == null || fragIdCC != grinvCC) {
            fragIdCache = computeFragIds(o);
            fragIdCC = grinvCC;
        }
        // A copy is returned so that callers cannot alter the cache.
        return fragIdCache.clone();
    }

    private int[] computeFragIds(int opt) {
        int n = getAtomCount();
        int[][] ctab = getCtab();
        int[][] extra = extraFragLinks(opt);
        int[] ids = new int[n];
        Arrays.fill(ids, -1);
        int frag = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        // Breadth-first search from each unlabelled atom. Fragments are numbered in the order of
        // their lowest atom index, so atom 0 is always in fragment 0.
        for (int s = 0; s < n; ++s) {
            if (ids[s] >= 0) {
                continue;
            }
            ids[s] = frag;
            queue.add(s);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                for (int j : ctab[i]) {
                    // Skips neighbour indices below 0, which indexOf returns for an atom it cannot
                    // place.
                    if (j >= 0 && ids[j] < 0) {
                        ids[j] = frag;
                        queue.add(j);
                    }
                }
                if (extra != null && extra[i] != null) {
                    for (int j : extra[i]) {
                        if (ids[j] < 0) {
                            ids[j] = frag;
                            queue.add(j);
                        }
                    }
                }
            }
            ++frag;
        }
        return ids;
    }

    /**
     * Connections besides bonds that hold fragments together, per atom index, or null. Plain
     * graphs have none; molecules add S-group links.
     */
    int[][] extraFragLinks(int opt) {
        return null;
    }

    /** Returns the number of fragments with the given option. */
    public int getFragCount(int opt) {
        int[] ids = getFragIds(opt);
        int max = -1;
        for (int id : ids) {
            max = Math.max(max, id);
        }
        // An empty graph has 0 fragments.
        return max + 1;
    }

    /**
     * Adds the fragment containing atom i to the graph "frag": its atoms, and the bonds between
     * them.
     */
    public void findFrag(int i, int opt, MoleculeGraph frag) {
        int[] ids = getFragIds(opt);
        addFragment(ids, ids[i], frag);
    }

    /** Adds the fragment with the given id to "frag"; same as findFrag with an atom index. */
    public void findFragById(int id, int opt, MoleculeGraph frag) {
        addFragment(getFragIds(opt), id, frag);
    }

    void addFragment(int[] ids, int id, MoleculeGraph frag) {
        MolAtom[] atoms = getAtomArray();
        MolBond[] bonds = getBondArray();
        int[] ai = new int[bonds.length];
        for (int j = 0; j < bonds.length; ++j) {
            // A bond belongs to the fragment of its first atom; a bond whose first atom is not in
            // this graph is skipped.
            ai[j] = indexOf(bonds[j].getAtom1());
        }
        Map<Object, Boolean> here = new IdentityHashMap<Object, Boolean>();
        // Items already in frag are not added again.
        for (int i = 0; i < frag.getAtomCount(); ++i) {
            here.put(frag.getAtom(i), Boolean.TRUE);
        }
        for (int i = 0; i < frag.getBondCount(); ++i) {
            here.put(frag.getBond(i), Boolean.TRUE);
        }
        // All selected atoms are added before any bond.
        for (int j = 0; j < atoms.length; ++j) {
            if (ids[j] == id && here.put(atoms[j], Boolean.TRUE) == null) {
                frag.add(atoms[j]);
            }
        }
        for (int j = 0; j < bonds.length; ++j) {
            if (ai[j] >= 0 && ids[ai[j]] == id && here.put(bonds[j], Boolean.TRUE) == null) {
                frag.add(bonds[j]);
            }
        }
    }

    /** Returns the fragments as new graphs of the given class, with option 0. */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls) {
        return findFrags(cls, FRAG_BASIC);
    }

    /**
     * Returns the fragments as new graphs of the given class. Atoms and bonds are moved to the
     * fragments (selections only refer to them).
     */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int opt) {
        int[] ids = getFragIds(opt);
        int n = getFragCount(opt);
        C[] frags = (C[]) java.lang.reflect.Array.newInstance(cls, n);
        for (int f = 0; f < n; ++f) {
            // One graph per fragment id from 0 to n-1 is created before any is filled.
            frags[f] = newFragment(cls);
        }
        fillFragments(ids, frags);
        return frags;
    }

    <C extends MoleculeGraph> void fillFragments(int[] ids, C[] frags) {
        for (int f = 0; f < frags.length; ++f) {
            addFragment(ids, f, frags[f]);
        }
    }

    /**
     * newInstance is used only for this exact class. Any other class is built by its no-argument
     * constructor, even a non-public one, and then given this graph's settings.
     */
    @SuppressWarnings("unchecked")
    <C extends MoleculeGraph> C newFragment(Class<C> cls) {
        MoleculeGraph g;
        if (cls.isInstance(this) && cls == getClass()) {
            g = newInstance();
        } else {
            try {
                Constructor<C> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                g = c.newInstance();
            } catch (ReflectiveOperationException ex) {
                // A class without such a constructor, or whose constructor throws, fails with
                // IllegalArgumentException.
                throw new IllegalArgumentException("Cannot instantiate " + cls, ex);
            }
            makeItSimilar(g);
        }
        return (C) g;
    }

    // ---------------------------------------------------------------- rings

    /** Returns the ring set calculator, recomputed after structural changes. */
    SSSR getSSSRObject() {
        // The ring set is reused until the next structural change.
        if (sssr == null || sssrCC != grinvCC) {
            sssr = new SSSR(new Smolecule(this));
            sssrCC = grinvCC;
        }
        return sssr;
    }

    /** Returns the atom indices of the smallest set of smallest rings. */
    public int[][] getSSSR() {
        return getSSSRObject().getSSSR();
    }

    /** Returns the atom indices of all rings of the ring systems (SSSR and their combinations). */
    public int[][] getCSSR() {
        return getSSSRObject().getCSSR();
    }

    /** Returns the bond sets of the SSSR rings. */
    public BitSet[] getSSSRBondsAsBitSet() {
        return getSSSRObject().getSSSRBondsAsBitSet();
    }

    /** Returns, for each atom, the indices of the SSSR rings containing it. */
    public int[][] getSSSRIdxesForAtoms() {
        return getSSSRObject().getSSSRForAtoms();
    }

    /** Whether bond i is in a ring. */
    public boolean isRingBond(int i) {
        return getSSSRObject().getBondBitSet().get(i);
    }

    /** Whether atom i is in a ring. */
    public boolean isRingAtom(int i) {
        MolAtom a = getAtom(i);
        for (int j = 0; j < a.getBondCount(); ++j) {
            // Bonds of the atom outside this graph are skipped; an atom with no ring bond is not a
            // ring atom.
            int bi = indexOf(a.getBond(j));
            if (bi >= 0 && isRingBond(bi)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- invariants

    /** Computes graph invariants with the default options; returns the number of classes. */
    public int getGrinv(int[] gi) {
        return getGrinv(gi, 0);
    }

    /**
     * Computes graph invariants (equivalence classes of topologically equal atoms) into gi,
     * numbered from 0 in a canonical order of the atom properties. Option 0x02 also takes bond
     * orders into account, 0x20 also the atom maps. Returns the number of classes.
     */
    public int getGrinv(int[] gi, int options) {
        int n = getAtomCount();
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        long[] key = new long[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            long k = a.getAtno();
            // The charge is rounded and shifted by 16 so that small negative charges still add a
            // non-negative term. Worked key for a neutral carbon with mass number 0, no radical, 3
            // neighbours and 1 implicit H: 6, 202, 62822, 439754, 7475821, 127088958.
            k = k * 31 + Math.round(a.getCharge()) + 16;
            k = k * 311 + a.getMassno();
            k = k * 7 + a.getRadical();
            k = k * 17 + ctab[i].length;
            k = k * 17 + Math.max(0, a.getImplicitHcount());
            if ((options & 0x20) != 0) {
                k = k * 1031 + a.getAtomMap();
            }
            key[i] = k;
        }
        int[] cls = rank(key);
        int ncls = count(cls);
        // Each round hashes an atom's own class with its sorted (neighbour class, bond type)
        // pairs. The class count cannot drop and is at most the atom count, so the loop ends once
        // a round leaves the count unchanged, after at most n rounds.
        while (true) {
            long[] k2 = new long[n];
            for (int i = 0; i < n; ++i) {
                long[] nk = new long[ctab[i].length];
                for (int j = 0; j < ctab[i].length; ++j) {
                    int bt = ((options & 0x02) != 0) ? (getBond(btab[i][j]).getFlags() & BOND_TYPE_MASK) : 0;
                    // The neighbour class is scaled by 16 before the bond type is added, and the
                    // type is masked below 16, so the two never mix. A neighbour index below 0
                    // would use n, one past the largest class.
                    nk[j] = (ctab[i][j] >= 0 ? cls[ctab[i][j]] : n) * 16L + bt;
                }
                Arrays.sort(nk);
                long h = cls[i];
                for (long x : nk) {
                    h = h * 1000003L + x + 1;
                }
                k2[i] = h;
            }
            int[] c2 = rank(k2, cls);
            int n2 = count(c2);
            cls = c2;
            if (n2 == ncls) {
                break;
            }
            ncls = n2;
        }
        // Copies only as many classes as gi holds. A shorter gi gets the first entries, and a
        // longer one keeps its tail unchanged.
        System.arraycopy(cls, 0, gi, 0, Math.min(n, gi.length));
        return ncls;
    }

    private static int[] rank(long[] key) {
        return rank(key, new int[key.length]);
    }

    /** Ranks by (previous class, key) so that the refinement never merges classes. */
    private static int[] rank(long[] key, int[] prev) {
        int n = key.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; ++i) {
            idx[i] = i;
        }
        // Ties in the previous class are broken by the key. The numbering below starts a new class
        // wherever either value changes, e.g. prev {0,0,1} and key {5,3,3} give {1,0,2}.
        Arrays.sort(idx, (x, y) -> prev[x] != prev[y] ? Integer.compare(prev[x], prev[y]) : Long.compare(key[x], key[y]));
        int[] r = new int[n];
        int c = -1;
        for (int i = 0; i < n; ++i) {
            if (i == 0 || prev[idx[i]] != prev[idx[i - 1]] || key[idx[i]] != key[idx[i - 1]]) {
                ++c;
            }
            r[idx[i]] = c;
        }
        return r;
    }

    /**
     * Gives 0 for an empty array, otherwise the largest class plus one.
     */
    private static int count(int[] cls) {
        int m = -1;
        for (int c : cls) {
            m = Math.max(m, c);
        }
        return m + 1;
    }

    // ---------------------------------------------------------------- geometry

    /** Returns the dimension (0, 2 or 3). */
    public int getDim() {
        return flags & DIM_MASK;
    }

    /** Sets the dimension. */
    public void setDim(int d) {
        // Only the low 2 bits are kept, so 3 is stored as is and 4 becomes 0.
        flags = (flags & ~DIM_MASK) | (d & DIM_MASK);
    }

    /** Returns the reference point of the structure: the center of its atom coordinates. */
    public DPoint3 getLocation() {
        return calcCenter();
    }

    /** Returns the center of the atom coordinates. */
    public DPoint3 calcCenter() {
        int n = getAtomCount();
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        // An empty graph has its center at the origin.
        return n == 0 ? new DPoint3(0., 0., 0.) : new DPoint3(x / n, y / n, z / n);
    }

    /** Stores the center of the atom coordinates in p and returns it. */
    public DPoint3 calcCenter(DPoint3 p) {
        DPoint3 c = calcCenter();
        p.x = c.x;
        p.y = c.y;
        p.z = c.z;
        return p;
    }

    /** Returns the two opposite corners (minimum, maximum) of the box enclosing the atoms. */
    public DPoint3[] getEnclosingCube() {
        DPoint3 min = new DPoint3(0., 0., 0.);
        DPoint3 max = new DPoint3(0., 0., 0.);
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            // The first atom seeds both corners; an empty graph gives both corners at the origin.
            if (i == 0) {
                min = new DPoint3(a.getX(), a.getY(), a.getZ());
                max = new DPoint3(a.getX(), a.getY(), a.getZ());
            } else {
                min.x = Math.min(min.x, a.getX());
                min.y = Math.min(min.y, a.getY());
                min.z = Math.min(min.z, a.getZ());
                max.x = Math.max(max.x, a.getX());
                max.y = Math.max(max.y, a.getY());
                max.z = Math.max(max.z, a.getZ());
            }
        }
        return new DPoint3[] {min, max};
    }

    /** Returns the center of the enclosing rectangle. */
    public DPoint3 calcOutRectCenter() {
        DPoint3[] c = getEnclosingCube();
        return new DPoint3((c[0].x + c[1].x) / 2, (c[0].y + c[1].y) / 2, (c[0].z + c[1].z) / 2);
    }

    /** Returns the width of the enclosing rectangle, rounded up. */
    public int calcWidth() {
        DPoint3[] c = getEnclosingCube();
        // Rounded up, e.g. a span of 3.2 gives 4 and a span of 0 gives 0.
        return (int) Math.ceil(c[1].x - c[0].x);
    }

    /** Returns the height of the enclosing rectangle, rounded up. */
    public int calcHeight() {
        DPoint3[] c = getEnclosingCube();
        return (int) Math.ceil(c[1].y - c[0].y);
    }

    /** Moves the graph so that its center goes to p. */
    public void moveTo(DPoint3 p) {
        // The center is taken once before any atom moves, so every atom is shifted by the same
        // vector.
        DPoint3 c = calcCenter();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.getX() + p.x - c.x, a.getY() + p.y - c.y, a.getZ() + p.z - c.z);
        }
    }

    /** Returns the average bond length, or 1.54 without bonds. */
    public double bondlength() {
        int n = getBondCount();
        if (n == 0) {
            return 1.54;
        }
        double s = 0;
        for (int i = 0; i < n; ++i) {
            s += getBond(i).getLength();
        }
        return s / n;
    }

    /** Returns the desired length of a bond of the given order between the two elements. */
    public double getDesiredLength(int atno1, int atno2, int order) {
        return MolBond.desiredLength(atno1, atno2, order, getDim());
    }

    /** Returns the desired length of the bond. */
    public double getDesiredLength(MolBond b) {
        return getDesiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType());
    }

    /** Transforms the atom coordinates. */
    public void transform(CTransform3D t) {
        transform(t, true);
    }

    /** Transforms the atom coordinates; incg is kept for overriding graphs. */
    public void transform(CTransform3D t, boolean incg) {
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = theAtoms[i];
            // A fresh point per atom is transformed in place and written back; incg is not read
            // here.
            DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
            t.transform(p);
            a.setXYZ(p.x, p.y, p.z);
        }
    }

    /**
     * Computes new coordinates in the given dimension: 0 clears them, 2 makes a 2D layout, 3 a
     * 3D model; the stereo configuration is kept. The options are not used by this layout.
     * @return false if the layout failed
     */
    public boolean clean(int dim, String opts) {
        // Dimension 0 zeroes every coordinate and always reports success.
        if (dim == 0) {
            for (int i = 0; i < getAtomCount(); ++i) {
                getAtom(i).setXYZ(0, 0, 0);
            }
            setDim(0);
            return true;
        }
        // Reactions and R-group molecules go through Cleaner. Other graphs are laid out by
        // CdkBridge, which does not receive opts.
        if (this instanceof RxnMolecule || this instanceof RgMolecule) {
            // component by component, with the reaction arrow placed between them
            return Cleaner.clean((Molecule) this, dim, opts);
        }
        return CdkBridge.layout(this, dim, null);
    }

    /**
     * Computes a 2D layout (or 3D model) keeping the atoms with the given indices in place.
     * @return false if the layout failed
     */
    public boolean partialClean(int dim, int[] fixed, String opts) {
        // opts is not passed to the layout.
        return CdkBridge.layout(this, dim, fixed);
    }

    /** Revalidates the properties that depend on coordinates (stereo from wedges). */
    public void revalidateCoordDependentProps() {
        changed();
    }

    // ---------------------------------------------------------------- chemistry basics

    /** Returns the formula of the graph (Hill order). */
    public String getFormula() {
        return ChemCalc.formula(this);
    }

    /** Whether valence checking is enabled. */
    public boolean isValenceCheckEnabled() {
        // The flag records "disabled", so the default flags of 0 leave checking on.
        return (flags & VALENCE_CHECK_OFF_FLAG) == 0;
    }

    /** Enables or disables valence checking. */
    public void setValenceCheckEnabled(boolean b) {
        flags = b ? (flags & ~VALENCE_CHECK_OFF_FLAG) : (flags | VALENCE_CHECK_OFF_FLAG);
    }

    /** Sets the valence check options. */
    public void setValenceCheckOptions(ValenceCheckOptions opts) {
        valenceCheckOptions = opts;
    }

    /** Returns the valence check options, or null for the defaults. */
    public ValenceCheckOptions getValenceCheckOptions() {
        return valenceCheckOptions;
    }

    /** Checks the valences of all atoms, if enabled. */
    public void valenceCheck() {
        if (!isValenceCheckEnabled()) {
            return;
        }
        for (int i = 0; i < getAtomCount(); ++i) {
            getAtom(i).valenceCheck();
        }
    }

    /** Whether some atom has a valence error. */
    public boolean hasValenceError() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /** Aromatizes with the general method. */
    public void aromatize() {
        aromatize(ChemCalc.AROM_GENERAL);
    }

    /** Aromatizes with the given method (1 general, 2 basic); 0 does nothing. */
    public void aromatize(int method) {
        if (method != 0 && ChemCalc.aromatize(this, method)) {
            changed();
        }
    }

    /** Aromatizes (true) or dearomatizes (false). */
    public void aromatize(boolean b) {
        if (b) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /** Converts aromatic bonds to alternating single and double bonds; false if not possible. */
    public boolean dearomatize() {
        boolean ok = ChemCalc.dearomatize(this);
        changed();
        return ok;
    }

    /** Returns the number of lone pairs of atom i from its valence electrons and bonds. */
    public int getLonePairCount(int i) {
        return ChemCalc.lonePairCount(getAtom(i));
    }

    /**
     * Adds the conserved quantities of the atom to the slots of a with the given sign: slot 0
     * charge, slot 1 atoms that are no element (pseudo, R-group, query), slot 2 implicit
     * hydrogens, then each element at slot atno + 2 (slot 3 is hydrogen).
     */
    public void sumConservedQuantities(MolAtom atom, int[] a, int sign) {
        // The charge is rounded to the nearest integer, e.g. 0.6 counts as 1.
        a[0] += sign * Math.round(atom.getCharge());
        // A negative implicit hydrogen count adds nothing.
        int h = Math.max(0, atom.getImplicitHcount());
        a[2] += sign * h;
        int z = atom.getAtno();
        // Elements 1..118 that fit in a go to slot atno + 2, e.g. carbon (6) to slot 8. An atno of
        // 0 or below, above 118, or past the array end counts in slot 1.
        if (z > 0 && z + 2 < a.length && z <= 118) {
            a[z + 2] += sign;
        } else {
            a[1] += sign;
        }
    }

    // ---------------------------------------------------------------- stereo

    /** Whether the graph is marked absolute (chiral flag). */
    public boolean isAbsStereo() {
        return (flags & ABS_STEREO_FLAG) != 0;
    }

    /** Sets the absolute stereo (chiral) flag. */
    public void setAbsStereo(boolean c) {
        flags = c ? (flags | ABS_STEREO_FLAG) : (flags & ~ABS_STEREO_FLAG);
    }

    /** Only the first atom of a stereo bond carries its wedge. */
    public boolean isOnlyFirstAtomInStereoCalculation() {
        return true;
    }

    /** Returns the parity of atom i by atom indices: 0 none, 1 odd, 2 even, 3 either. */
    public int getParity(int i) {
        return StereoCalc.parity(this, i, false);
    }

    /** Returns the parity of atom i by the order of its ligands. */
    public int getLocalParity(int i) {
        return StereoCalc.parity(this, i, true);
    }

    /** Returns the CIP chirality of atom i: 0 none, 16 R, 32 S. */
    public int getChirality(int i) {
        return StereoCalc.chirality(this, i);
    }

    /** Returns the E/Z configuration of the double bond by CIP priorities. */
    public EZConfiguration getEZStereo(MolBond b) {
        // Without coordinates no stereo is computed, and the bond reads as NONE.
        int ct = (getDim() == 0) ? 0 : StereoCalc.stereo2(this, b, null, null, true);
        if (ct == StereoCalc.CT_EITHER) {
            return EZConfiguration.E_OR_Z;
        }
        if (ct == 0) {
            return EZConfiguration.NONE;
        }
        int i = indexOf(b);
        // A bond not in this graph gets no CIP label and reads as NONE.
        String d = i < 0 ? null : CdkBridge.cipBondLabels(this)[i];
        if ("E".equals(d)) {
            return EZConfiguration.E;
        }
        if ("Z".equals(d)) {
            return EZConfiguration.Z;
        }
        return EZConfiguration.NONE;
    }

    /** Tidies stereo bonds: wedges not starting at a stereo center are made plain. */
    public boolean stereoClean() {
        return StereoCalc.stereoClean(this);
    }

    // ---------------------------------------------------------------- R-groups, link nodes

    /** Returns the largest R-group attachment point order among the atoms. */
    public int getMaxRgroupAttachmentPointOrder() {
        int m = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            m = Math.max(m, getAtom(i).getRgroupAttachmentPointOrder());
        }
        return m;
    }

    /**
     * Whether atom i can be a link node with the given outer ligands (ligand indices of the atom,
     * -1 for none): an atom with at least two bonds needs two distinct existing ligands, a
     * terminal or lone atom none.
     */
    public boolean isValidLinkNode(int i, int o1, int o2) {
        int n = getAtom(i).getBondCount();
        // Example: with 3 bonds, (0, 2) is valid but (1, 1) and (0, -1) are not; with 1 bond only
        // (-1, -1) is valid.
        if (n < 2) {
            return o1 == -1 && o2 == -1;
        }
        return o1 != o2 && o1 >= 0 && o1 < n && o2 >= 0 && o2 < n;
    }

    /**
     * Sets the default outer ligands of a link node: its two ring neighbours if exactly two of its
     * bonds are ring bonds, else its first two ligands; none for an atom with fewer than two bonds.
     */
    public void setLinkNodeDefaultOuters(MolAtom a) {
        int n = a.getBondCount();
        int o1 = n >= 2 ? 0 : -1;
        int o2 = n >= 2 ? 1 : -1;
        int[] ring = new int[n];
        int nr = 0;
        // k is the ligand index in the atom's own bond list. Bonds outside this graph are never
        // counted as ring bonds here.
        for (int k = 0; k < n; ++k) {
            int bi = indexOf(a.getBond(k));
            if (bi >= 0 && isRingBond(bi)) {
                ring[nr++] = k;
            }
        }
        // With 0, 1, or 3 or more ring bonds, the first two ligands remain.
        if (nr == 2) {
            o1 = ring[0];
            o2 = ring[1];
        }
        a.setLinkNodeOuterAtom(0, o1);
        a.setLinkNodeOuterAtom(1, o2);
    }

    @Override
    public String toString() {
        // Uses the identity hash, not the content, so equal structures print differently.
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Map used by subclasses to index objects by identity. */
    static <K, V> Map<K, V> identityMap() {
        return new IdentityHashMap<K, V>();
    }
}
