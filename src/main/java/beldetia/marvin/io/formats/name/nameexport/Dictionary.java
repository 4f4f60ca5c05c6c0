package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

/**
 * Seniority of ring components.
 */
class Dictionary {

    /** Hetero atoms in the order of criterion FR-3.1 b: F, Cl, Br, I, O, S, Se, Te, P, As, ... */
    private static final int[] ORDER = {9, 17, 35, 53, 8, 16, 34, 52, 15, 33, 51, 83, 14, 32, 50, 82, 5, 80};

    private Dictionary() {
    }

    /**
     * Compares two ring components for the base component of a fusion name (IUPAC FR-3.1):
     * (a) a nitrogenous component, (b) a hetero atom earlier in F, Cl, Br, I, O, S, Se, Te, P,
     * As, Sb, Bi, Si, Ge, Sn, Pb, B, Hg, (c) more rings, (d) a larger ring, (e) more hetero
     * atoms, (f) a greater variety of hetero atoms, (g) more of the earlier hetero atom.
     * @return negative if {@code a} is senior, positive if {@code b} is, 0 if neither
     */
    static int dictionaryOrder(Molecule a, Molecule b) {
        // Arguments run b then a, so a property held by a makes the result negative: a with N and
        // b without gives compare(false, true) = -1, a senior.
        int c = Boolean.compare(count(b, 7) > 0, count(a, 7) > 0);
        if (c == 0) {
            // A lower place in ORDER is senior, e.g. furan (O, place 4) before thiophene (S, place
            // 5); components with only N or no hetero atom tie here at ORDER.length.
            c = Integer.compare(first(a), first(b));
        }
        if (c == 0) {
            c = Integer.compare(b.getSSSR().length, a.getSSSR().length);
        }
        if (c == 0) {
            c = Integer.compare(largestRing(b), largestRing(a));
        }
        if (c == 0) {
            c = Integer.compare(heteroCount(b), heteroCount(a));
        }
        if (c == 0) {
            c = Integer.compare(variety(b), variety(a));
        }
        // Criterion g compares counts element by element in ORDER, the first difference deciding;
        // N is not in ORDER and is not compared here.
        for (int k = 0; c == 0 && k < ORDER.length; k++) {
            c = Integer.compare(count(b, ORDER[k]), count(a, ORDER[k]));
        }
        return c;
    }

    private static int count(Molecule m, int atno) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    /** The place in {@link #ORDER} of the earliest hetero atom (N counts as last). */
    private static int first(Molecule m) {
        for (int k = 0; k < ORDER.length; k++) {
            if (count(m, ORDER[k]) > 0) {
                return k;
            }
        }
        // No element of ORDER present: ranked after all of them.
        return ORDER.length;
    }

    private static int largestRing(Molecule m) {
        int max = 0;
        for (int[] r : m.getSSSR()) {
            max = Math.max(max, r.length);
        }
        return max;
    }

    private static int heteroCount(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            // Every atom but C and H counts, elements outside ORDER included.
            n += z != 6 && z != 1 ? 1 : 0;
        }
        return n;
    }

    private static int variety(Molecule m) {
        Set<Integer> s = new HashSet<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            if (z != 6 && z != 1) {
                s.add(z);
            }
        }
        return s.size();
    }
}
