package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes the nesting of bracket S-groups (mixtures, polymers) for comparing structures.
 */
public final class BracketComparator {

    private BracketComparator() {
    }

    /**
     * One row for each innermost S-group of the given types: the indexes of the S-groups of
     * those types that contain it, from the outermost to it.
     *
     * @param mol the molecule
     * @param atoms only S-groups with an atom in this collection count (null: all)
     * @param types the S-group types that count
     */
    public static int[][] initSgroupData(Molecule mol, Object atoms, Collection<SgroupType> types) {
        List<int[]> rows = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Only innermost groups start a row. An S-group is skipped if it does not count, or if
            // any descendant at any depth counts.
            if (!counts(sg, atoms, types) || hasCountingChild(sg, atoms, types)) {
                continue;
            }
            List<Integer> path = new ArrayList<>();
            // Walks up to the root. Parents that do not count are left out of the path, but the
            // walk goes on past them.
            for (Sgroup s = sg; s != null; s = s.getParentSgroup()) {
                if (counts(s, atoms, types)) {
                    // Inserting at the front puts the outermost group first. Example: a mixture at
                    // index 1 containing a polymer at index 3 gives the row {1, 3}.
                    path.add(0, mol.indexOf(s));
                }
            }
            int[] row = new int[path.size()];
            for (int k = 0; k < row.length; k++) {
                row[k] = path.get(k);
            }
            rows.add(row);
        }
        // With no counting S-group the result is an empty array, not null.
        return rows.toArray(new int[0][]);
    }

    private static boolean counts(Sgroup sg, Object atoms, Collection<SgroupType> types) {
        if (!types.contains(sg.getSgroupType())) {
            return false;
        }
        // Any atoms value that is not a Collection, null included, lets every S-group of a listed
        // type count.
        if (atoms instanceof Collection) {
            for (int j = 0; j < sg.getAtomCount(); j++) {
                if (((Collection<?>) atoms).contains(sg.getAtom(j))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean hasCountingChild(Sgroup sg, Object atoms, Collection<SgroupType> types) {
        for (int c = 0; c < sg.getChildSgroupCount(); c++) {
            Sgroup child = sg.getChildSgroup(c);
            if (counts(child, atoms, types) || hasCountingChild(child, atoms, types)) {
                return true;
            }
        }
        return false;
    }
}
