package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Polymer S-group (structural repeating unit, copolymer, monomer, mer, graft, crosslink,
 * modification or any polymer). Besides the brackets and the subscript ("n") it knows its head
 * and tail crossing bonds, the connectivity of the repeating units (head-to-head, head-to-tail,
 * either) and whether it is flipped. Open ends may be marked with star atoms.
 */
public class RepeatingUnitSgroup extends Sgroup {

    /** Atomic number of star atoms. */
    public static final int STAR_ATNO = 133;

    /**
     * Both arrays stay null until they are set. cloneSgroup maps them onto the copy's bonds.
     */
    private MolBond[] headCrossingBonds;
    private MolBond[] tailCrossingBonds;
    private boolean flipped;
    private final List<MolAtom> starAtoms = new ArrayList<MolAtom>();
    /**
     * Each entry is a pair of two bonds. Entries are kept in the order they were added and are not
     * checked for duplicates.
     */
    private final List<MolBond[]> mergedBrackets = new ArrayList<MolBond[]>();

    /**
     * Creates a polymer S-group.
     * @param parent the molecule
     * @param connectivity "hh", "ht" or "eu" (surrounding white space is ignored; anything else
     *        means unknown)
     * @param type the type code ({@code Sgroup.ST_*})
     */
    public RepeatingUnitSgroup(Molecule parent, String connectivity, int type) {
        super(parent, type);
        setConnectivity(parseConnectivity(connectivity));
    }

    /** Creates a structural repeating unit with head-to-tail connectivity. */
    public RepeatingUnitSgroup(Molecule parent) {
        this(parent, "ht", ST_SRU);
    }

    private static int parseConnectivity(String s) {
        // Null counts as empty and gives SCN_NONE. Only the first two letters are compared,
        // ignoring case, so " HT-x" means head-to-tail.
        String c = s == null ? "" : s.trim().toLowerCase(java.util.Locale.ENGLISH);
        if (c.startsWith("hh")) {
            return SCN_HEAD_TO_HEAD;
        } else if (c.startsWith("ht")) {
            return SCN_HEAD_TO_TAIL;
        } else if (c.startsWith("eu")) {
            return SCN_EITHER_UNKNOWN;
        }
        return SCN_NONE;
    }

    /** The connectivity label: "hh", "ht", "eu" or "". */
    @Override
    public String getSuperscript() {
        switch (getConnectivity()) {
            case SCN_HEAD_TO_HEAD:
                return "hh";
            case SCN_HEAD_TO_TAIL:
                return "ht";
            case SCN_EITHER_UNKNOWN:
                return "eu";
            default:
                // For any other connectivity, the base class label is used.
                return super.getSuperscript();
        }
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean f) {
        this.flipped = f;
    }

    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] b) {
        this.headCrossingBonds = b;
    }

    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] b) {
        this.tailCrossingBonds = b;
    }

    /** Tells whether the bonds are the head crossing bonds, in any order. */
    public boolean equalsHead(MolBond[] bonds) {
        // Order and repeats are ignored, so {b1, b2} equals {b2, b1, b1}. A null on either side
        // gives false.
        return headCrossingBonds != null && bonds != null
                && new HashSet<MolBond>(Arrays.asList(headCrossingBonds)).equals(new HashSet<MolBond>(Arrays.asList(bonds)));
    }

    /** Records that the two crossing bonds pass through one common bracket (ladder polymers). */
    public void mergeBrackets(MolBond b1, MolBond b2) {
        // The bracket generator uses a pair only while both of its bonds are crossing bonds.
        mergedBrackets.add(new MolBond[] {b1, b2});
    }

    /** Pairs of crossing bonds that share a bracket. */
    public List<MolBond[]> getMergedBrackets() {
        // This is the live list, so changes to it change the group.
        return mergedBrackets;
    }

    public boolean isStarAtom(MolAtom a) {
        return starAtoms.contains(a);
    }

    /**
     * Adds star atoms at the open ends of a polymer that has fewer than two crossing bonds: each
     * end atom of the unit (an atom with at most one bond inside the group, the two farthest
     * apart) gets a bonded star atom placed outside the group.
     */
    public void addStarAtoms() {
        Molecule mol = getParentMolecule();
        if (mol == null || isEmpty()) {
            return;
        }
        // At most two ends get a star: no crossing bond gives two stars, one gives a single star,
        // and two or more give none.
        int open = 2 - findCrossingBonds().length;
        if (open <= 0) {
            return;
        }
        List<MolAtom> ends = findEnds();
        // The loop stops when either the ends or the open slots run out.
        for (int i = 0; i < ends.size() && open > 0; i++, open--) {
            MolAtom a = ends.get(i);
            MolAtom star = new MolAtom(STAR_ATNO);
            double[] d = outwards(a);
            star.setXYZ(a.getX() + d[0], a.getY() + d[1], a.getZ());
            mol.add(star);
            MolBond b = new MolBond(a, star);
            mol.add(b);
            // Star atoms join the molecule but not the group's atom list. They are tracked here so
            // removeStarAtoms can find them.
            starAtoms.add(star);
        }
    }

    /** Removes the star atoms added by {@link #addStarAtoms()} from the molecule. */
    public void removeStarAtoms() {
        Molecule mol = getParentMolecule();
        for (MolAtom star : starAtoms) {
            if (mol != null && mol.contains(star)) {
                mol.removeAtom(star);
            }
        }
        // The list is emptied even for stars that had already left the molecule.
        starAtoms.clear();
    }

    /** Candidate end atoms of the unit, the pair farthest apart first. */
    private List<MolAtom> findEnds() {
        List<MolAtom> cand = new ArrayList<MolAtom>();
        for (MolAtom a : getAtomArray()) {
            int inner = 0;
            for (int i = 0; i < a.getBondCount(); i++) {
                if (contains(a.getBond(i).getOtherAtom(a))) {
                    inner++;
                }
            }
            // Atoms with at most one bond inside the group are chain ends or isolated atoms.
            if (inner <= 1) {
                cand.add(a);
            }
        }
        // When every atom has two or more inner bonds, as in a ring, the first atom is the only
        // candidate.
        if (cand.isEmpty()) {
            cand.add(getAtom(0));
        }
        MolAtom best1 = cand.get(0);
        MolAtom best2 = null;
        double max = -1;
        for (MolAtom a : cand) {
            for (MolAtom b : cand) {
                double d = Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
                // Every pair is tried in both orders. A strict comparison keeps the first farthest
                // pair found.
                if (a != b && d > max) {
                    max = d;
                    best1 = a;
                    best2 = b;
                }
            }
        }
        List<MolAtom> r = new ArrayList<MolAtom>();
        r.add(best1);
        // With a single candidate among several atoms, only one end is returned. A one-atom group
        // returns that atom twice, so both stars go on it.
        if (best2 != null) {
            r.add(best2);
        } else if (getAtomCount() == 1) {
            r.add(best1);
        }
        return r;
    }

    /** A bond-length vector pointing from the group's center through atom a. */
    private double[] outwards(MolAtom a) {
        double cx = 0, cy = 0;
        for (MolAtom b : getAtomArray()) {
            cx += b.getX();
            cy += b.getY();
        }
        cx /= getAtomCount();
        cy /= getAtomCount();
        double dx = a.getX() - cx, dy = a.getY() - cy;
        double len = Math.hypot(dx, dy);
        // An atom at the center, such as the only atom of a group, puts the first star to the left
        // and the second to the right. This works because the star is added to starAtoms only
        // after this call.
        if (len < 1e-6) {
            dx = starAtoms.isEmpty() ? -1 : 1;
            dy = 0;
            len = 1;
        }
        // The result is scaled to a bond length of 1.54.
        return new double[] {1.54 * dx / len, 1.54 * dy / len};
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        // The empty connectivity text makes the constructor start from SCN_NONE before
        // copyPropertiesTo runs.
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(m, "", getType());
        copyPropertiesTo(sg, atomMap);
        sg.flipped = flipped;
        sg.headCrossingBonds = mapBonds(headCrossingBonds, atomMap);
        sg.tailCrossingBonds = mapBonds(tailCrossingBonds, atomMap);
        for (MolAtom a : starAtoms) {
            MolAtom c = atomMap == null ? a : atomMap.get(a);
            if (c != null) {
                sg.starAtoms.add(c);
            }
        }
        for (MolBond[] p : mergedBrackets) {
            MolBond[] c = mapBonds(p, atomMap);
            // A pair is dropped when either of its bonds has no counterpart in the copy.
            if (c != null && c.length == 2) {
                sg.mergedBrackets.add(c);
            }
        }
        return sg;
    }

    private static MolBond[] mapBonds(MolBond[] bonds, Map<MolAtom, MolAtom> atomMap) {
        if (bonds == null || atomMap == null) {
            return bonds;
        }
        List<MolBond> r = new ArrayList<MolBond>();
        for (MolBond b : bonds) {
            MolAtom a1 = atomMap.get(b.getAtom1());
            MolAtom a2 = atomMap.get(b.getAtom2());
            // Only a bond that already exists between the two mapped atoms is found. Bonds without
            // one are left out, so the array can get shorter.
            MolBond c = a1 != null && a2 != null ? a1.getBondTo(a2) : null;
            if (c != null) {
                r.add(c);
            }
        }
        return r.toArray(new MolBond[0]);
    }
}
