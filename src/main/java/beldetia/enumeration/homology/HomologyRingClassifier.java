package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

/**
 * Classifies the smallest set of smallest rings of a structure for homology matching: size,
 * element counts, fused state (sharing a bond with another ring), aromatic or aliphatic, hetero
 * atoms, deuterium/tritium atoms on the ring, and the text note of the ring atoms (their
 * {@link HomologyPropertyTypes#TEXT_NOTE} properties).
 */
public class HomologyRingClassifier {

    private final MoleculeGraph mol;
    private final int[][] rings;
    private final boolean[] fused;

    /**
     * Fused flags are computed once, over every pair of rings. The ring arrays are kept as given.
     * Each ring must list its atom indexes in ring order, because the bond tests pair neighbours.
     */
    public HomologyRingClassifier(MoleculeGraph mol, int[][] rings) {
        this.mol = mol;
        this.rings = rings;
        fused = new boolean[rings.length];
        for (int i = 0; i < rings.length; i++) {
            for (int j = i + 1; j < rings.length; j++) {
                // Two or more common atoms mark both rings fused. A single common (spiro) atom
                // does not.
                if (shared(rings[i], rings[j]) >= 2) {
                    fused[i] = true;
                    fused[j] = true;
                }
            }
        }
    }

    /**
     * Counts the atoms of b that also occur in a. A repeated atom in b counts each time.
     */
    private static int shared(int[] a, int[] b) {
        Set<Integer> s = new HashSet<>();
        for (int v : a) {
            s.add(v);
        }
        int n = 0;
        for (int v : b) {
            n += s.contains(v) ? 1 : 0;
        }
        return n;
    }

    public int getRingCount() {
        return rings.length;
    }

    public int getSize(int ring) {
        return rings[ring].length;
    }

    /** True if the ring shares a bond with another ring. */
    public boolean getFused(int ring) {
        return fused[ring];
    }

    /** Number of ring atoms of the atomic number. */
    public int getAtomNumber(int ring, int atno) {
        int n = 0;
        for (int a : rings[ring]) {
            n += mol.getAtom(a).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    /** True if every ring bond is aromatic. */
    public boolean getAromatic(int ring) {
        int[] r = rings[ring];
        for (int i = 0; i < r.length; i++) {
            // The modulo closes the ring by pairing the last atom with the first. A missing bond
            // between neighbours makes the ring non-aromatic.
            MolBond b = mol.getAtom(r[i]).getBondTo(mol.getAtom(r[(i + 1) % r.length]));
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /** True if the ring has no aromatic bond. */
    public boolean getAliphatic(int ring) {
        int[] r = rings[ring];
        for (int i = 0; i < r.length; i++) {
            // A ring with both aromatic and other bonds is neither aromatic nor aliphatic. A
            // missing bond is ignored here.
            MolBond b = mol.getAtom(r[i]).getBondTo(mol.getAtom(r[(i + 1) % r.length]));
            if (b != null && b.getType() == MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /** True if the ring has an atom other than carbon. */
    public boolean getHetero(int ring) {
        for (int a : rings[ring]) {
            // Any atomic number other than 6 counts as hetero.
            if (mol.getAtom(a).getAtno() != 6) {
                return true;
            }
        }
        return false;
    }

    /** Number of deuterium and tritium atoms bonded to the ring. */
    public int getDTCount(int ring) {
        int n = 0;
        for (int a : rings[ring]) {
            MolAtom atom = mol.getAtom(a);
            // Counts bonds from ring atoms, so a deuterium or tritium bonded to two ring atoms is
            // counted twice. Only mass numbers 2 and 3 count; any other hydrogen is skipped.
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolAtom l = atom.getLigand(j);
                if (l.getAtno() == 1 && (l.getMassno() == 2 || l.getMassno() == 3)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The text notes of the ring atoms, joined by spaces ("" if none). */
    public String getTextNote(int ring) {
        StringBuilder sb = new StringBuilder();
        for (int a : rings[ring]) {
            Object note = mol.getAtom(a).getProperty(HomologyPropertyTypes.TEXT_NOTE);
            if (note != null) {
                // The space goes only between notes, e.g. notes "a" and "b" give "a b".
                sb.append(sb.length() == 0 ? "" : " ").append(note);
            }
        }
        return sb.toString();
    }
}
