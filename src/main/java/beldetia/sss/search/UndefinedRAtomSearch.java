package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Search with undefined R-atoms (R# without a definition) matching groups of atoms: each such
 * R-atom matches a pendant substituent of the target, the atoms reachable from its matched atom
 * without passing through the rest of the hit. Different R-atoms must match different groups;
 * R-atoms of the same number must match groups of the same size and elements when the R ligand
 * equality check is on, and unless bridging is allowed a group must not be shared. The group
 * is reported as the R-atom's group hit.
 */
public class UndefinedRAtomSearch extends StructureSearch {

    private boolean keepGroupOrder;

    /** Whether the order of undefined R-groups is kept (otherwise set to 0). */
    public void setKeepGroupOrder(boolean keep) {
        keepGroupOrder = keep;
    }

    public boolean isKeepGroupOrder() {
        return keepGroupOrder;
    }

    @Override
    protected SearchHit postProcessHit(int[] hit) {
        Molecule q = getQueryMolecule();
        Molecule t = getTargetMolecule();
        int[][] groups = new int[hit.length][];
        boolean[] used = new boolean[t.getAtomCount()];
        java.util.Map<Integer, String> signatureByRgroup = new java.util.HashMap<>();
        for (int i = 0; i < hit.length; i++) {
            MolAtom a = q.getAtom(i);
            // Non-R atoms and unmatched R atoms keep a one-element group holding their hit value,
            // which may be negative.
            if (a.getAtno() != MolAtom.RGROUP || hit[i] < 0) {
                groups[i] = new int[] {hit[i]};
                continue;
            }
            int[] g = growGroup(hit, i);
            // A single R-atom without a group rejects the whole hit.
            if (g == null) {
                return null;
            }
            for (int v : g) {
                // The used array is shared by all R-atoms of the hit. Without bridging, an atom
                // already taken by an earlier group rejects the hit.
                if (used[v] && !searchOptions.isBridgingRAllowed()) {
                    return null;
                }
                used[v] = true;
            }
            if (searchOptions.getRLigandEqualityCheck()) {
                String sig = signature(t, g);
                // The first group of each R number sets the signature. Later groups with the same
                // number must have the same composition.
                String prev = signatureByRgroup.putIfAbsent(a.getRgroup(), sig);
                if (prev != null && !prev.equals(sig)) {
                    return null;
                }
            }
            groups[i] = g;
        }
        return new SearchHit(groups);
    }

    /** The element composition of a group, as a comparable text. */
    private static String signature(Molecule t, int[] group) {
        // Counts are indexed by atomic number. For example, three carbons and one oxygen give "6:3
        // 8:1 ".
        int[] count = new int[256];
        for (int v : group) {
            count[t.getAtom(v).getAtno() & 0xff]++;
        }
        StringBuilder sb = new StringBuilder();
        for (int z = 0; z < count.length; z++) {
            if (count[z] > 0) {
                sb.append(z).append(':').append(count[z]).append(' ');
            }
        }
        return sb.toString();
    }
}
