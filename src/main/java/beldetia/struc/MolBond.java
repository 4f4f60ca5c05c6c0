package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bond between two atoms. The flag word holds the bond type in its lowest four bits (see
 * {@link BondType}: 1 single, 2 double, 3 triple, 4 aromatic, 5..9 query and coordinate types),
 * the wedge and cis/trans bits of {@link StereoConstants} (0x3f0), the topology (0xc00: 0x400
 * ring, 0x800 chain), the reacting center code (0xf000), and the bold (0x40000000) and hashed
 * (0x80000000) drawing bits.
 */
public class MolBond implements Serializable, Cloneable, StereoConstants {

    private static final long serialVersionUID = 4503128735563125341L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int CONJUGATED = 8;
    public static final int COORDINATE = 9;
    public static final int ANY = 0;
    public static final int TYPE_MASK = 0xf;

    public static final int TOPOLOGY_RING = 0x400;
    public static final int TOPOLOGY_CHAIN = 0x800;
    public static final int TOPOLOGY_MASK = 0xc00;
    /** Reacting center code (see BondPropertyType.ReactingCenter) in bits 12..15. */
    public static final int REACTING_CENTER_MASK = 0xf000;
    public static final int BOLD = 0x40000000;
    /**
     * This is the sign bit, so a hashed bond has negative flags. Test bits with & and never
     * compare flags numerically.
     */
    public static final int HASHED = 0x80000000;

    MolAtom atom1;
    MolAtom atom2;
    int flags;
    MoleculeGraph parentGraph;
    /**
     * -1 until a parent graph assigns a position.
     */
    int index = -1;
    private int setSeq;
    private Map<String, Object> properties;

    /**
     * Creates a single bond.
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * Creates a bond with the given flags (bond type and optional stereo bits).
     */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * Returns the atom at the other end of the bond, or null if the given atom is not an end of it.
     */
    public MolAtom getOtherAtom(MolAtom a) {
        if (a == atom1) {
            return atom2;
        }
        return (a == atom2) ? atom1 : null;
    }

    public MoleculeGraph getParent() {
        return parentGraph;
    }

    public void setParent(MoleculeGraph g) {
        parentGraph = g;
    }

    /**
     * Sets the bond's cached index in its parent graph.
     */
    public void setIndex(int i) {
        index = i;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        int old = flags;
        flags = f;
        // Implicit hydrogens are invalidated only when the type bits change. Stereo, topology or
        // drawing changes alone do not do it.
        if (((old ^ f) & TYPE_MASK) != 0) {
            typeChanged();
        }
    }

    /**
     * Sets the flag bits selected by the mask to the corresponding bits of f.
     */
    public void setFlags(int f, int mask) {
        // Example: flags 0x401 (ring, single) with setFlags(2, TYPE_MASK) gives (0x401 & ~0xf) | 2
        // = 0x402.
        setFlags((flags & ~mask) | (f & mask));
    }

    /**
     * Returns the bond type: 1 single, 2 double, 3 triple, 4 aromatic, 0 any, 5..9 query types.
     */
    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        setFlags(t, TYPE_MASK);
    }

    public BondType getBondType() {
        return BondType.forCode(getType());
    }

    private void typeChanged() {
        if (atom1 != null) {
            atom1.invalidateImplicitH();
        }
        if (atom2 != null) {
            atom2.invalidateImplicitH();
        }
    }

    /**
     * Returns true for a query bond: a query type (any, or-types) or a ring/chain topology
     * restriction.
     */
    public boolean isQuery() {
        // Ring or chain topology bits make even a plain-typed bond a query bond.
        return getBondType().isQueryBond() || (flags & TOPOLOGY_MASK) != 0;
    }

    /**
     * Returns the query string of a query bond, null for a plain bond.
     */
    public String getQuerystr() {
        return null;
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public boolean isHashed() {
        return (flags & HASHED) != 0;
    }

    /**
     * Returns the wedge bits (UP, DOWN or WAVY) seen from atom a: nonzero only when a is the first
     * atom, where the wedge starts.
     */
    public int getStereo1(MolAtom a) {
        // Wedges belong to atom1. Asking from atom2 or any other atom gives 0.
        return (a == atom1) ? flags & STEREO1_MASK : 0;
    }

    /**
     * Returns the reference ligand of the first atom for the cis/trans bits, or null if the first
     * atom has no other ligand.
     */
    public MolAtom getCTAtom1() {
        return firstOtherLigand(atom1, atom2);
    }

    /**
     * Returns the reference ligand of the second atom for the cis/trans bits, or null if the
     * second atom has no other ligand.
     */
    public MolAtom getCTAtom4() {
        return firstOtherLigand(atom2, atom1);
    }

    private static MolAtom firstOtherLigand(MolAtom a, MolAtom exclude) {
        if (a == null) {
            return null;
        }
        // The first ligand in bond order other than exclude is the reference. An atom whose only
        // bond is this one gives null.
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l != exclude) {
                return l;
            }
        }
        return null;
    }

    /**
     * Converts cis/trans bits given relative to the ligands a1 (of atom1) and a4 (of atom2) to
     * bits relative to the reference atoms getCTAtom1() and getCTAtom4(), or back: cis and trans
     * swap if exactly one of a1, a4 differs from its reference atom.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int stereo2) {
        int ct = stereo2 & (CIS | TRANS);
        // Only a pure CIS or pure TRANS value is converted. Zero or both bits pass through
        // unchanged.
        if (ct == CIS || ct == TRANS) {
            // Exactly one mismatch flips the relation. Two mismatches cancel out, since swapping
            // ligands on both ends keeps cis as cis.
            boolean flip = (a1 != getCTAtom1()) ^ (a4 != getCTAtom4());
            if (flip) {
                // Bits of stereo2 outside CIS|TRANS are kept, and ct is replaced by the other bits
                // of CIS|TRANS.
                return (stereo2 & ~(CIS | TRANS)) | (ct ^ (CIS | TRANS));
            }
        }
        return stereo2;
    }

    /**
     * Sets the cis/trans bits given relative to the ligands a1 (of atom1) and a4 (of atom2).
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int stereo2) {
        MolAtom x1 = a1;
        MolAtom x4 = a4;
        // When a1 is bonded to atom2 but not to atom1, the pair is taken as given from the other
        // end and swapped. atom1 and atom2 must be set here.
        if (x1 != null && !atom1.isBoundTo(x1) && atom2.isBoundTo(x1)) {
            // the reference atoms were given in the order of the other direction
            x1 = a4;
            x4 = a1;
        }
        // Only the cis/trans bits are replaced. The type bits stay as they are, so this never
        // triggers typeChanged().
        setFlags(transformCT(x1, x4, stereo2), STEREO2_MASK);
    }

    /**
     * Reverses the direction of the bond.
     */
    public void swap() {
        // Flags are not touched. The wedge bits now read as starting at the new atom1, and
        // getCTAtom1()/getCTAtom4() change ends too.
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    /**
     * Returns the bond length computed from the atom coordinates.
     */
    public double getLength() {
        double dx = atom2.getX() - atom1.getX();
        double dy = atom2.getY() - atom1.getY();
        double dz = atom2.getZ() - atom1.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns true if atom a lies (within a small tolerance) on the line of the bond.
     */
    public boolean isCollinear(MolAtom a) {
        double ux = atom2.getX() - atom1.getX();
        double uy = atom2.getY() - atom1.getY();
        double uz = atom2.getZ() - atom1.getZ();
        double vx = a.getX() - atom1.getX();
        double vy = a.getY() - atom1.getY();
        double vz = a.getZ() - atom1.getZ();
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - ux * vz;
        double cz = ux * vy - uy * vx;
        double cross = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // The distance of a from the bond line (cross / len) may be at most 1e-4 times max(1,
        // |v|). For a bond of 1.5 and a at 3 from atom1, 0.0002 off the line: cross 0.0003 <=
        // 1e-4*1.5*3 = 0.00045, so it counts as collinear. A zero-length bond gives cross 0, so
        // every atom counts as collinear.
        return cross <= 1e-4 * Math.max(len, 1e-9) * Math.max(1, Math.sqrt(vx * vx + vy * vy + vz * vz));
    }

    /**
     * Returns the typical length of a bond between two elements: the sum of their covalent radii
     * shortened for multiple bonds, in 3D; the fixed 1.54 drawing length in 2D.
     * @param atno1 atomic number of the first atom
     * @param atno2 atomic number of the second atom
     * @param type bond type
     * @param dim dimension of the molecule (2 or 3)
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) {
        if (dim != 3) {
            return 1.54;
        }
        int order = (type == AROMATIC) ? 4 : type;
        return MolAtom.covalentRadiusOf(atno1, order) + MolAtom.covalentRadiusOf(atno2, order);
    }

    /**
     * Guesses the bond order from the bond length compared with the covalent radii of the atoms.
     */
    public int calcOrderFromLength() {
        int a1 = atom1.getAtno();
        int a2 = atom2.getAtno();
        double len = getLength();
        // Metals and hydrogen always get a single bond, before any length is compared.
        if (PeriodicSystem.isMetal(a1) || PeriodicSystem.isMetal(a2) || a1 == 1 || a2 == 1) {
            return SINGLE;
        }
        double d1 = Math.abs(len - desiredLength(a1, a2, SINGLE, 3));
        double d2 = Math.abs(len - desiredLength(a1, a2, DOUBLE, 3));
        double d3 = Math.abs(len - desiredLength(a1, a2, TRIPLE, 3));
        double da = Math.abs(len - desiredLength(a1, a2, AROMATIC, 3));
        double min = Math.min(Math.min(d1, d2), Math.min(d3, da));
        // Ties are resolved in the order single, aromatic, double, triple.
        if (min == d1) {
            return SINGLE;
        }
        if (min == da) {
            // Aromatic is only given between C and N atoms (atomic numbers 6 and 7). Other pairs
            // get double instead.
            return (a1 == 6 || a1 == 7) && (a2 == 6 || a2 == 7) ? AROMATIC : DOUBLE;
        }
        return (min == d2) ? DOUBLE : TRIPLE;
    }

    /**
     * Returns the highest bond order that both atoms can take given their other bonds and
     * standard valences (at least 1).
     */
    public int calcOrderFromValence() {
        int order = getType();
        // Aromatic, any and query types are treated as single for this estimate.
        if (order < SINGLE || order > TRIPLE) {
            order = SINGLE;
        }
        int free1 = atom1.getFreeValence(this, order);
        int free2 = atom2.getFreeValence(this, order);
        int max = order + Math.min(free1, free2);
        // The result is clamped to 1..3. Example: order 1 with free valences 2 and 1 gives 1 + 1 =
        // 2. A negative free valence can push max below 1, and it is then clamped back to SINGLE.
        return Math.max(SINGLE, Math.min(TRIPLE, max));
    }

    /**
     * Steps the wedge of this bond to its next state in the cycle none, up, down (down goes back
     * to none). Returns false when the new state is the last one (down), so that a caller trying
     * the states one after the other knows when to stop.
     */
    public boolean stepWedge() {
        int s = flags & STEREO1_MASK;
        int next = (s == 0) ? UP : (s == UP) ? DOWN : 0;
        setFlags(next, STEREO1_MASK);
        // Stepping from down goes back to none and returns true.
        return next != DOWN;
    }

    /**
     * Steps the wedges of the given bonds to their next combination, like an odometer: the first
     * bond not in the down state steps, the bonds before it go back to none. Returns false (and
     * resets all wedges) when every combination has been visited.
     */
    public static boolean stepWedge(MolBond[] bonds) {
        for (MolBond b : bonds) {
            // The first bond not in DOWN steps and stops the loop. Bonds before it were DOWN and
            // have just been reset, so n bonds run through 3^n combinations.
            if ((b.flags & STEREO1_MASK) != DOWN) {
                b.stepWedge();
                return true;
            }
            b.setFlags(0, STEREO1_MASK);
        }
        // Reached when every bond was DOWN (all now reset) or when the array is empty.
        return false;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    /**
     * Makes a copy of this bond between the given atoms, with the same flags and properties.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = clone();
        b.atom1 = a1;
        b.atom2 = a2;
        return b;
    }

    /**
     * Returns a copy of this bond between the same atoms, without a parent graph.
     */
    @Override
    public MolBond clone() {
        try {
            MolBond b = (MolBond) super.clone();
            // The copy is detached: no parent graph, and index -1 as for a bond not yet placed.
            b.parentGraph = null;
            b.index = -1;
            // The map is copied so the clones do not share keys, but the values themselves are
            // shared.
            b.properties = (properties == null) ? null : new LinkedHashMap<>(properties);
            return b;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- properties ----

    public Object getProperty(String key) {
        return (properties == null) ? null : properties.get(key);
    }

    public void putProperty(String key, Object value) {
        // A null value removes the key, so the map never holds null and a null from getProperty
        // means absent.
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

    public Object removeProperty(String key) {
        return (properties == null) ? null : properties.remove(key);
    }

    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    public int propertyCount() {
        return (properties == null) ? 0 : properties.size();
    }

    public Set<Map.Entry<String, Object>> propertySet() {
        // With no properties, a fresh empty set is returned and changes to it are lost. Otherwise
        // the live entry set is returned.
        return (properties == null) ? new LinkedHashMap<String, Object>().entrySet()
                : properties.entrySet();
    }

    public void clearProperties() {
        properties = null;
    }

    @Override
    public String toString() {
        return "MolBond[" + atom1 + "-" + atom2 + ", flags=0x" + Integer.toHexString(flags) + "]";
    }
}
