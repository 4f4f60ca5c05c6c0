package beldetia.calculations;

import beldetia.struc.MolAtom;

import java.util.Arrays;

/**
 * Per-atom classification of the polar (ionizable or tautomerizable) groups of the molecule of a
 * {@link Charge}, read by the tautomer and pKa engines. Each atom of a group (its central atom and
 * the heteroatoms it holds) gets the group's code in {@link #carboxy}, a subtype in
 * {@link #groupType} and a property in {@link #groupProperty}; -1 everywhere else. Codes are the
 * constants below; a group is given to the first rule that matches its central atom.
 */
public class PolarGroups {

    /** Ketone or aldehyde: the carbonyl carbon and oxygen. */
    public static final int KETO = 1;
    /** Carboxylic acid or carboxylate: the carbon and both oxygens. */
    public static final int CARBOXYL = 2;
    /** Nitro group on carbon: N and both oxygens (property {@link #YLIDE}). */
    public static final int NITRO = 100;
    /** Open-chain amide C(=O)N: C, O, N (property {@link #NH2}, {@link #NH}, {@link #NR}). */
    public static final int AMIDE = 200;
    /** Imine C=N: C and N (type {@link #IMIDIC}, property {@link #OXIME}, {@link #HYDRAZONE}). */
    public static final int IMINE = 300;
    /** Sulfonyl or sulfinyl S(=O): S and its oxo oxygens. */
    public static final int SULFONYL = 400;
    /** Lactam (amide whose C and N share a ring): C, O, N; properties as {@link #AMIDE}. */
    public static final int LACTAM = 500;
    /** Thiocarbonyl C=S: C and S. */
    public static final int THIOCARBONYL = 600;
    /** Thioamide C(=S)N: C, S, N (property {@link #DITHIO} for C(=S)S). */
    public static final int THIOAMIDE = 700;
    /** Phosphoryl P=O: P and its oxo oxygens. */
    public static final int PHOSPHORYL = 800;
    /** Enamine nitrogen N-C=C (property {@link #ENAMINE_NH2}). */
    public static final int ENAMINE = 880;
    /** Hydroxy oxygen (type {@link #ENOL}, property {@link #PHENOL}, {@link #P_OH}). */
    public static final int HYDROXY = 900;
    /** Negative single-bonded oxygen (alkoxide, enolate; type {@link #ENOL}). */
    public static final int OXIDE = 950;
    /** Ether oxygen. */
    public static final int ETHER = 1000;
    /** Nitroso N=O: N and O (type {@link #RESONANT_NITROSO}). */
    public static final int NITROSO = 1200;
    /** Nitro group on a heteroatom (nitrate, nitramine): N and both oxygens (property {@link #YLIDE}). */
    public static final int NITRATE = 1300;
    /** Azide: its three nitrogens (property {@link #AZIDE_PROP}). */
    public static final int AZIDE = 1400;
    /** Nitrile C#N: C and N. */
    public static final int NITRILE = 1500;
    /** Cumulated hetero double bonds (isocyanate, isothiocyanate, ketene imine): all three atoms. */
    public static final int CUMULENE = 1600;
    /** Thiol sulfur (property {@link #ENETHIOL}). */
    public static final int THIOL = 1700;
    /** Carbonyl between two heteroatoms (urea, carbamate, carbonate): C, O and the heteroatoms. */
    public static final int CARBONIC = 1830;
    /** N-oxide ylide N(+)-O(-) or N(+)-OH: N and O (property {@link #AMINE_OXIDE}, {@link #ARA_N_OXIDE}). */
    public static final int YLIDE = 1880;

    /** Type: C-nitroso whose carbon bears hydrogen (tautomerizes to the oxime). */
    public static final int RESONANT_NITROSO = 2200;
    /** Type: imidic acid HO-C=N (on the imine atoms and the hydroxy oxygen). */
    public static final int IMIDIC = 870;
    /** Type: hydroxy or oxide oxygen on an sp2 (vinyl or aromatic) carbon. */
    public static final int ENOL = 2500;
    /** Type: protonated ylide oxygen N(+)-OH (on N and O). */
    public static final int PROTONATED_YLIDE_O = 7000;

    /** Property of amides and lactams by the hydrogens of N. */
    public static final int NH2 = 409, NH = 410, NR = 411;
    /** Property of enamines with NH2. */
    public static final int ENAMINE_NH2 = 550;
    /** Property of imines: oxime C=N-O, hydrazone C=N-N. */
    public static final int OXIME = 600, HYDRAZONE = 800;
    /** Property of hydroxy oxygens on an aromatic carbon. */
    public static final int PHENOL = 950;
    /** Property of ylide N: trialkylamine oxide, aromatic N-oxide. */
    public static final int AMINE_OXIDE = 1900, ARA_N_OXIDE = 4000;
    /** Property of thiols on an sp2 carbon. */
    public static final int ENETHIOL = 3200;
    /** Property of thioamides whose carbon also holds a sulfur: C(=S)S. */
    public static final int DITHIO = 3500;
    /** Property of the azide nitrogens. */
    public static final int AZIDE_PROP = 6000;
    /** Property of hydroxy oxygens on a trivalent phosphorus (P-OH, tautomer of H-P=O). */
    public static final int P_OH = 9000;

    /** Group code per atom, -1 if the atom is in no polar group. */
    public int[] carboxy;
    /** Group subtype per atom, -1 if none. */
    public int[] groupType;
    /** Group property per atom, -1 if none. */
    public int[] groupProperty;

    private final Charge charge;
    private final int n;
    private int[] chargeState;
    private boolean araOx;
    private boolean azide;
    private boolean protonatedYlideO;

    /** Classifies the groups of the charge's molecule (its tables must be built). */
    public PolarGroups(Charge charge) {
        this.charge = charge;
        n = charge.atomArray.length;
        // Codes, types and properties reuse numbers across the three arrays (OXIME and
        // THIOCARBONYL are both 600, PHENOL and OXIDE both 950). A value only means something in
        // its own array.
        carboxy = filled(n);
        groupType = filled(n);
        groupProperty = filled(n);
        chargeState = new int[n];
        // Runs in atom-index order, and mark overwrites. An atom shared by two groups keeps the
        // code of the higher-index central atom, while singleHetero and isAzideCenter see only
        // marks made by lower indices.
        for (int i = 0; i < n; i++) {
            classify(i);
        }
        // Single-atom groups only fill unmarked atoms, so a carboxyl oxygen or an imidic OH is
        // never reclassified.
        for (int i = 0; i < n; i++) {
            if (carboxy[i] == -1) {
                classifySingle(i);
            }
            araOx |= atno(i) == 8 && charge.isArA(i);
            azide |= groupProperty[i] == AZIDE_PROP;
            protonatedYlideO |= groupType[i] == PROTONATED_YLIDE_O;
        }
    }

    public int[] getCarboxy() {
        return carboxy;
    }

    public int[] getGroupProperty() {
        return groupProperty;
    }

    public int[] getGroupType() {
        return groupType;
    }

    public int getGroupType(int i) {
        return groupType[i];
    }

    /** Whether the molecule has an aromatic (furan-like) oxygen. */
    public boolean isAraOxExist() {
        return araOx;
    }

    public boolean isAzideGroupExist() {
        return azide;
    }

    /** Whether the molecule has an N(+)-OH oxygen. */
    public boolean isProtonatedYlideOxygenExist() {
        return protonatedYlideO;
    }

    /** Records the ionization state of atom i (1000: carbanion set by the pKa engine). */
    public void setChargeState(int i, int state) {
        chargeState[i] = state;
    }

    /** Returns the ionization state recorded by {@link #setChargeState(int, int)}, 0 if none. */
    public int getChargeState(int i) {
        return chargeState[i];
    }

    // ---------------------------------------------------------------- groups around a central atom

    private void classify(int c) {
        int z = atno(c);
        if (z == 6) {
            classifyCarbon(c);
        } else if (z == 7) {
            classifyNitrogen(c);
        } else if (z == 16) {
            int[] oxo = doubleBonded(c, 8);
            if (oxo.length > 0) {
                mark(c, SULFONYL, -1, -1, oxo);
            }
        } else if (z == 15) {
            int[] oxo = doubleBonded(c, 8);
            if (oxo.length > 0) {
                mark(c, PHOSPHORYL, -1, -1, oxo);
            }
        }
    }

    private void classifyCarbon(int c) {
        int o = doubleOrAromatic(c, 8, true);
        int s = doubleOrAromatic(c, 16, true);
        int nd = doubleOrAromatic(c, 7, false);
        // Carbonyl is tested before thiocarbonyl and imine, so a carbon holding both C=O and C=S
        // is handled only as a carbonyl.
        if (o >= 0) {
            int[] os = singleHetero(c, 8);
            int[] ns = singleHetero(c, 7);
            int[] ss = singleHetero(c, 16);
            // Two or more unmarked single-bonded heteroatoms make the group carbonic; urea gets O
            // plus both N.
            if (os.length + ns.length + ss.length >= 2) {
                mark(c, CARBONIC, -1, -1, concat(new int[] {o}, os, ns, ss));
            } else if (os.length == 1 && (hCount(os[0]) > 0 || charge(os[0]) < 0)) {
                mark(c, CARBOXYL, -1, -1, new int[] {o, os[0]});
            } else if (ns.length == 1) {
                // 2 hydrogens give NH2 (409), 1 gives NH (410) and 0 gives NR (411). More than 2
                // are floored to NH2.
                int nProp = NH2 + Math.max(0, 2 - hCount(ns[0]));
                int code = sameRing(c, ns[0]) ? LACTAM : AMIDE;
                mark(c, code, -1, nProp, new int[] {o, ns[0]});
            } else if (os.length == 0 && ss.length == 0) {
                mark(c, KETO, -1, -1, new int[] {o});
            }
        } else if (s >= 0) {
            int[] ns = singleHetero(c, 7);
            int[] ss = singleHetero(c, 16);
            if (ns.length > 0) {
                mark(c, THIOAMIDE, -1, ss.length > 0 ? DITHIO : -1, new int[] {s, ns[0]});
            } else {
                mark(c, THIOCARBONYL, -1, -1, new int[] {s});
            }
        } else if (nd >= 0 && bondType(c, nd) == 3) {
            mark(c, NITRILE, -1, -1, new int[] {nd});
        } else if (nd >= 0 && !charge.isArA(c)) {
            int x = otherDouble(nd, c);
            // This matches c=N=x with x being carbon, oxygen or sulfur, and all three atoms are
            // marked.
            if (x >= 0 && (atno(x) == 6 || atno(x) == 8 || atno(x) == 16)) {
                mark(c, CUMULENE, -1, -1, new int[] {nd, x});
                return;
            }
            int[] oh = singleHetero(c, 8);
            int type = oh.length > 0 && hCount(oh[0]) > 0 ? IMIDIC : -1;
            int prop = -1;
            // The last single-bonded O or N neighbour of the imine nitrogen sets the property.
            for (int j : heavy(nd)) {
                if (j != c && bondType(nd, j) == 1) {
                    prop = atno(j) == 8 ? OXIME : atno(j) == 7 ? HYDRAZONE : prop;
                }
            }
            mark(c, IMINE, type, prop, new int[] {nd});
            // The OH gets HYDROXY with type IMIDIC, which also keeps it out of classifySingle.
            if (type == IMIDIC) {
                set(oh[0], HYDROXY, IMIDIC, -1);
            }
        }
    }

    private void classifyNitrogen(int c) {
        int[] o = new int[0];
        for (int j : heavy(c)) {
            // Terminal means one heavy neighbour, whatever the hydrogens or bond order.
            if (atno(j) == 8 && heavy(j).length == 1) {
                o = concat(o, new int[] {j});
            }
        }
        int others = heavy(c).length - o.length;
        // Nitro needs two terminal oxygens, one other neighbour, and either a +1 nitrogen or both
        // oxygens counting as oxo.
        if (o.length == 2 && others == 1 && (charge(c) == 1 || doubleBonded(c, 8).length == 2)) {
            int root = firstOther(c, o);
            // The single other neighbour decides: carbon gives NITRO, anything else gives NITRATE.
            int code = root >= 0 && atno(root) == 6 ? NITRO : NITRATE;
            mark(c, code, -1, YLIDE, o);
        } else if (o.length == 1 && bondType(c, o[0]) == 2 && heavy(c).length == 2) {
            int root = firstOther(c, o);
            // A nitroso counts as resonant only when its root carbon has a hydrogen and is not
            // aromatic.
            int type = root >= 0 && atno(root) == 6 && hCount(root) > 0 && !charge.isArA(root)
                    ? RESONANT_NITROSO : -1;
            mark(c, NITROSO, type, -1, o);
        } else if (o.length == 1 && charge(c) == 1 && bondType(c, o[0]) == 1
                && (charge(o[0]) == -1 || hCount(o[0]) > 0)) {
            // Aromatic N gives ARA_N_OXIDE, and four heavy neighbours (three plus O) give
            // AMINE_OXIDE.
            int prop = charge.isArA(c) ? ARA_N_OXIDE : heavy(c).length == 4 ? AMINE_OXIDE : -1;
            int type = hCount(o[0]) > 0 ? PROTONATED_YLIDE_O : -1;
            mark(c, YLIDE, type, prop, o);
        } else if (isAzideCenter(c)) {
            int[] ends = heavy(c);
            mark(c, AZIDE, -1, AZIDE_PROP, ends);
        }
    }

    /** The middle nitrogen of N=N=N or N-N#N (two nitrogen neighbours, no other). */
    private boolean isAzideCenter(int c) {
        int[] nb = heavy(c);
        // A centre already marked as a member of a lower-index group is not taken again.
        if (nb.length != 2 || atno(nb[0]) != 7 || atno(nb[1]) != 7 || carboxy[c] != -1) {
            return false;
        }
        int b0 = bondType(c, nb[0]);
        int b1 = bondType(c, nb[1]);
        // A sum of 4 is either N=N=N (2+2) or N-N#N (1+3); aromatic bonds are excluded. At least
        // one end must be terminal.
        return b0 + b1 == 4 && b0 != 4 && b1 != 4 && (heavy(nb[0]).length == 1 || heavy(nb[1]).length == 1);
    }

    // ---------------------------------------------------------------- single-atom groups

    private void classifySingle(int i) {
        int z = atno(i);
        int[] nb = heavy(i);
        // Only singly bonded oxygens with one heavy neighbour qualify. Without hydrogen or
        // negative charge they get nothing.
        if (z == 8 && nb.length == 1 && bondType(i, nb[0]) == 1) {
            int root = nb[0];
            // ENOL only needs a double or aromatic bond on the neighbour, whatever its element.
            int type = isSp2(root) ? ENOL : -1;
            if (charge(i) < 0) {
                set(i, OXIDE, type, -1);
            } else if (hCount(i) > 0) {
                // PHENOL takes precedence; P_OH needs phosphorus with three heavy neighbours and
                // no oxo oxygen.
                int prop = charge.isArA(root) ? PHENOL
                        : atno(root) == 15 && heavy(root).length == 3 && doubleBonded(root, 8).length == 0 ? P_OH
                        : -1;
                set(i, HYDROXY, type, prop);
            }
        } else if (z == 8 && nb.length == 2 && charge(i) == 0 && !charge.isArA(i)) {
            set(i, ETHER, -1, -1);
        } else if (z == 16 && nb.length == 1 && hCount(i) > 0 && bondType(i, nb[0]) == 1) {
            set(i, THIOL, -1, isSp2(nb[0]) ? ENETHIOL : -1);
        } else if (z == 7 && charge(i) == 0 && !charge.isArA(i) && allSingle(i)) {
            // The first non-aromatic carbon neighbour with a double, triple or aromatic C-C bond
            // marks the enamine.
            for (int j : nb) {
                if (atno(j) == 6 && !charge.isArA(j) && doubleOrAromatic(j, 6, false) >= 0) {
                    set(i, ENAMINE, -1, hCount(i) == 2 ? ENAMINE_NH2 : -1);
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private void mark(int c, int code, int type, int prop, int[] members) {
        set(c, code, type, prop);
        for (int m : members) {
            set(m, code, type, prop);
        }
    }

    private void set(int i, int code, int type, int prop) {
        carboxy[i] = code;
        groupType[i] = type;
        groupProperty[i] = prop;
    }

    private int atno(int i) {
        return charge.atomArray[i].getAtno();
    }

    private int charge(int i) {
        return charge.atomArray[i].getCharge();
    }

    private int bondType(int i, int j) {
        return charge.getBondType(i, j);
    }

    /** Heavy (non-hydrogen) neighbours of atom i. */
    private int[] heavy(int i) {
        int[] out = new int[charge.cHtab[i].length];
        int k = 0;
        for (int j : charge.cHtab[i]) {
            // Entries at index n or above are not in atomArray. Like explicit hydrogen atoms, they
            // are left out here and counted by hCount.
            if (j < n && atno(j) != 1) {
                out[k++] = j;
            }
        }
        return Arrays.copyOf(out, k);
    }

    /** Hydrogens of atom i: implicit ones and explicit hydrogen atoms. */
    private int hCount(int i) {
        // Four table entries with one heavy neighbour give 3 hydrogens.
        return charge.cHtab[i].length - heavy(i).length;
    }

    /** A neighbour of element z joined by a double (or, if allowed, single-connected aromatic) bond. */
    private int doubleOrAromatic(int i, int z, boolean terminal) {
        for (int j : heavy(i)) {
            int t = bondType(i, j);
            // With terminal set, the neighbour needs exactly one heavy neighbour and aromatic
            // bonds do not count. The first match wins, and -1 means none.
            if (atno(j) == z && (t == 2 || t == 3 || !terminal && t == 4) && (!terminal || heavy(j).length == 1)) {
                return j;
            }
        }
        return -1;
    }

    private int[] doubleBonded(int i, int z) {
        int[] out = new int[0];
        for (int j : heavy(i)) {
            // A single bond also counts when it joins a +1 atom to a -1 terminal neighbour, so
            // N(+)-O(-) and S(+)-O(-) count like N=O and S=O.
            if (atno(j) == z && heavy(j).length == 1 && (bondType(i, j) == 2
                    || bondType(i, j) == 1 && charge(j) == -1 && charge(i) == 1)) {
                out = concat(out, new int[] {j});
            }
        }
        return out;
    }

    /** Single-bonded neighbours of element z that are not already in a group. */
    private int[] singleHetero(int i, int z) {
        int[] out = new int[0];
        for (int j : heavy(i)) {
            if (atno(j) == z && bondType(i, j) == 1 && carboxy[j] == -1) {
                out = concat(out, new int[] {j});
            }
        }
        return out;
    }

    private int otherDouble(int i, int not) {
        for (int j : heavy(i)) {
            if (j != not && bondType(i, j) == 2) {
                return j;
            }
        }
        return -1;
    }

    private int firstOther(int i, int[] except) {
        for (int j : heavy(i)) {
            if (Arrays.stream(except).noneMatch(x -> x == j)) {
                return j;
            }
        }
        return -1;
    }

    private boolean isSp2(int i) {
        for (int j : heavy(i)) {
            int t = bondType(i, j);
            // Triple bonds do not count.
            if (t == 2 || t == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean allSingle(int i) {
        for (int j : heavy(i)) {
            if (bondType(i, j) != 1) {
                return false;
            }
        }
        return true;
    }

    private boolean sameRing(int a, int b) {
        // Both atoms must lie in one listed ring, not merely in some ring.
        boolean[] ring = charge.isInRing();
        if (!ring[a] || !ring[b]) {
            return false;
        }
        for (int[] r : charge.aAtoms) {
            if (has(r, a) && has(r, b)) {
                return true;
            }
        }
        for (int[] r : charge.nonAring) {
            if (has(r, a) && has(r, b)) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static int[] concat(int[]... parts) {
        int[] out = new int[0];
        for (int[] p : parts) {
            int l = out.length;
            out = Arrays.copyOf(out, l + p.length);
            System.arraycopy(p, 0, out, l, p.length);
        }
        return out;
    }

    private static int[] filled(int n) {
        int[] a = new int[n];
        // -1 is the unclassified value tested by singleHetero, isAzideCenter and the second pass.
        Arrays.fill(a, -1);
        return a;
    }
}
