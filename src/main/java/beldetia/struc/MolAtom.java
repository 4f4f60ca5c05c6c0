package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Atom of a molecule graph: element (or special node such as an R-atom, atom list or pseudo atom),
 * charge, isotope, radical, coordinates, hydrogen data, query data, stereo flags and the list of
 * its bonds. The lowest three bits of the flag word hold the parity
 * ({@link StereoConstants#PARITY_MASK}).
 */
public class MolAtom implements Serializable, Cloneable, StereoConstants {

    private static final long serialVersionUID = -6521436498417095522L;

    /** Special atomic numbers above the elements. */
    public static final int LIST = 128;
    public static final int NOTLIST = 129;
    /** Lone pair. */
    public static final int LP = 130;
    /** Any atom (A). */
    public static final int ANY = 131;
    /** Any atom except carbon and hydrogen (Q). */
    public static final int HETERO = 132;
    /** Star atom (*), for example a polymer end. */
    public static final int STAR = 133;
    /** R-atom: its R-group number is {@link #getRgroup()}. */
    public static final int RGROUP = 134;
    /** Atom standing for a contracted S-group. */
    public static final int SGROUP = 135;
    /** Pseudo atom: its label is the alias string. */
    public static final int PSEUDO = 136;
    /** Center of a multicenter (position variation) bond. */
    public static final int MULTICENTER = 137;
    /** R-group attachment point: its order is {@link #getRgroupAttachmentPointOrder()}. */
    public static final int RGROUP_ATTACHMENT = 138;

    /** Options of {@link #isImplicitizableH(int)}: which hydrogens may still be implicit. */
    public static final int ISOTOPIC_H = 1;
    public static final int CHARGED_H = 2;
    public static final int RADICAL_H = 4;
    public static final int MAPPED_H = 8;
    public static final int H_H = 16;
    public static final int WEDGED_H = 32;
    public static final int ALL_H = 0x7fff;

    /** Atom flag bit set by the valence check when the atom has a valence error. */
    public static final int VALENCE_ERROR_FLAG = 0x8000;
    /** Atom flag bit: the atom is selected in the editor. */
    private static final int SELECTED_FLAG = 0x20000;

    /** Parent graph; the graph classes of this package set it directly. */
    MoleculeGraph parentGraph;
    /** Cached index in the parent graph. */
    int index = -1;

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    private double x;
    private double y;
    private double z;
    private int flags;
    private int atomMap;
    private String aliasstr;
    private String extraLabel;
    private int[] list;
    private int rgroup;
    private int rgroupAttachmentPointOrder;
    private MolBond[] bonds = new MolBond[4];
    private int bondCount;
    private int ihcount;
    private boolean ihValid;
    /**
     * -1 means no user valence, and the element table is used.
     */
    private int valenceProp = -1;
    private String queryString;
    private Map<String, Object> qprops;
    private Map<String, Object> properties;
    /**
     * Transient fields are null after deserialization; the temporary object methods handle a null
     * map.
     */
    private transient Map<String, Object> tempObjects;
    private int setSeq;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int reactionStereo;
    private int hybridization;
    private int electronProp;
    private int attach;
    private transient Sgroup attachParentSgroup;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int[] linkOuters = {-1, -1};
    private int queryAromaticity;
    /**
     * NaN means no angle has been set.
     */
    private double chargeAngle = Double.NaN;
    private String leftName;
    private String rightName;
    private int residueType;
    private int residueSeq;
    private transient Object bicycloStereo;
    private boolean specIsotopeSymbolPreferred;
    private transient double[] corners;

    /**
     * Creates an atom of the given element (or special atomic number) at the origin.
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Creates an atom at the given location.
     */
    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates an unknown (atomic number 0) atom at the origin.
     */
    public MolAtom() {
        this(0);
    }

    // ---- graph links ----

    /**
     * Returns the graph that owns this atom, or null.
     */
    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /**
     * Registers a bond of this atom. Only the owning graph calls this.
     */
    void addBondRef(MolBond b) {
        if (bondCount == bonds.length) {
            // Capacity doubles when full (4, 8, 16, ...); the max keeps it at least 4.
            bonds = Arrays.copyOf(bonds, Math.max(4, 2 * bondCount));
        }
        bonds[bondCount++] = b;
        // The implicit H count depends on the bonds, so it is recomputed on the next read.
        ihValid = false;
    }

    /**
     * Unregisters a bond of this atom. Only the owning graph calls this.
     */
    void removeBondRef(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i] == b) {
                // Shifts the tail left over the removed bond and nulls the freed slot so no stale
                // reference stays. Only the first occurrence of b goes, and a bond not in the list
                // changes nothing.
                System.arraycopy(bonds, i + 1, bonds, i, bondCount - i - 1);
                bonds[--bondCount] = null;
                ihValid = false;
                return;
            }
        }
    }

    public int getBondCount() {
        return bondCount;
    }

    public MolBond getBond(int i) {
        // Slots between bondCount and the capacity hold null, so the bound is checked against
        // bondCount. A negative index fails in the array access.
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return bonds[i];
    }

    public MolBond[] getBondArray() {
        // The copy is trimmed to the bond count, so it holds no null slots.
        return Arrays.copyOf(bonds, bondCount);
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     */
    public MolAtom getLigand(int i) {
        return getBond(i).getOtherAtom(this);
    }

    public int getLigandCount() {
        return bondCount;
    }

    public MolAtom[] getLigands() {
        MolAtom[] a = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; i++) {
            a[i] = bonds[i].getOtherAtom(this);
        }
        return a;
    }

    /**
     * Returns the index of the given ligand in the bond list, or -1.
     */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getOtherAtom(this) == a) {
                // With two bonds to the same atom, the first one's index is returned.
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the bond between this atom and a, or null.
     */
    public MolBond getBondTo(MolAtom a) {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = bonds[i];
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom a) {
        return getBondTo(a) != null;
    }

    /**
     * Moves the bond to ligand a to position i-1 of the bond list (i counted from 1). Returns false
     * if a is not a ligand or i is out of range.
     */
    public boolean setLigandOrder(int i, MolAtom a) {
        int from = getLigandIndex(a);
        int to = i - 1;
        if (from < 0 || to < 0 || to >= bondCount) {
            return false;
        }
        // i counts from 1. Moving d (index 3) to i = 1 in [a, b, c, d] shifts a..c right by one
        // and gives [d, a, b, c]; moving a bond backward shifts the others left instead. The
        // implicit H count is kept because the set of bonds does not change.
        MolBond b = bonds[from];
        if (from < to) {
            System.arraycopy(bonds, from + 1, bonds, from, to - from);
        } else {
            System.arraycopy(bonds, to, bonds, to + 1, from - to);
        }
        bonds[to] = b;
        return true;
    }

    /**
     * Returns true if the atom has at most one ligand.
     */
    public boolean isTerminalAtom() {
        // An isolated atom counts as terminal too.
        return bondCount <= 1;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; i++) {
            if (bonds[i].getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if both atoms have bonds of the same types, counted with multiplicity.
     */
    public boolean haveSimilarBonds(MolAtom a) {
        if (a.bondCount != bondCount) {
            return false;
        }
        // The sorted type lists compare the bonds as multisets, so their order in each atom does
        // not matter.
        int[] t1 = new int[bondCount];
        int[] t2 = new int[bondCount];
        for (int i = 0; i < bondCount; i++) {
            t1[i] = bonds[i].getType();
            t2[i] = a.bonds[i].getType();
        }
        Arrays.sort(t1);
        Arrays.sort(t2);
        return Arrays.equals(t1, t2);
    }

    /**
     * Creates an R-group attachment point bonded to this atom, adds both to the parent graph (if
     * any) and places it one bond length away from the other ligands.
     * @param order the attachment point order (1, 2, ...)
     * @param bondType type of the new bond
     * @return the attachment point atom
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        double[] w = new double[3];
        bondweights(w, null);
        double len = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
        // With no ligands, or ligand directions that cancel, the attachment point goes along +x.
        double dx = (len < 1e-6) ? 1 : -w[0] / len;
        double dy = (len < 1e-6) ? 0 : -w[1] / len;
        double dz = (len < 1e-6) ? 0 : -w[2] / len;
        // The new atom lies 1.54 away, opposite the summed ligand directions. A single ligand in
        // the +x direction puts it at x - 1.54.
        MolAtom ap = new MolAtom(RGROUP_ATTACHMENT, x + 1.54 * dx, y + 1.54 * dy, z + 1.54 * dz);
        ap.setRgroupAttachmentPointOrder(order);
        MolBond b = new MolBond(this, ap, bondType);
        // Inside a graph, both the atom and the bond go through the graph's add. Without a graph,
        // the bond is registered on both atoms here so they still list each other as ligands.
        if (parentGraph != null) {
            parentGraph.add(ap);
            parentGraph.add(b);
        } else {
            addBondRef(b);
            ap.addBondRef(b);
        }
        return ap;
    }

    /**
     * Computes the sum of the unit vectors pointing from the atom to its ligands, after applying
     * the transformation t (if not null) to the coordinates.
     * @param w the output array (x, y, z)
     * @param t transformation, or null
     */
    public void bondweights(double[] w, CTransform3D t) {
        // The output is accumulated, so it starts at zero.
        w[0] = 0;
        w[1] = 0;
        w[2] = 0;
        // getLocation returns a new point, so transforming it leaves the atom's coordinates
        // unchanged.
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        for (int i = 0; i < bondCount; i++) {
            DPoint3 q = getLigand(i).getLocation();
            if (t != null) {
                t.transform(q);
            }
            double dx = q.x - p.x;
            double dy = q.y - p.y;
            double dz = q.z - p.z;
            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A ligand at the same place has no direction and is skipped rather than divided by
            // zero.
            if (r > 1e-9) {
                w[0] += dx / r;
                w[1] += dy / r;
                w[2] += dz / r;
            }
        }
    }

    // ---- element, charge, isotope ----

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        if (this.atno != atno) {
            this.atno = atno;
            // A list is kept only while the atom is a list or not-list atom.
            if (atno != LIST && atno != NOTLIST) {
                list = null;
            }
        }
    }

    /**
     * Returns the element symbol, or the label of a special atom (list, R-atom, pseudo atom...).
     */
    public String getSymbol() {
        switch (atno) {
            case RGROUP:
                // Without a group number the label is just "R".
                return "R" + (rgroup > 0 ? String.valueOf(rgroup) : "");
            case PSEUDO:
                return (aliasstr != null) ? aliasstr : "";
            case LIST:
            case NOTLIST:
                return getListString();
            default:
                // D and T are used only for hydrogen with mass number 2 or 3 and the preference
                // set.
                if (atno == 1 && specIsotopeSymbolPreferred && (massno == 2 || massno == 3)) {
                    return (massno == 2) ? "D" : "T";
                }
                return PeriodicSystem.getSymbol(atno);
        }
    }

    private String getListString() {
        // A not-list starts with "!", and the members follow, separated by commas. A null list
        // gives "" or "!".
        StringBuilder sb = new StringBuilder(atno == NOTLIST ? "!" : "");
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(PeriodicSystem.getSymbol(list[i]));
            }
        }
        return sb.toString();
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
    }

    public boolean hasCharge() {
        return charge != 0;
    }

    public boolean hasSameCharge(int c) {
        return charge == c;
    }

    /**
     * Returns the mass number (0 for the natural isotope mixture).
     */
    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
    }

    /**
     * Returns the mass of the atom: of the isotope if the mass number is set, otherwise the
     * standard atomic weight. Special atoms weigh nothing.
     */
    public double getMass() {
        // Atomic numbers outside the element range, the special nodes among them, have mass 0.
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return 0;
        }
        return (massno > 0) ? PeriodicSystem.getMass(atno, massno) : PeriodicSystem.getMass(atno);
    }

    /**
     * Prefers the D and T symbols for hydrogen isotopes.
     */
    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    // ---- radicals ----

    /**
     * Returns the radical state as the int value of {@link AtomProperty.Radical}.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
    }

    public AtomProperty.Radical getRadicalValue() {
        return AtomProperty.Radical.forIntValue(radical);
    }

    public void setRadicalValue(AtomProperty.Radical r) {
        setRadical(r.getIntValue());
    }

    /**
     * Returns the number of unpaired electrons (the valence used up by the radical state).
     */
    public int getRadicalCount() {
        return getRadicalValue().getElectronCount();
    }

    // ---- coordinates ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns a new point holding the coordinates.
     */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    /**
     * Copies the coordinates into p and returns it.
     */
    public DPoint3 getLocation(DPoint3 p) {
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /**
     * Stores the screen rectangle of the atom label (north-west and south-east corners).
     */
    public void setCorners(double nwx, double nwy, double sex, double sey) {
        corners = new double[] {nwx, nwy, sex, sey};
    }

    /**
     * Returns the label rectangle set by {@link #setCorners}, or null.
     */
    public double[] getCorners() {
        // This is a copy, so changing the returned array does not move the stored rectangle.
        return (corners == null) ? null : corners.clone();
    }

    // ---- flags, map, selection ----

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /**
     * Sets the flag bits selected by the mask to the corresponding bits of f.
     */
    public void setFlags(int f, int mask) {
        // Bits outside the mask keep their value: flags 1010, f 0101 and mask 0011 give 1001.
        flags = (flags & ~mask) | (f & mask);
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public boolean isSelected() {
        return (flags & SELECTED_FLAG) != 0;
    }

    public void setSelected(boolean s) {
        setFlags(s ? SELECTED_FLAG : 0, SELECTED_FLAG);
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    // ---- labels ----

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    /**
     * Returns true for a pseudo atom (a labelled node without element).
     */
    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /** Left name of an S-group atom (shown when the abbreviation is drawn to the left). */
    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String s) {
        rightName = s;
    }

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    // ---- R-groups, lists, link nodes ----

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getRgroupAttachmentPointOrder() {
        return rgroupAttachmentPointOrder;
    }

    /** Sets the attachment point order; on an element atom the attachment takes one valence. */
    public void setRgroupAttachmentPointOrder(int o) {
        rgroupAttachmentPointOrder = o;
        // calcImplicitHcount counts a set attachment point as one bond order, so the count is
        // recomputed.
        invalidateImplicitH();
    }

    /**
     * Returns the elements of an atom list (or not-list), or null.
     */
    public int[] getList() {
        return list;
    }

    /**
     * Makes the atom a list atom of the given elements; a null or empty array clears the list.
     * The atomic number becomes {@link #LIST} unless it is already {@link #NOTLIST}.
     */
    public void setList(int[] l) {
        setList(l, (l == null) ? 0 : l.length);
    }

    /**
     * Makes the atom a list atom of the first n elements of l.
     */
    public void setList(int[] l, int n) {
        // Clearing the list also turns a list or not-list atom into an unknown atom (0).
        if (l == null || n == 0) {
            list = null;
            if (atno == LIST || atno == NOTLIST) {
                atno = 0;
            }
            return;
        }
        // The copy keeps later changes to l out of the atom; an n larger than l.length pads with 0
        // entries.
        list = Arrays.copyOf(l, n);
        // A not-list stays a not-list; any other atom becomes a list atom.
        if (atno != NOTLIST) {
            atno = LIST;
        }
    }

    /**
     * Returns true for a link node (repetition range other than 1..1).
     */
    public boolean isLinkNode() {
        // A minimum other than 1 is enough, so a 0..1 range is a link node too.
        return maxRepetitions > 1 || minRepetitions != 1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer atom of a link node, or -1 if not set.
     */
    public int getLinkNodeOuterAtom(int i) {
        // Only 0 and 1 are valid; any other i throws ArrayIndexOutOfBoundsException.
        return linkOuters[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkOuters[i] = ligandIndex;
    }

    /**
     * Returns the R-group attachment flags of an R-group member atom: 1 first attachment, 2
     * second, 3 both, 0 none.
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    /**
     * Returns the S-group whose attachment atom this atom is, or null.
     */
    public Sgroup getAttachParentSgroup() {
        return attachParentSgroup;
    }

    public void setAttachParentSgroup(Sgroup sg) {
        attachParentSgroup = sg;
    }

    public void setAttachParentSgroup(SuperatomSgroup sg) {
        attachParentSgroup = sg;
    }

    // ---- query data ----

    /**
     * Returns true if the atom is a query atom: a generic or list atom, or one with a query string
     * or query properties.
     */
    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
                || queryString != null || hasQProps();
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String s) {
        // An empty string is stored as null so it does not make the atom a query atom.
        queryString = (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Sets the query string from its string form (null clears it).
     */
    public void setQueryString(Object s) {
        setQueryString((s == null) ? null : s.toString());
    }

    /**
     * Returns the query aromaticity: 1 aromatic, 2 aliphatic, 3 aromatic or in a multiple bond
     * (SMARTS of an unsaturated atom), 0 any.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    /**
     * Returns a query property value (Integer or String), or null.
     */
    public Object getQProp(String key) {
        return (qprops == null) ? null : qprops.get(key);
    }

    /**
     * Returns a query property as int; -1 if missing or not a number.
     */
    public int getQPropAsInt(String key) {
        Object v = getQProp(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sets a query property; a null value removes it.
     */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                // The map is dropped once empty, as clearQProps does.
                qprops.remove(key);
                if (qprops.isEmpty()) {
                    qprops = null;
                }
            }
            return;
        }
        if (qprops == null) {
            // Insertion order is kept, and getQueryLabel lists the properties in that order.
            qprops = new LinkedHashMap<>();
        }
        qprops.put(key, value);
    }

    public void setQProp(String key, int value) {
        setQProp(key, (Object) value);
    }

    public void setQProp(String key, String value) {
        setQProp(key, (Object) value);
    }

    public boolean hasQProps() {
        return qprops != null && !qprops.isEmpty();
    }

    public boolean isQProp() {
        return hasQProps();
    }

    public Set<String> getQPropNameSet() {
        return (qprops == null) ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(qprops.keySet());
    }

    public String[] getQPropNames() {
        return getQPropNameSet().toArray(new String[0]);
    }

    public void clearQProps() {
        qprops = null;
    }

    /**
     * Drops the count query properties that the atom's bonds already make unsatisfiable (after
     * bonds were added, e.g. when fragments are joined): a substitution count ("s") or degree
     * ("D") below the number of heavy neighbours, a connectivity ("X") below the number of
     * bonds, or a total hydrogen count ("H") that the element's valence cannot take.
     */
    public void qpropCheck() {
        if (qprops == null) {
            return;
        }
        // Heavy neighbours are all ligands minus the explicit hydrogens.
        int heavy = bondCount - getExplicitHcount();
        dropIfBelow("s", heavy);
        dropIfBelow("D", heavy);
        dropIfBelow("X", bondCount);
        Object h = qprops.get("H");
        if (h instanceof Number && atno > 0 && atno <= PeriodicSystem.getElementCount()) {
            int max = PeriodicSystem.getMaxValence(atno, charge);
            // Explicit hydrogens are single bonds, so subtracting their count leaves the orders to
            // heavy neighbours. With a maximum valence of 4, one double bond and one explicit H
            // give 6 / 2 - 1 = 2. An "H" of 3 is then dropped because 3 + 2 > 4.
            int heavyOrders = twicesumbonds(true, false) / 2 - getExplicitHcount();
            // A negative maximum is taken as unknown and keeps the property.
            if (max >= 0 && ((Number) h).intValue() + heavyOrders > max) {
                qprops.remove("H");
            }
        }
        if (qprops.isEmpty()) {
            qprops = null;
        }
    }

    private void dropIfBelow(String key, int n) {
        Object v = qprops.get(key);
        // Negative values and values that are not numbers are never dropped.
        if (v instanceof Number && ((Number) v).intValue() >= 0 && ((Number) v).intValue() < n) {
            qprops.remove(key);
        }
    }

    /**
     * Returns the query label shown beside the atom: the query string if set, otherwise the query
     * properties and aromaticity, e.g. "H2,R1,a"; "" if the atom has no query data.
     */
    public String getQueryLabel() {
        if (queryString != null) {
            return queryString;
        }
        StringBuilder sb = new StringBuilder();
        if (qprops != null) {
            for (Map.Entry<String, Object> e : qprops.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Key and value are joined directly, so "H" and 2 give "H2".
                sb.append(e.getKey()).append(e.getValue());
            }
        }
        // Only 1 and 2 get a letter; 3 and 0 add nothing.
        if (queryAromaticity == 1 || queryAromaticity == 2) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(queryAromaticity == 1 ? "a" : "A");
        }
        return sb.toString();
    }

    // ---- stereo ----

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    /**
     * Sets the enhanced stereo group type (see AtomPropertyType.EnhancedStereo: 1 ABS, 2 OR,
     * 3 AND, 0 none).
     */
    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    /**
     * Returns true if the atom's parity counts in searches: the stereo care bit is set on one of
     * its bonds.
     */
    public boolean getStereoCare() {
        for (int i = 0; i < bondCount; i++) {
            if ((bonds[i].getFlags() & STEREO_CARE) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the reaction stereo mark (0 none, 1 inversion, 2 retention).
     */
    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int r) {
        reactionStereo = r;
    }

    public Object getBicycloStereo() {
        return bicycloStereo;
    }

    public void setBicycloStereo(Object s) {
        bicycloStereo = s;
    }

    /**
     * Returns the sign of the permutation of four ligand indices: 1 for even, -1 for odd, 0 if two
     * are equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] p = {a, b, c, d};
        int sign = 1;
        // Counts the inversions of the four values, each flipping the sign. (2, 1, 3, 4) has one
        // inversion and gives -1; (2, 1, 4, 3) has two and gives 1.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (p[i] == p[j]) {
                    return 0;
                }
                if (p[i] > p[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    /**
     * Returns true if the ligands listed in the same order by two numberings (a1..a4 and b1..b4,
     * e.g. query and target, or old and new indices) give the same parity: the permutations
     * sorting the two quadruples have the same sign (equal values, such as padding, keep their
     * places).
     */
    public static boolean isSameParityClass(int a1, int a2, int a3, int a4,
                                            int b1, int b2, int b3, int b4) {
        // Two permutations have the same sign when their inversion counts add up to an even
        // number. (1, 2, 3, 4) and (2, 1, 4, 3) give 0 + 2, so the result is true. Equal values
        // add no inversion.
        return (inversions(a1, a2, a3, a4) + inversions(b1, b2, b3, b4)) % 2 == 0;
    }

    private static int inversions(int... p) {
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                n += p[i] > p[j] ? 1 : 0;
            }
        }
        return n;
    }

    // ---- electrons and charge drawing ----

    /**
     * Returns the number of lone pairs set by the user (0 if none).
     */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int e) {
        electronProp = e;
    }

    public boolean isChargeAngleSet() {
        return !Double.isNaN(chargeAngle);
    }

    /**
     * Returns the angle of the charge label around the atom (radians), NaN if not set.
     */
    public double getChargeAngle() {
        return chargeAngle;
    }

    public void setChargeAngle(double a) {
        chargeAngle = a;
    }

    // ---- hybridization ----

    /**
     * Returns the hybridization state set by {@link #setHybridizationState} (e.g. by
     * Molecule.calcHybridization or a file reader): 2 sp, 3 sp2, 4 sp3, 0 unknown.
     */
    public int getHybridizationState() {
        return hybridization;
    }

    public void setHybridizationState(int h) {
        hybridization = h;
    }

    // ---- hydrogens and valence ----

    void invalidateImplicitH() {
        ihValid = false;
    }

    /**
     * Returns twice the sum of the bond orders, aromatic bonds counting 1.5.
     * @param skipQueryBonds if true, bonds of query types add nothing; otherwise they count 1
     * @param withImplicitH if true, the implicit hydrogens are added (2 each)
     */
    public int twicesumbonds(boolean skipQueryBonds, boolean withImplicitH) {
        int s = 0;
        for (int i = 0; i < bondCount; i++) {
            int t = bonds[i].getType();
            // With skipQueryBonds, only single, double, triple and aromatic bonds add. Without it,
            // every other type adds 2, except coordinate bonds, which add 0 either way.
            if (!skipQueryBonds || t == MolBond.AROMATIC || (t >= MolBond.SINGLE && t <= MolBond.TRIPLE)) {
                s += twiceOrder(t);
            }
        }
        if (withImplicitH) {
            // calcImplicitHcount calls this method with withImplicitH false. Passing true there
            // would re-enter valenceCheck through getImplicitHcount and never end while the count
            // is invalid.
            s += 2 * getImplicitHcount();
        }
        return s;
    }

    /**
     * Returns twice the order of a bond type: aromatic 3, coordinate 0, query types 2.
     */
    private static int twiceOrder(int t) {
        if (t >= MolBond.SINGLE && t <= MolBond.TRIPLE) {
            return 2 * t;
        }
        if (t == MolBond.AROMATIC) {
            return 3;
        }
        // The type numbers from SINGLE to TRIPLE serve as the orders themselves, so 2 * t is twice
        // the order.
        return (t == MolBond.COORDINATE) ? 0 : 2;
    }

    /**
     * Returns the number of implicit hydrogens. The count is kept in the atom: it is computed by
     * {@link #valenceCheck()}, which runs by itself on the first read and after the bonds of the
     * atom changed (a bond added, removed or given another type). Changing the element, charge or
     * radical keeps the count until the next valence check, as {@link #setImplicitHcount} does.
     */
    public int getImplicitHcount() {
        // The count is recomputed only after a bond change, setRgroupAttachmentPointOrder, clear()
        // or set() marked it invalid. setAtno, setCharge and setRadical leave it as it is.
        if (!ihValid) {
            valenceCheck();
        }
        return ihcount;
    }

    /**
     * Sets the number of implicit hydrogens; it holds until the next valence check.
     */
    public void setImplicitHcount(int h) {
        // Negative counts become 0. Marking the count valid keeps the next read from recomputing
        // it.
        ihcount = Math.max(0, h);
        ihValid = true;
    }

    /**
     * Returns the implicit H count of an atom without query properties on hydrogens, 0 for query
     * atoms.
     */
    public int getNonQueryImplicitHcount() {
        // Generic and list atoms, and atoms with an "H" query property, get no implicit hydrogens
        // here.
        if (atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
                || getQProp("H") != null) {
            return 0;
        }
        return getImplicitHcount();
    }

    private int calcImplicitHcount() {
        // Unknown and special atoms get no implicit hydrogens.
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return 0;
        }
        // The bond orders are summed with aromatic bonds as 1.5, halved and rounded down, plus one
        // for a set attachment point. Two aromatic bonds give 6 / 2 = 3; three give 9 / 2 = 4.
        int bondSum = twicesumbonds(false, false) / 2 + (rgroupAttachmentPointOrder > 0 ? 1 : 0);
        int rad = getRadicalCount();
        if (valenceProp >= 0) {
            // A user valence replaces the element table.
            return Math.max(0, valenceProp - bondSum - rad);
        }
        int[] val = PeriodicSystem.getValences(atno, charge);
        // An element without standard valences gets no implicit hydrogens.
        if (val.length == 0) {
            return 0;
        }
        int used = bondSum + rad;
        if (PeriodicSystem.getRow(atno) <= 2) {
            // no expanded octet: hydrogens fill up to the lowest valence only (no NH with four
            // other bonds); the higher valence of N (nitro groups drawn with N(=O)=O) takes none
            return Math.max(0, val[0] - used);
        }
        // The valences are taken as ascending (val[0] lowest, the last one highest), and hydrogens
        // fill up to the first one not below the used orders. With valences {2, 4, 6} and 3 used,
        // this gives 1 hydrogen.
        for (int v : val) {
            if (v >= used) {
                return v - used;
            }
        }
        // Above every valence no hydrogen is added; hasValenceError reports that case.
        return 0;
    }

    /**
     * Recomputes the implicit hydrogen count from the standard valences of the element (those of
     * the isoelectronic element for a charged atom), the radical and the bond orders (aromatic
     * bonds counting 1.5), or from the valence set by {@link #setValenceProp}; sets or clears
     * {@link #VALENCE_ERROR_FLAG}.
     */
    public void valenceCheck() {
        ihcount = calcImplicitHcount();
        ihValid = true;
        setFlags(hasValenceError() ? VALENCE_ERROR_FLAG : 0, VALENCE_ERROR_FLAG);
    }

    /**
     * Returns true if the bonds (and radical) exceed every standard valence of the element, or the
     * valence set by the user. Query bonds count nothing. Period 2 elements have no expanded
     * octet: neutral nitrogen with four single bonds is an error.
     */
    public boolean hasValenceError() {
        // Unknown and special atoms never have a valence error.
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return false;
        }
        // an aromatic bond counts 1 or 2, as a Kekule structure may need (a furan O or pyrrole N
        // is no error)
        int used = getRadicalCount();
        // used counts each aromatic bond as 1 and usedMax counts it as 2, giving the range a
        // Kekule assignment can take. Two aromatic bonds give used 2 and usedMax 4.
        int usedMax = used;
        for (int i = 0; i < bondCount; i++) {
            int t = bonds[i].getType();
            if (t >= MolBond.SINGLE && t <= MolBond.TRIPLE) {
                used += t;
                usedMax += t;
            } else if (t == MolBond.AROMATIC) {
                used++;
                usedMax += 2;
            }
        }
        // With a user valence, only the lowest reading (aromatic bonds as 1) has to fit.
        if (valenceProp >= 0) {
            return used > valenceProp;
        }
        int[] val = PeriodicSystem.getValences(atno, charge);
        if (val.length == 0) {
            return false;
        }
        if (PeriodicSystem.getRow(atno) <= 2) {
            // the lowest valence may be filled up with hydrogens, a higher one only by bonds
            for (int v : val) {
                // In period 2 a valence counts as reached if the used orders fit under it and
                // either it is the lowest one (hydrogens make up the rest) or the bonds alone,
                // with aromatic bonds taken as double, can reach it. With valences {3, 5} and four
                // single bonds, used and usedMax are both 4. Then 3 is too low and 5 exceeds
                // usedMax, so this is an error.
                if (v >= used && (v == val[0] || v <= usedMax)) {
                    return false;
                }
            }
            return true;
        }
        // From period 3 on, only exceeding the highest valence is an error, with aromatic bonds
        // counted as 1.
        return used > val[val.length - 1];
    }

    /**
     * Returns how many more bond orders the atom could take, with bond b counted as order
     * bOrder. Metals and special atoms give 2.
     */
    int getFreeValence(MolBond b, int bOrder) {
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return 2;
        }
        int[] val = PeriodicSystem.getValences(atno, charge);
        if (val.length == 0) {
            return 2;
        }
        // period 2 elements do not reach their higher (traditional nitro) valence this way
        int max = (PeriodicSystem.getRow(atno) <= 2) ? val[0] : val[val.length - 1];
        // The current contribution of b is replaced by bOrder. With a maximum of 4, b single and
        // one other double bond, asking for bOrder 2 gives 6 - 2 + 4 = 8, so 4 orders are used and
        // 0 remain.
        int twice = twicesumbonds(false, false) - twiceOrder(b.getType()) + 2 * bOrder;
        // Bonds beyond the maximum give 0, never a negative count.
        return Math.max(0, max - twice / 2 - getRadicalCount());
    }

    /**
     * Returns the number of hydrogen atoms bonded to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (getLigand(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the valence: the bond order sum (aromatic bonds 1.5, rounded down) plus the
     * implicit hydrogens.
     */
    public int getValence() {
        // Query bonds count nothing, and the halved sum rounds down, so two aromatic bonds give 3.
        return twicesumbonds(true, false) / 2 + getImplicitHcount();
    }

    /**
     * Returns the valence set by the user, -1 if not set.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * Returns true if this is a hydrogen atom that can be made implicit: a single-bonded, plain
     * hydrogen; the option bits ({@link #ISOTOPIC_H}, {@link #CHARGED_H}, ...) allow the
     * corresponding special hydrogens too.
     */
    public boolean isImplicitizableH(int options) {
        if (atno != 1 || bondCount != 1) {
            return false;
        }
        MolBond b = bonds[0];
        MolAtom other = b.getOtherAtom(this);
        // The neighbour must be a real element, joined by a single bond.
        if (b.getType() != MolBond.SINGLE || other.atno > PeriodicSystem.getElementCount()
                || other.atno <= 0) {
            return false;
        }
        // A hydrogen bonded to another hydrogen needs H_H.
        if (other.atno == 1 && (options & H_H) == 0) {
            return false;
        }
        if (massno != 0 && (options & ISOTOPIC_H) == 0) {
            return false;
        }
        if (charge != 0 && (options & CHARGED_H) == 0) {
            return false;
        }
        if (radical != 0 && (options & RADICAL_H) == 0) {
            return false;
        }
        if (atomMap != 0 && (options & MAPPED_H) == 0) {
            return false;
        }
        if ((b.getFlags() & STEREO1_MASK) != 0 && (options & WEDGED_H) == 0) {
            return false;
        }
        // Query hydrogens and labelled hydrogens stay explicit whatever the options.
        return !isQuery() && aliasstr == null;
    }

    // ---- properties ----

    public Object getProperty(String key) {
        return (properties == null) ? null : properties.get(key);
    }

    /**
     * Stores a property; a null value removes it.
     */
    public void putProperty(String key, Object value) {
        if (value == null) {
            removeProperty(key);
            return;
        }
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(key, value);
    }

    public void putProperty(String key, String value) {
        putProperty(key, (Object) value);
    }

    public void putProperty(String key, int value) {
        putProperty(key, (Object) value);
    }

    public void putProperty(String key, boolean value) {
        putProperty(key, (Object) value);
    }

    public Object removeProperty(String key) {
        return (properties == null) ? null : properties.remove(key);
    }

    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    public int propertyCount() {
        return (properties == null) ? 0 : properties.size();
    }

    public Set<String> propertyKeySet() {
        // Unlike getQPropNameSet, this is the map's own key set, so removing a key from it removes
        // the property.
        return (properties == null) ? Collections.<String>emptySet() : properties.keySet();
    }

    public void clearProperties() {
        properties = null;
    }

    /**
     * Stores an object that is neither copied nor serialized; null removes it.
     */
    public void storeTemporaryObject(String key, Object value) {
        if (value == null) {
            if (tempObjects != null) {
                tempObjects.remove(key);
            }
            return;
        }
        if (tempObjects == null) {
            tempObjects = new HashMap<>();
        }
        tempObjects.put(key, value);
    }

    public Object getTemporaryObject(String key) {
        return (tempObjects == null) ? null : tempObjects.get(key);
    }

    // ---- copy ----

    /**
     * Resets the atom to an unknown atom with no charge, isotope, radical, hydrogen, query, label or
     * stereo data. Coordinates, bonds and the parent are kept.
     */
    public void clear() {
        atno = 0;
        charge = 0;
        massno = 0;
        radical = 0;
        // Only the selection bit survives; the valence error bit is cleared with the rest.
        flags &= SELECTED_FLAG;
        atomMap = 0;
        aliasstr = null;
        extraLabel = null;
        list = null;
        rgroup = 0;
        rgroupAttachmentPointOrder = 0;
        // The count is recomputed from the cleared atom on the next read.
        ihValid = false;
        valenceProp = -1;
        queryString = null;
        qprops = null;
        properties = null;
        stereoGroupType = 0;
        stereoGroupNumber = 0;
        reactionStereo = 0;
        hybridization = 0;
        electronProp = 0;
        attach = 0;
        minRepetitions = 1;
        maxRepetitions = 1;
        linkOuters = new int[] {-1, -1};
        queryAromaticity = 0;
        chargeAngle = Double.NaN;
        leftName = null;
        rightName = null;
        bicycloStereo = null;
        specIsotopeSymbolPreferred = false;
    }

    /**
     * Copies all atom data of a into this atom, except its bonds, parent and index.
     */
    public void set(MolAtom a) {
        MoleculeGraph p = parentGraph;
        int i = index;
        MolBond[] b = bonds;
        int bc = bondCount;
        copyFieldsFrom(a);
        parentGraph = p;
        index = i;
        bonds = b;
        bondCount = bc;
        // A copied hydrogen count belongs to a's bonds, so it is recomputed for this atom's own
        // bonds.
        ihValid = false;
    }

    private void copyFieldsFrom(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        radical = a.radical;
        x = a.x;
        y = a.y;
        z = a.z;
        flags = a.flags;
        atomMap = a.atomMap;
        aliasstr = a.aliasstr;
        extraLabel = a.extraLabel;
        // The arrays and maps are copied so the two atoms do not share them. The S-group and the
        // bicyclo stereo object are shared references.
        list = (a.list == null) ? null : a.list.clone();
        rgroup = a.rgroup;
        rgroupAttachmentPointOrder = a.rgroupAttachmentPointOrder;
        ihcount = a.ihcount;
        ihValid = a.ihValid;
        valenceProp = a.valenceProp;
        queryString = a.queryString;
        qprops = (a.qprops == null) ? null : new LinkedHashMap<>(a.qprops);
        properties = (a.properties == null) ? null : new LinkedHashMap<>(a.properties);
        setSeq = a.setSeq;
        stereoGroupType = a.stereoGroupType;
        stereoGroupNumber = a.stereoGroupNumber;
        reactionStereo = a.reactionStereo;
        hybridization = a.hybridization;
        electronProp = a.electronProp;
        attach = a.attach;
        attachParentSgroup = a.attachParentSgroup;
        minRepetitions = a.minRepetitions;
        maxRepetitions = a.maxRepetitions;
        linkOuters = a.linkOuters.clone();
        queryAromaticity = a.queryAromaticity;
        chargeAngle = a.chargeAngle;
        leftName = a.leftName;
        rightName = a.rightName;
        residueType = a.residueType;
        residueSeq = a.residueSeq;
        bicycloStereo = a.bicycloStereo;
        specIsotopeSymbolPreferred = a.specIsotopeSymbolPreferred;
    }

    /**
     * Returns a copy of the atom without bonds and parent graph. The implicit H count of the
     * original is kept until the copy changes.
     */
    @Override
    public MolAtom clone() {
        try {
            // super.clone copies the fields shallowly. copyFieldsFrom then gives the clone its own
            // list, link and map copies, and the bond array is replaced so no bond array is
            // shared.
            MolAtom a = (MolAtom) super.clone();
            a.copyFieldsFrom(this);
            a.parentGraph = null;
            a.index = -1;
            a.bonds = new MolBond[4];
            a.bondCount = 0;
            // Temporary objects and label corners stay with the original.
            a.tempObjects = null;
            a.corners = null;
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- element data ----

    /**
     * Returns the symbol of an element or special atomic number.
     */
    public static String symbolOf(int atno) {
        return PeriodicSystem.getSymbol(atno);
    }

    /**
     * Returns the atomic number of an element symbol, 0 if it is not an element.
     */
    public static int numOf(String symbol) {
        try {
            return PeriodicSystem.findAtomicNumber(symbol);
        } catch (IllegalArgumentException e) {
            // An unknown symbol makes the lookup throw, and 0 is returned instead.
            return 0;
        }
    }

    /**
     * Returns the period (row) of an element, 0 for special atoms.
     */
    public static int getRow(int atno) {
        return PeriodicSystem.getRow(atno);
    }

    /**
     * Returns the Pauling electronegativity of an element multiplied by 10, 0 if unknown.
     */
    public static int electronegOf(int atno) {
        // Rounded to the nearest integer, so 3.44 gives 34.
        return (int) Math.round(10 * PeriodicSystem.getElectronegativity(atno));
    }

    /**
     * Returns the covalent radius of an element in Angstroms for the given bond order (1 single,
     * 2 double, 3 triple, 4 aromatic).
     */
    public static double covalentRadiusOf(int atno, int order) {
        double r = PeriodicSystem.getCovalentRadius(atno);
        switch (order) {
            // Double, triple and aromatic radii are the single-bond radius scaled by 0.87, 0.78
            // and 0.91, so 0.77 becomes about 0.67, 0.60 and 0.70. Any other order gives the
            // single-bond radius.
            case 2:
                return r * 0.87;
            case 3:
                return r * 0.78;
            case 4:
                return r * 0.91;
            default:
                return r;
        }
    }

    /**
     * Returns the usual charge of the element's monoatomic ion (e.g. +1 for Na, -1 for Cl), 0 if
     * it has none.
     */
    public static int ionChargeOf(int atno) {
        return PeriodicSystem.getIonCharge(atno);
    }

    /**
     * Returns the most negative usual oxidation state of an element (e.g. -2 for O), 0 if none.
     */
    public static int negOxOf(int atno) {
        return PeriodicSystem.getNegativeOxidationState(atno);
    }

    @Override
    public String toString() {
        // Positive charges get an explicit "+", while negatives carry "-" from the number, giving
        // for example "+2" or "-1". No charge gives the symbol alone.
        return getSymbol() + (charge != 0 ? (charge > 0 ? "+" : "") + charge : "");
    }
}
