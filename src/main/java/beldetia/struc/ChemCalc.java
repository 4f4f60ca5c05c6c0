package beldetia.struc;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Chemistry of the molecule graph: formula and mass (element data from CDK), aromaticity by the
 * Hückel rule on the rings, kekulization, hydrogens, lone pairs and hybridization.
 */
final class ChemCalc {

    /** Aromatization methods. */
    static final int AROM_GENERAL = 1;
    /**
     * AROM_BASIC is stricter: only atoms with a ring double or aromatic bond count (see
     * piElectrons).
     */
    static final int AROM_BASIC = 2;

    /**
     * These codes equal the BondType ordinals: SINGLE 1, DOUBLE 2, TRIPLE 3, AROMATIC 4.
     */
    private static final int SINGLE = 1;
    private static final int DOUBLE = 2;
    private static final int TRIPLE = 3;
    private static final int AROMATIC = 4;

    /** Hybridization states. */
    private static final int HS_SP = 2;
    private static final int HS_SP2 = 3;
    private static final int HS_SP3 = 4;

    private static IsotopeFactory isotopes;

    private ChemCalc() {
    }

    /**
     * Loaded once, on first use. If loading fails the field stays null, so the next call tries
     * again.
     */
    private static synchronized IsotopeFactory isotopes() {
        if (isotopes == null) {
            try {
                isotopes = Isotopes.getInstance();
            } catch (IOException ex) {
                throw new IllegalStateException("Isotope data not available", ex);
            }
        }
        return isotopes;
    }

    private static boolean isElement(int z) {
        // Atom number 0, as on the placeholder atoms of hiddenAtomCopies, and anything above 118
        // add nothing to formula or mass.
        return z > 0 && z <= 118;
    }

    private static String symbol(int z) {
        return Elements.ofNumber(z).symbol();
    }

    private static int hcount(MolAtom a) {
        // A negative implicit H count is read as 0.
        return Math.max(0, a.getImplicitHcount());
    }

    private static int type(MolBond b) {
        return b.getType();
    }

    // ---------------------------------------------------------------- formula and mass

    /**
     * The atoms that make up the composition: those of the graph, with each contracted superatom
     * replaced by a copy of the group's hidden atoms whose hydrogens are computed with the
     * crossing bonds in place (the atoms at the other end are stood for by unknown atoms).
     */
    static List<MolAtom> compositionAtoms(MoleculeGraph g) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            SuperatomSgroup sg = (a instanceof SgroupAtom) ? ((SgroupAtom) a).getSgroup() : null;
            if (sg != null && sg.isContracted()) {
                l.addAll(hiddenAtomCopies(sg, a));
            } else {
                l.add(a);
            }
        }
        return l;
    }

    private static List<MolAtom> hiddenAtomCopies(SuperatomSgroup sg, MolAtom sa) {
        MoleculeGraph copy = new MoleculeGraph();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        MolAtom[] atoms = sg.getAtomArray();
        for (MolAtom a : atoms) {
            // The hidden atoms are cloned so that valenceCheck changes the copies and not the
            // group's own atoms.
            MolAtom c = a.clone();
            map.put(a, c);
            copy.add(c);
        }
        for (MolBond b : sg.getBondArray()) {
            MolAtom c1 = map.get(b.getAtom1());
            MolAtom c2 = map.get(b.getAtom2());
            // Bonds leaving the group are skipped here; the crossing bonds of the superatom are
            // added below.
            if (c1 != null && c2 != null) {
                copy.add(b.cloneBond(c1, c2));
            }
        }
        for (int k = 0; k < sa.getBondCount(); ++k) {
            MolBond b = sa.getBond(k);
            MolAtom inner = null;
            // If several attachment points name the bond, the last one wins.
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                if (ap.getBond() == b) {
                    inner = ap.getAtom();
                }
            }
            if (inner == null) {
                // When no attachment point names this bond, the group's attach atom is used.
                inner = sg.findAttachAtom();
            }
            MolAtom c = inner == null ? null : map.get(inner);
            if (c != null) {
                // The placeholder of atom number 0 counts for valence only. It is not returned and
                // isElement excludes it from formula and mass.
                MolAtom other = new MolAtom(0);
                copy.add(other);
                copy.add(b.cloneBond(c, other));
            }
        }
        for (MolAtom c : map.values()) {
            // Runs only after all internal and crossing bonds are in place, so the H counts see
            // them.
            c.valenceCheck();
        }
        List<MolAtom> l = new ArrayList<MolAtom>();
        // Returned in the group's atom order, without the placeholders.
        for (MolAtom a : atoms) {
            l.add(map.get(a));
        }
        return l;
    }

    /** Returns the formula in Hill order (C, H, then alphabetical; alphabetical without C). */
    static String formula(MoleculeGraph g) {
        // The TreeMap sorts symbols alphabetically, which gives Hill order for everything after C
        // and H.
        Map<String, Integer> count = new TreeMap<String, Integer>();
        for (MolAtom a : compositionAtoms(g)) {
            int z = a.getAtno();
            if (isElement(z)) {
                count.merge(symbol(z), 1, Integer::sum);
            }
            int h = hcount(a);
            if (h > 0) {
                count.merge("H", h, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        Integer c = count.get("C");
        // H is pulled out only when C is present. Without C it sorts with the rest, so HCl gives
        // "ClH" while methane gives "CH4".
        if (c != null) {
            append(sb, "C", count.remove("C"));
            Integer h = count.remove("H");
            if (h != null) {
                append(sb, "H", h);
            }
        }
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            append(sb, e.getKey(), e.getValue());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String s, int n) {
        sb.append(s);
        // A count of 1 is written without a number, as in "CH4O".
        if (n > 1) {
            sb.append(n);
        }
    }

    /** Returns the average (natural) or monoisotopic (exact) mass with implicit hydrogens. */
    static double mass(MoleculeGraph g, boolean exact) {
        double m = 0;
        IsotopeFactory f = isotopes();
        for (MolAtom a : compositionAtoms(g)) {
            int z = a.getAtno();
            if (isElement(z)) {
                m += atomMass(f, z, a.getMassno(), exact);
            }
            // Implicit hydrogens are added even on atoms that are not elements.
            m += hcount(a) * atomMass(f, 1, 0, exact);
        }
        return m;
    }

    private static double atomMass(IsotopeFactory f, int z, int massno, boolean exact) {
        String s = symbol(z);
        // An explicit mass number is used in both modes. An isotope unknown to CDK uses the mass
        // number itself, so 13 gives 13.0.
        if (massno > 0) {
            IIsotope iso = f.getIsotope(s, massno);
            if (iso != null && iso.getExactMass() != null) {
                return iso.getExactMass();
            }
            return massno;
        }
        if (exact) {
            IIsotope iso = f.getMajorIsotope(z);
            // Gives 0 when CDK knows no major isotope.
            return iso == null || iso.getExactMass() == null ? 0 : iso.getExactMass();
        }
        return f.getNaturalMass(Elements.ofNumber(z).toIElement());
    }

    // ---------------------------------------------------------------- aromaticity

    /**
     * Marks the bonds of aromatic rings as aromatic. A ring is aromatic when its pi electron count
     * is 4n+2: an atom with a double or aromatic ring bond gives 1, with an exocyclic double bond
     * 0, a lone pair donor (neutral N/P with three connections, O, S, Se, carbanion) 2 (not in
     * the basic method), a carbocation or neutral boron 0; any other atom makes the ring non-aromatic.
     * Ring systems are examined through all their rings (CSSR), repeated until nothing changes.
     * @return true if a bond was changed
     */
    static boolean aromatize(MoleculeGraph g, int method) {
        int[] h = saveHcounts(g);
        int[][] rings = g.getCSSR();
        boolean any = false;
        boolean changed = true;
        // A ring found aromatic is not examined again.
        boolean[] done = new boolean[rings.length];
        // The passes repeat because bonds turned aromatic count 1 for the fused rings that share
        // them. The loop ends after a pass that changes no bond.
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.length; ++r) {
                if (done[r]) {
                    continue;
                }
                List<MolBond> bonds = ringBonds(g, rings[r]);
                if (isAromatic(g, rings[r], bonds, method)) {
                    done[r] = true;
                    for (MolBond b : bonds) {
                        if (type(b) != AROMATIC) {
                            b.setType(AROMATIC);
                            changed = true;
                            any = true;
                        }
                    }
                }
            }
        }
        restoreHcounts(g, h);
        return any;
    }

    /** The implicit H counts of the atoms: bond order changes of (de)aromatization keep them. */
    private static int[] saveHcounts(MoleculeGraph g) {
        int[] h = new int[g.getAtomCount()];
        for (int i = 0; i < h.length; ++i) {
            h[i] = hcount(g.getAtom(i));
        }
        return h;
    }

    private static void restoreHcounts(MoleculeGraph g, int[] h) {
        for (int i = 0; i < h.length; ++i) {
            g.getAtom(i).setImplicitHcount(h[i]);
        }
    }

    /** The bonds between atoms of the ring (a fused ring's chord included). */
    private static List<MolBond> ringBonds(MoleculeGraph g, int[] ring) {
        List<MolBond> l = new ArrayList<MolBond>();
        boolean[] in = new boolean[g.getAtomCount()];
        for (int i : ring) {
            in[i] = true;
        }
        for (int i : ring) {
            MolAtom a = g.getAtom(i);
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                int j = g.indexOf(b.getOtherAtom(a));
                // Requiring j > i adds each bond once. A chord between two ring atoms is included,
                // and g.contains skips bonds outside the graph.
                if (j > i && in[j] && g.contains(b)) {
                    l.add(b);
                }
            }
        }
        return l;
    }

    private static boolean isAromatic(MoleculeGraph g, int[] ring, List<MolBond> bonds, int method) {
        boolean[] in = new boolean[g.getAtomCount()];
        for (int i : ring) {
            in[i] = true;
        }
        int pi = 0;
        for (int i : ring) {
            MolAtom a = g.getAtom(i);
            int e = piElectrons(g, a, in, method);
            if (e < 0) {
                return false;
            }
            pi += e;
        }
        // The 4n+2 test: benzene gives 6 x 1 = 6 and is aromatic; pyrrole gives 4 x 1 + 2 = 6;
        // cyclobutadiene gives 4 and is not.
        return pi % 4 == 2;
    }

    private static int piElectrons(MoleculeGraph g, MolAtom a, boolean[] in, int method) {
        boolean ringDouble = false;
        boolean exoDouble = false;
        // conn counts neighbours including implicit H. A pyrrole N-H gives 1 + 2 = 3, so it gets 2
        // electrons.
        int conn = hcount(a);
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            int t = type(b);
            int j = g.indexOf(b.getOtherAtom(a));
            conn++;
            if (t == DOUBLE || t == AROMATIC) {
                // A double or aromatic bond to a ring atom counts as a ring bond. Only a double
                // bond to an outside atom counts as exocyclic; an exocyclic aromatic bond is
                // ignored.
                if (j >= 0 && in[j]) {
                    ringDouble = true;
                } else if (t == DOUBLE) {
                    exoDouble = true;
                }
            } else if (t == TRIPLE) {
                // Any triple bond makes the ring non-aromatic.
                return -1;
            }
        }
        if (ringDouble) {
            return 1;
        }
        if (exoDouble) {
            return method != AROM_BASIC ? 0 : -1;
        }
        if (method == AROM_BASIC) {
            // The basic method accepts no lone pair donors or empty orbitals.
            return -1;
        }
        int z = a.getAtno();
        int charge = Math.round(a.getCharge());
        if ((z == 7 || z == 15) && charge == 0 && conn == 3) {
            return 2;
        }
        if ((z == 8 || z == 16 || z == 34) && charge == 0 && conn == 2) {
            return 2;
        }
        if (z == 6 && charge == -1) {
            return 2;
        }
        if (z == 6 && charge == 1) {
            // A carbocation or neutral boron gives 0 but keeps the ring eligible.
            return 0;
        }
        if (z == 5 && charge == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Replaces aromatic bonds with alternating single and double bonds (a perfect matching of the
     * atoms that need a double bond). Returns false if no such assignment exists; then every
     * aromatic bond that could not be matched becomes single.
     */
    static boolean dearomatize(MoleculeGraph g) {
        int n = g.getAtomCount();
        List<MolBond> arom = new ArrayList<MolBond>();
        for (int i = 0; i < g.getBondCount(); ++i) {
            if (type(g.getBond(i)) == AROMATIC) {
                arom.add(g.getBond(i));
            }
        }
        // With no aromatic bonds there is nothing to do, and the H counts are left as they are.
        if (arom.isEmpty()) {
            return true;
        }
        int[] h = saveHcounts(g);
        boolean[] needs = new boolean[n];
        for (MolBond b : arom) {
            for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                int i = g.indexOf(a);
                if (i >= 0) {
                    needs[i] = needsDouble(g, a);
                }
            }
        }
        int[] mate = new int[n];
        MolBond[] mateBond = new MolBond[n];
        Arrays.fill(mate, -1);
        List<List<MolBond>> adj = new ArrayList<List<MolBond>>(n);
        for (int i = 0; i < n; ++i) {
            adj.add(new ArrayList<MolBond>());
        }
        for (MolBond b : arom) {
            int i1 = g.indexOf(b.getAtom1());
            int i2 = g.indexOf(b.getAtom2());
            // Only a bond between two atoms that both need a double bond can become one.
            if (i1 >= 0 && i2 >= 0 && needs[i1] && needs[i2]) {
                adj.get(i1).add(b);
                adj.get(i2).add(b);
            }
        }
        boolean ok = true;
        for (int i = 0; i < n; ++i) {
            if (needs[i] && mate[i] < 0) {
                // Each unmatched atom gets a fresh search with its own seen array. A failure marks
                // the result but the other atoms are still matched.
                if (!augment(g, i, adj, mate, mateBond, new boolean[n])) {
                    ok = false;
                }
            }
        }
        for (MolBond b : arom) {
            // Every aromatic bond becomes single first, then the matched ones become double, so
            // unmatched aromatic bonds end up single.
            b.setType(SINGLE);
        }
        for (int i = 0; i < n; ++i) {
            if (mateBond[i] != null) {
                mateBond[i].setType(DOUBLE);
            }
        }
        restoreHcounts(g, h);
        return ok;
    }

    private static boolean augment(MoleculeGraph g, int i, List<List<MolBond>> adj, int[] mate,
            MolBond[] mateBond, boolean[] seen) {
        for (MolBond b : adj.get(i)) {
            int j = g.indexOf(b.getOtherAtom(g.getAtom(i)));
            if (seen[j]) {
                continue;
            }
            seen[j] = true;
            // Either j is free, or its current partner can be rematched elsewhere along an
            // alternating path; then b joins i and j.
            if (mate[j] < 0 || augment(g, mate[j], adj, mate, mateBond, seen)) {
                mate[i] = j;
                mate[j] = i;
                mateBond[i] = b;
                // Both ends point to the bond, so it is set double twice below, with the same
                // result.
                mateBond[j] = b;
                return true;
            }
        }
        return false;
    }

    /** Whether an atom of aromatic bonds needs a double bond in the Kekulé form. */
    private static boolean needsDouble(MoleculeGraph g, MolAtom a) {
        int conn = hcount(a);
        int aromCount = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            conn++;
            // An atom that already has a double or triple bond has its pi bond.
            if (type(b) == DOUBLE || type(b) == TRIPLE) {
                return false;
            }
            if (type(b) == AROMATIC) {
                aromCount++;
            }
        }
        int z = a.getAtno();
        int charge = Math.round(a.getCharge());
        // Neutral O, S and Se, N or P with three or more connections, charged C and neutral B take
        // no double bond.
        if ((z == 8 || z == 16 || z == 34) && charge == 0) {
            return false;
        }
        if ((z == 7 || z == 15) && charge == 0 && conn >= 3) {
            return false;
        }
        if (z == 6 && charge != 0) {
            return false;
        }
        if (z == 5 && charge == 0) {
            return false;
        }
        return aromCount > 0;
    }

    // ---------------------------------------------------------------- electrons, hydrogens

    /** Valence electron count of a main group element (0 for others). */
    static int valenceElectrons(int z) {
        // Atomic numbers of the noble gases, ending periods of lengths 2, 8, 8, 18, 18, 32 and 32.
        int[] nobles = {0, 2, 10, 18, 36, 54, 86, 118};
        for (int p = 1; p < nobles.length; ++p) {
            if (z <= nobles[p]) {
                int k = z - nobles[p - 1];
                int len = nobles[p] - nobles[p - 1];
                // In the first three periods the position in the period is the count: O (8) gives
                // 8 - 2 = 6.
                if (len <= 8) {
                    return k;
                }
                int fromEnd = nobles[p] - z;
                // The last six elements of a long period: Br (35) is 1 from the end, giving 7; Ga
                // (31) is 5 from the end, giving 3.
                if (fromEnd < 6) {
                    return 8 - fromEnd;
                }
                // The first two of a long period give 1 or 2 (K, Ca). The rest give 0: Fe (26) has
                // k = 8 and is 10 from the end.
                return k <= 2 ? k : 0;
            }
        }
        return 0;
    }

    /** Returns the number of lone pairs of the atom. */
    static int lonePairCount(MolAtom a) {
        int ve = valenceElectrons(a.getAtno());
        // Hydrogen and elements with no main-group count have no lone pairs.
        if (ve == 0 || a.getAtno() == 1) {
            return 0;
        }
        int used = hcount(a) + a.getRadicalCount();
        for (int k = 0; k < a.getBondCount(); ++k) {
            int t = type(a.getBond(k));
            // An aromatic bond uses 1 and ANY uses 1. Codes above AROMATIC, such as
            // SINGLE_OR_DOUBLE (5), are capped at 3.
            used += (t == AROMATIC) ? 1 : Math.min(Math.max(t, 1), 3);
        }
        int arom = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            if (type(a.getBond(k)) == AROMATIC) {
                arom++;
            }
        }
        // Two or more aromatic bonds use one electron more. Pyridine N: 2 + 1 = 3 used, 5 - 3 = 2
        // left, one lone pair.
        if (arom >= 2) {
            used += 1;
        }
        // A positive charge removes electrons. The integer division drops an odd leftover: water O
        // gives 6 - 2 = 4, two pairs.
        int free = ve - Math.round(a.getCharge()) - used;
        return Math.max(0, free / 2);
    }

    /** Sets the hybridization state of each atom from its bond orders. */
    static void calcHybridization(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            int doubles = 0;
            int triples = 0;
            int arom = 0;
            for (int k = 0; k < a.getBondCount(); ++k) {
                int t = type(a.getBond(k));
                if (t == DOUBLE) {
                    doubles++;
                } else if (t == TRIPLE) {
                    triples++;
                } else if (t == AROMATIC) {
                    arom++;
                }
            }
            int hs;
            // A triple bond or two double bonds, as on the central carbon of CO2, gives sp.
            if (triples > 0 || doubles > 1) {
                hs = HS_SP;
            } else if (doubles == 1 || arom > 0) {
                hs = HS_SP2;
            } else {
                hs = HS_SP3;
            }
            a.setHybridizationState(hs);
        }
    }

    /**
     * Adds the implicit hydrogens as explicit atoms, placed in the widest free angle around their
     * atom (at the bond length of the structure); returns true if any was added.
     */
    static boolean addExplicitHydrogens(MoleculeGraph g) {
        boolean any = false;
        // Falls back to 1.0 when there are no bonds or the measured length is not positive.
        double len = g.getBondCount() > 0 ? g.bondlength() : 1.0;
        if (len <= 0) {
            len = 1.0;
        }
        int n = g.getAtomCount();
        // n is read before hydrogens are added, so the loop covers only the original atom count.
        for (int i = 0; i < n; ++i) {
            MolAtom a = g.getAtom(i);
            int h = hcount(a);
            if (h == 0) {
                continue;
            }
            double[] ang = new double[a.getBondCount()];
            for (int k = 0; k < ang.length; ++k) {
                MolAtom o = a.getBond(k).getOtherAtom(a);
                // Angles are taken in the xy plane; z is ignored.
                ang[k] = Math.atan2(o.getY() - a.getY(), o.getX() - a.getX());
            }
            Arrays.sort(ang);
            double start = 0;
            double gap = 2 * Math.PI;
            for (int k = 0; k < ang.length; ++k) {
                // The last gap wraps around to the first angle plus 2 pi.
                double next = (k + 1 < ang.length) ? ang[k + 1] : ang[0] + 2 * Math.PI;
                // k == 0 sets the first gap. Later gaps replace it only when strictly wider, so on
                // a tie the earliest gap wins.
                if (k == 0 || next - ang[k] > gap) {
                    gap = next - ang[k];
                    start = ang[k];
                }
            }
            for (int k = 0; k < h; ++k) {
                // With no bonds the H atoms spread evenly from angle 0. Otherwise they split the
                // gap evenly, away from its ends: one neighbour at 0 and h = 3 give pi/2, pi and 3
                // pi/2.
                double t = ang.length == 0 ? 2 * Math.PI * k / h : start + gap * (k + 1) / (h + 1);
                MolAtom ha = new MolAtom(1);
                ha.setXYZ(a.getX() + len * Math.cos(t), a.getY() + len * Math.sin(t), a.getZ());
                g.add(ha);
                g.add(new MolBond(a, ha));
                any = true;
            }
            // The count is cleared so the hydrogens are not counted twice.
            a.setImplicitHcount(0);
        }
        return any;
    }

    /**
     * Removes the explicit hydrogens that can be implicit ({@link MolAtom#isImplicitizableH(int)}:
     * plain hydrogens single-bonded to an atom of the graph; the flags admit isotopic, charged,
     * radical, mapped, H-bonded or wedged ones too). Their neighbours get them as implicit ones.
     */
    static boolean removeExplicitHydrogens(MoleculeGraph g, int flags) {
        List<MolAtom> rm = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            // Both the bond and the neighbour must belong to this graph.
            if (a.isImplicitizableH(flags) && g.contains(a.getBond(0)) && g.contains(a.getBond(0).getOtherAtom(a))) {
                rm.add(a);
            }
        }
        // Candidates are collected first, so removals do not disturb the index loop above.
        for (MolAtom a : rm) {
            // An H whose bond count is no longer one by now is skipped.
            if (a.getBondCount() != 1) {
                continue;
            }
            MolAtom o = a.getBond(0).getOtherAtom(a);
            int h = hcount(o);
            g.removeAtom(a);
            o.setImplicitHcount(h + 1);
        }
        // True whenever candidates were found, even if some were skipped.
        return !rm.isEmpty();
    }
}
