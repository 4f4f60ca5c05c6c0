package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.Map;

/**
 * A mancude monocycle with a retained or Hantzsch-Widman name (benzene, pyridine, furan,
 * thiophene, pyrrole, the azoles and diazines), as a component of fusion names.
 */
class MonocyclicPart extends SimplePart {

    /** Names by ring size and hetero atom locants in the ring's own numbering. */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("6:", "benzene"), Map.entry("6:1N", "pyridine"), Map.entry("6:1N2N", "pyridazine"),
            Map.entry("6:1N3N", "pyrimidine"), Map.entry("6:1N4N", "pyrazine"),
            Map.entry("5:1O", "furan"), Map.entry("5:1S", "thiophene"), Map.entry("5:1Se", "selenophene"),
            Map.entry("5:1N", "pyrrole"), Map.entry("5:1N2N", "pyrazole"), Map.entry("5:1N3N", "imidazole"),
            Map.entry("5:1O3N", "oxazole"), Map.entry("5:1O2N", "isoxazole"),
            Map.entry("5:1S3N", "thiazole"), Map.entry("5:1S2N", "isothiazole"));

    private final String name;

    private MonocyclicPart(Molecule ring, int[] atomIndexMap, String name) {
        super(ring, atomIndexMap);
        this.name = name;
    }

    /**
     * The part of a ring whose atoms are in ring order in {@code ring}, or null if the ring has
     * no name here.
     */
    static MonocyclicPart create(Molecule ring, int[] atomIndexMap) {
        // A nameless part is built first only to get its first best numbering; the named part is
        // built after the lookup.
        MonocyclicPart p = new MonocyclicPart(ring, atomIndexMap, null);
        int[] numbering = p.bestNumberings(false)[0][1];
        // Key is the ring size, ":", then locant and symbol of each non-carbon atom by ascending
        // locant: oxazole with O at 1 and N at 3 gives "5:1O3N", benzene "6:".
        StringBuilder key = new StringBuilder().append(ring.getAtomCount()).append(':');
        // Locant is the outer loop, so the key follows locant order, not atom index order.
        for (int l = 1; l <= ring.getAtomCount(); l++) {
            for (int i = 0; i < ring.getAtomCount(); i++) {
                if (numbering[i] == l && ring.getAtom(i).getAtno() != 6) {
                    key.append(l).append(ring.getAtom(i).getSymbol());
                }
            }
        }
        String name = NAMES.get(key.toString());
        // Rings of other sizes or hetero patterns give null.
        return name == null ? null : new MonocyclicPart(ring, atomIndexMap, name);
    }

    /** The numberings 1..n around the ring, from each atom in both directions, best by hetero atoms. */
    int[][][] recognize() {
        int n = originalMolecule.getAtomCount();
        // Two numberings per start atom, one per direction: 2n candidates.
        int[][][] all = new int[2 * n][][];
        for (int s = 0; s < n; s++) {
            for (int d = 0; d < 2; d++) {
                int[] num = new int[n];
                for (int k = 0; k < n; k++) {
                    // Adding n before the second % keeps the index non-negative going backwards,
                    // where Java % can be negative: n = 5, s = 0, k = 1 gives 4, so atom 4 gets
                    // locant 2.
                    num[((s + (d == 0 ? k : -k)) % n + n) % n] = k + 1;
                }
                // The descriptor slot stays null; only the numbering is filled.
                all[2 * s + d] = new int[][] {null, num};
            }
        }
        return HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical() ? radical : null, all);
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        // The name is the same whatever descriptor or numbering is passed.
        return name;
    }
}
