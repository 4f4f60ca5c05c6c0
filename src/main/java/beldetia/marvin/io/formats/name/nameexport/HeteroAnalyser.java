package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses among ring numberings by their hetero atoms (IUPAC FR-5.4 c and f, P-31.1.4).
 */
class HeteroAnalyser {

    private HeteroAnalyser() {
    }

    /**
     * The candidates (pairs {descriptor, numbering}) that give, in turn, the lowest locants to
     * the hetero atoms as a set, then to the hetero atoms in seniority order, then to the atoms
     * of {@code radical} (free valences, may be null); ties are all kept, in their order.
     */
    static int[][][] bestHeteroResults(Molecule m, int[] radical, int[][][] candidates) {
        List<int[][]> best = new ArrayList<>();
        int[][] bestKey = null;
        for (int[][] c : candidates) {
            // Keys are compared array by array: the hetero locant set, then the seniority-ordered
            // locants, then the radical locants.
            int[][] key = key(m, radical, c[1]);
            // The first candidate always starts the best list (diff -1); a lower key clears it, an
            // equal one is appended, so ties keep input order.
            int diff = bestKey == null ? -1 : NamingCentral.compare(key, bestKey);
            if (diff < 0) {
                best.clear();
                bestKey = key;
            }
            if (diff <= 0) {
                best.add(c);
            }
        }
        return Util.intArrayArrayArray(best);
    }

    private static int[][] key(Molecule m, int[] radical, int[] numbering) {
        List<Integer> set = new ArrayList<>();
        List<Integer> ordered = new ArrayList<>();
        // Only elements in SENIORITY enter the key; others never affect the choice.
        for (int atno : NamingCentral.SENIORITY) {
            List<Integer> l = new ArrayList<>();
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getAtno() == atno) {
                    l.add(numbering[i]);
                }
            }
            l.sort(null);
            set.addAll(l);
            ordered.addAll(l);
        }
        // The set copy is re-sorted across elements, while the ordered copy stays grouped by
        // seniority: O at 3 and N at 1 give set {1, 3} and ordered {3, 1}.
        set.sort(null);
        // radical holds atom indexes, mapped here to their locants.
        int[] rad = radical == null ? new int[0] : Arrays.stream(radical).map(i -> numbering[i]).sorted().toArray();
        return new int[][] {toArray(set), toArray(ordered), rad};
    }

    private static int[] toArray(List<Integer> l) {
        return l.stream().mapToInt(Integer::intValue).toArray();
    }
}
