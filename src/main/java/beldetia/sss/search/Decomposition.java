package beldetia.sss.search;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * An R-group decomposition of a target: the scaffold (the target atoms matched by the query's
 * non-R atoms) and, for each R-atom of the query, the ligand it matched (null for other query
 * atoms; for a query without R-atoms, the ligand of a scaffold atom is the group hanging from it).
 */
public class Decomposition {

    private final Molecule target;
    private final Molecule scaffold;
    private final Molecule[] ligands;
    private final int[] hit;
    private final int[][] groups;

    Decomposition(Molecule target, Molecule scaffold, Molecule[] ligands, int[] hit, int[][] groups) {
        this.target = target;
        this.scaffold = scaffold;
        this.ligands = ligands;
        this.hit = hit;
        this.groups = groups;
    }

    public Molecule getTarget() {
        return target;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /** The ligand of each query atom: the matched group of an R-atom, null for other atoms. */
    public Molecule[] getLigands() {
        // A shallow copy: the array cannot be changed through it, but the ligand molecules are
        // shared.
        return ligands.clone();
    }

    /** The target atom of each query atom (-1 for R-atoms matching hydrogen). */
    public int[] getHit() {
        // A copy, so callers cannot change the stored hit.
        return hit.clone();
    }

    /**
     * Colours the target by the decomposition: the scaffold atoms in atom set 1, the ligand of
     * the i-th R-atom in set i + 2 (each its own colour), and returns the target.
     */
    public Molecule color() {
        // An existing document of the target is used, so its set colours are overwritten;
        // otherwise a new document is made for the target.
        MDocument doc = target.getDocument() == null ? new MDocument(target) : target.getDocument();
        // opaque: MDocument reads set colours with their alpha
        int[] palette = {0xff000000, 0xff0000ff, 0xffff0000, 0xff008000, 0xffff8000, 0xff800080, 0xff008080,
            0xff808000};
        // Every atom is reset to set 0 first, so no set number from an earlier colouring survives.
        for (int i = 0; i < target.getAtomCount(); i++) {
            target.getAtom(i).setSetSeq(0);
        }
        doc.setAtomSetRGB(1, palette[1]);
        doc.setAtomSetColorMode(1, 1);
        for (int q = 0; q < hit.length; q++) {
            // Scaffold atoms are the targets of query atoms without a group; a hit of -1 is
            // skipped.
            if (groups[q] == null && hit[q] >= 0) {
                target.getAtom(hit[q]).setSetSeq(1);
            }
        }
        int set = 2;
        // Set numbers advance only for query atoms with a group, so they stay consecutive. Colours
        // wrap: set 8 takes palette[0] and set 9 takes palette[1], the scaffold colour, since 9 %
        // 8 = 1.
        for (int q = 0; q < groups.length; q++) {
            if (groups[q] != null) {
                doc.setAtomSetRGB(set, palette[set % palette.length]);
                doc.setAtomSetColorMode(set, 1);
                for (int t : groups[q]) {
                    target.getAtom(t).setSetSeq(set);
                }
                set++;
            }
        }
        return target;
    }
}
