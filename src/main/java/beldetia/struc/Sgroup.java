package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structural group (S-group): a set of atoms of a molecule with a common meaning, such as an
 * abbreviation, a repeating unit of a polymer, a component of a mixture or attached data.
 * <p>
 * The S-group keeps its own atom list; the atoms are owned by the parent molecule, which also
 * keeps the list of its S-groups ({@link Molecule#addSgroup}). S-groups form a hierarchy through
 * their parent and child S-groups, and may carry brackets, a subscript and a superscript.
 */
public class Sgroup {

    /** Type codes, see {@link #getType()}. */
    public static final int ST_SUPERATOM = 0;
    public static final int ST_MULTIPLE = 1;
    public static final int ST_SRU = 2;
    public static final int ST_MONOMER = 3;
    public static final int ST_MER = 4;
    public static final int ST_COPOLYMER = 5;
    public static final int ST_CROSSLINK = 6;
    public static final int ST_MODIFICATION = 7;
    public static final int ST_MIXTURE = 8;
    public static final int ST_FORMULATION = 9;
    public static final int ST_DATA = 10;
    public static final int ST_ANY = 11;
    public static final int ST_GENERIC = 12;
    public static final int ST_COMPONENT = 13;
    public static final int ST_MULTICENTER = 14;
    public static final int ST_GRAFT = 15;
    public static final int ST_AMINOACID = 16;

    /** Copolymer subtypes, see {@link #getSubType()}. */
    public static final int SST_NONE = 0;
    public static final int SST_ALTERNATING = 1;
    public static final int SST_RANDOM = 2;
    public static final int SST_BLOCK = 3;

    /** Connectivity values of polymer S-groups: unknown, head-to-head, head-to-tail, either. */
    public static final int SCN_NONE = 0;
    public static final int SCN_HEAD_TO_HEAD = 1;
    public static final int SCN_HEAD_TO_TAIL = 2;
    public static final int SCN_EITHER_UNKNOWN = 3;

    /** Charge shown on the atoms or on the brackets. */
    public static final int CHARGE_ON_ATOMS = 1;
    public static final int CHARGE_ON_GROUP = 2;

    /**
     * Expansion states: not expandable, contracted, expanded, and expanded only for the GUI
     * (contracted in the stored form).
     */
    public static final int XSTATE_NONE = 0;
    public static final int XSTATE_C = 1;
    public static final int XSTATE_X = 2;
    public static final int XSTATE_XC = 3;

    /** Sort modes of {@link #sort(Sgroup[], int)}. */
    public static final int SORT_CHILD_PARENT = 1;
    public static final int SORT_PARENT_CHILD = 2;

    private Molecule parentMolecule;
    private final int type;
    private int subType;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private Sgroup parentSgroup;
    private final List<Sgroup> children = new ArrayList<Sgroup>();
    private ArrayList<MBracket> brackets = new ArrayList<MBracket>();
    private String subscript;
    private String superscript;
    private int connectivity;
    private int chargeLocation = CHARGE_ON_ATOMS;
    private int xstate = XSTATE_NONE;
    private boolean removable = true;

    /**
     * Creates an S-group of the given type code ({@code ST_*}). The group is not added to the
     * molecule: call {@link Molecule#addSgroup} for that.
     */
    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    /** Creates a generic S-group without a parent molecule. */
    public Sgroup() {
        this(null, ST_GENERIC);
    }

    /** The integer type code ({@code ST_*}). */
    public int getType() {
        return type;
    }

    public SgroupType getSgroupType() {
        return SgroupType.getType(type, 0);
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    /** Re-parents the S-group; used by the molecule when it moves or clones S-groups. */
    public void setParentMolecule(Molecule m) {
        this.parentMolecule = m;
    }

    // ----- atoms

    /** Adds an atom to the group (no-op when it is already there). */
    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    /** Removes an atom from the group. */
    public void removeAtom(MolAtom a) {
        atoms.remove(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    /** Index of the atom in the group, or -1. */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /** Index of a bond among the group's inner bonds ({@link #getBondArray()}), or -1. */
    public int indexOf(MolBond b) {
        return Arrays.asList(getBondArray()).indexOf(b);
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    public boolean hasAtom(MolAtom a) {
        return contains(a);
    }

    /** Tells whether every atom of the other group is in this one. */
    public boolean containsAllAtomsOf(Sgroup sg) {
        return atoms.containsAll(sg.atoms);
    }

    /** A group is empty if it has no atoms. */
    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /** Removes all atoms of the group. */
    protected void removeAllAtoms() {
        atoms.clear();
    }

    /**
     * The bonds between two atoms of the group, in the order they are met walking the atoms.
     */
    public MolBond[] getBondArray() {
        Set<MolAtom> in = new HashSet<MolAtom>(atoms);
        Set<MolBond> list = new LinkedHashSet<MolBond>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (in.contains(b.getOtherAtom(a))) {
                    list.add(b);
                }
            }
        }
        return list.toArray(new MolBond[0]);
    }

    /** Removes the inner bonds of the group from the group's atoms and the parent molecule. */
    public void removeBonds() {
        for (MolBond b : getBondArray()) {
            if (parentMolecule != null && parentMolecule.contains(b)) {
                parentMolecule.removeBond(b);
            }
        }
    }

    /** Bonds with exactly one atom in the group. */
    public MolBond[] findCrossingBonds() {
        Set<MolAtom> in = new HashSet<MolAtom>(atoms);
        List<MolBond> list = new ArrayList<MolBond>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (!in.contains(b.getOtherAtom(a)) && !list.contains(b)) {
                    list.add(b);
                }
            }
        }
        return list.toArray(new MolBond[0]);
    }

    /** For each crossing bond, the end that lies in the group. */
    public MolAtom[] getCrossingAtoms(MolBond[] crossingBonds) {
        MolAtom[] r = new MolAtom[crossingBonds.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = contains(crossingBonds[i].getAtom1()) ? crossingBonds[i].getAtom1()
                    : crossingBonds[i].getAtom2();
        }
        return r;
    }

    /**
     * The group's atoms with their inner bonds, as a selection view on the parent molecule.
     */
    public MoleculeGraph getSgroupGraph() {
        SelectionMolecule g = new SelectionMolecule();
        for (MolAtom a : atoms) {
            g.add(a);
        }
        for (MolBond b : getBondArray()) {
            g.add(b);
        }
        return g;
    }

    /** Replaces the group's atoms with those of the graph. */
    public void setSgroupGraph(MoleculeGraph g) {
        atoms.clear();
        for (int i = 0; i < g.getAtomCount(); i++) {
            add(g.getAtom(i));
        }
    }

    /** Tells whether some atom of the group is in the selection. */
    public boolean isPartSelected(MoleculeGraph selection) {
        for (MolAtom a : atoms) {
            if (selection.contains(a)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPartSelected(SelectionMolecule selection) {
        return isPartSelected((MoleculeGraph) selection);
    }

    /** Tells whether the group has atoms and all of them are in the selection. */
    public boolean isTotalSelected(MoleculeGraph selection) {
        if (atoms.isEmpty()) {
            return false;
        }
        for (MolAtom a : atoms) {
            if (!selection.contains(a)) {
                return false;
            }
        }
        return true;
    }

    /** Sum of the charges of the group's atoms. */
    public int getTotalCharge() {
        int c = 0;
        for (MolAtom a : atoms) {
            c += a.getCharge();
        }
        return c;
    }

    // ----- hierarchy

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /** Makes sg a child of this group (and this group its parent). */
    public void addChildSgroup(Sgroup sg) {
        if (sg.parentSgroup != null && sg.parentSgroup != this) {
            sg.parentSgroup.children.remove(sg);
        }
        sg.parentSgroup = this;
        if (!children.contains(sg)) {
            children.add(sg);
        }
    }

    public void removeChildSgroup(Sgroup sg) {
        if (children.remove(sg)) {
            sg.parentSgroup = null;
        }
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    /** Tells whether sg is a (direct or indirect) ancestor of this group. */
    public boolean isDescendantOf(Sgroup sg) {
        for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
            if (p == sg) {
                return true;
            }
        }
        return false;
    }

    // ----- brackets and labels

    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public boolean hasBrackets() {
        return !brackets.isEmpty();
    }

    /** Adds a bracket; it joins the document of the molecule if the group is in one. */
    public void addBracket(MBracket b) {
        brackets.add(b);
        joinBrackets(document(), true);
    }

    /** Removes the brackets (from the document too), so that new ones can be added. */
    public void initBrackets() {
        joinBrackets(document(), false);
        brackets = new ArrayList<MBracket>();
    }

    /** Adds the brackets to the document d (join) or removes them from it; d may be null. */
    void joinBrackets(MDocument d, boolean join) {
        for (MBracket b : brackets) {
            if (d != null && !join) {
                d.removeObject(b);
            } else if (d != null && !d.contains(b)) {
                d.addObject(b);
            }
        }
    }

    /** The document of the parent molecule if the group is in it, else null. */
    private MDocument document() {
        boolean in = parentMolecule != null && parentMolecule.indexOf(this) >= 0;
        return in ? parentMolecule.getDocument() : null;
    }

    /** Brackets are shown for groups that have them and are visible. */
    public boolean isBracketVisible() {
        return hasBrackets() && isVisible();
    }

    /** Tells whether the bond crosses the brackets of the group. */
    public boolean isBracketCrossingBond(MolBond b) {
        return hasBrackets() && contains(b.getAtom1()) != contains(b.getAtom2());
    }

    public String getSubscript() {
        return subscript == null ? "" : subscript;
    }

    public void setSubscript(String s) {
        this.subscript = s;
    }

    public String getSuperscript() {
        return superscript == null ? "" : superscript;
    }

    public void setSuperscript(String s) {
        this.superscript = s;
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        this.connectivity = c;
    }

    /** Where the charge is shown: {@link #CHARGE_ON_ATOMS} or {@link #CHARGE_ON_GROUP}. */
    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int loc) {
        this.chargeLocation = loc;
    }

    public void setChargeLocation(Integer loc) {
        setChargeLocation(loc.intValue());
    }

    public int getXState() {
        return xstate;
    }

    public void setXState(int x) {
        this.xstate = x;
    }

    /** Groups are visible unless a subclass hides them. */
    public boolean isVisible() {
        return true;
    }

    /** Tells whether the group may be ungrouped. */
    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean r) {
        this.removable = r;
    }

    // ----- copying

    /**
     * Creates a copy of the group for molecule m. The atoms are mapped through atomMap
     * (original to clone); a null map keeps the same atom objects. Brackets are cloned; the
     * parent and children are not set.
     */
    public Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        Sgroup sg = SgroupFactory.createSgroup(m, getSgroupType());
        copyPropertiesTo(sg, atomMap);
        return sg;
    }

    /** Copies the atoms (through atomMap) and the common properties into sg. */
    protected void copyPropertiesTo(Sgroup sg, Map<MolAtom, MolAtom> atomMap) {
        sg.subType = subType;
        for (MolAtom a : atoms) {
            MolAtom c = atomMap == null ? a : atomMap.get(a);
            if (c != null) {
                sg.atoms.add(c);
            }
        }
        sg.brackets = new ArrayList<MBracket>();
        for (MBracket b : brackets) {
            MBracket c = b.clone();
            sg.brackets.add(c);
        }
        sg.subscript = subscript;
        sg.superscript = superscript;
        sg.connectivity = connectivity;
        sg.chargeLocation = chargeLocation;
        sg.xstate = xstate;
        sg.removable = removable;
    }

    /**
     * Sorts S-groups: {@link #SORT_PARENT_CHILD} puts larger (enclosing) groups first,
     * {@link #SORT_CHILD_PARENT} puts smaller ones first. Ties keep their order.
     */
    public static void sort(Sgroup[] sgroups, int mode) {
        Comparator<Sgroup> bySize = Comparator.comparingInt(Sgroup::getAtomCount);
        Arrays.sort(sgroups, mode == SORT_CHILD_PARENT ? bySize : bySize.reversed());
    }

    // ----- raw structure edits for expansion and contraction (same package access)

    /** Removes the atom and its bonds from the molecule without S-group bookkeeping. */
    protected static void detachAtom(Molecule m, MolAtom a) {
        m.removeAtom(a, 0);
    }

    /** Removes the bond from the molecule without S-group bookkeeping. */
    protected static void detachBond(Molecule m, MolBond b) {
        m.removeBond(b, 0);
    }

    @Override
    public String toString() {
        return getSgroupType().name() + (subscript == null ? "" : " " + subscript) + " " + atoms.size()
                + " atoms";
    }
}
