package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A part of a structure named on its own (a ring, a ring system, a chain), with the candidate
 * numberings the nomenclature rules allow for it. Locants are stored as in
 * {@link NamingCentral#getNumbering}: plain numbers, fusion atoms as number * 100 + letter.
 */
abstract class SimplePart {

    /** The part's own molecule; numberings are indexed by its atom indexes. */
    final Molecule originalMolecule;
    /** For each atom of the part, its index in the whole structure being named. */
    final int[] atomIndexMap;
    /** Indexes of the part's atoms carrying free valences when it is named as a substituent. */
    int[] radical;
    /**
     * Cache of recognize(), filled by bestNumberings.
     */
    private int[][][] numberings;

    SimplePart(Molecule m, int[] atomIndexMap) {
        this.originalMolecule = m;
        this.atomIndexMap = atomIndexMap;
    }

    /**
     * The candidate numberings of the part, each a pair {descriptor, numbering by atom index},
     * best first; the descriptor is null where the part has none.
     */
    abstract int[][][] recognize();

    /** The part's name under the given numbering. */
    abstract String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix);

    /**
     * The part's name, preceded by its indicated hydrogen ("1H-pyrrole") when
     * {@code indicatedHydrogen} and the mancude part has an sp3 ring atom bearing hydrogen.
     */
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix,
                          boolean indicatedHydrogen) {
        String name = nameDescriptor(descriptor, numbering, saturatedBase, omitSuffix);
        if (!indicatedHydrogen || numbering == null) {
            return name;
        }
        // MAX_VALUE means no candidate was found, and the name is then returned without a prefix.
        int locant = Integer.MAX_VALUE;
        for (int i = 0; i < originalMolecule.getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // Only atoms with hydrogen and no multiple bond count, and the lowest locant wins.
            // Pyrrole's N-H at locant 1 gives "1H-pyrrole".
            if (Chem.getHCount(a) > 0 && !hasMultipleBond(a) && numbering[i] < locant) {
                locant = numbering[i];
            }
        }
        return locant == Integer.MAX_VALUE ? name : Util.locant(locant) + "H-" + name;
    }

    /**
     * Writes the lambda prefixes of the part's atoms in a non-standard bonding state
     * ("1λ4" for a four-valent ring sulfur, IUPAC P-31.1.4.2.4): only when {@code lambdas}, in
     * locant order when {@code sorted}, in parentheses when {@code brackets}, followed by a
     * hyphen when {@code hyphen} and anything was written.
     */
    void namePrefix(int[] descriptor, int[] numbering, boolean lambdas, boolean sorted, boolean hyphen,
                    boolean brackets, StringBuffer to) {
        if (!lambdas || numbering == null) {
            return;
        }
        java.util.List<int[]> found = new java.util.ArrayList<>();
        for (int i = 0; i < originalMolecule.getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // Elements not listed get 0 and never get a lambda.
            int standard = standardValence(a.getAtno());
            int valence = bondingNumber(a);
            // Only neutral atoms at least two above the standard count. For example, a thiophene
            // 1,1-dioxide sulfur has two aromatic ring bonds (1 each) and two S=O bonds (2 each),
            // so 6 >= 2 + 2, giving "1λ6".
            if (standard > 0 && valence >= standard + 2 && a.getCharge() == 0) {
                found.add(new int[] {numbering[i], valence});
            }
        }
        if (found.isEmpty()) {
            return;
        }
        if (sorted) {
            // Without sorting, entries stay in atom index order.
            found.sort((x, y) -> Integer.compare(x[0], y[0]));
        }
        StringBuilder s = new StringBuilder();
        for (int[] f : found) {
            // Entries are separated by commas, with none before the first.
            s.append(s.length() == 0 ? "" : ",").append(Util.locant(f[0])).append('\u03bb').append(f[1]);
        }
        to.append(brackets ? "(" + s + ")" : s);
        if (hyphen) {
            to.append('-');
        }
    }

    /**
     * The bonding number of an atom: its bond orders and hydrogens; aromatic bonds count 1 and
     * the implicit hydrogens of aromatic atoms are left out, so that only explicit extra bonds
     * (as the S=O bonds of a thiophene dioxide) make a valence non-standard.
     */
    private static int bondingNumber(MolAtom a) {
        int sum = 0;
        boolean aromatic = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            // Type 4 is aromatic.
            aromatic |= t == 4;
            sum += t == 4 ? 1 : t;
        }
        return sum + (aromatic ? a.getExplicitHcount() : Chem.getHCount(a));
    }

    /**
     * Atomic numbers: O, S, Se and Te are 2; B, N, P, As, Sb and Bi are 3; Si, Ge, Sn and Pb are
     * 4.
     */
    private static int standardValence(int atno) {
        switch (atno) {
            case 8: case 16: case 34: case 52: return 2;
            case 5: case 7: case 15: case 33: case 51: case 83: return 3;
            case 14: case 32: case 50: case 82: return 4;
            default: return 0;
        }
    }

    /**
     * Aromatic bonds count as multiple, so only an atom with single bonds alone is saturated here.
     * The mancude test and indicated hydrogen depend on this.
     */
    static boolean hasMultipleBond(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            if (t == 2 || t == 3 || t == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * The best numberings ({@link #recognize()}), computed once and kept; {@code refresh}
     * computes them again after the part has changed.
     */
    int[][][] bestNumberings(boolean refresh) {
        // Without refresh, a cached result would outlive changes to the part.
        if (numberings == null || refresh) {
            numberings = recognize();
        }
        return numberings;
    }

    /** The part's atom of the given index. */
    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    boolean hasRadical() {
        // Null and empty both mean no free valence.
        return radical != null && radical.length > 0;
    }

    /**
     * Whether of equally good numberings those giving the fusion atoms the highest locants are
     * taken; the fusion rules (FR-5.4 d) ask for the lowest, so parts keep this unless their
     * rules say otherwise.
     */
    boolean maximizeFusions() {
        return false;
    }
}
