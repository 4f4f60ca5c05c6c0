package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * After a part of the structure was moved or turned, ungroups the S-groups whose atoms changed
 * their stereo configuration (an abbreviation must stand for the same chemistry as before).
 * The previous state is the editor's last history entry, whose atoms correspond to the current
 * ones by index.
 */
class StereoChangedAtomUngroupper {
    private final Molecule before;
    private final Molecule current;
    private final MDocument moved;

    StereoChangedAtomUngroupper(Molecule before, Molecule current, MDocument moved) {
        this.before = before;
        this.current = current;
        this.moved = moved;
    }

    /** Ungroups every S-group having a moved atom whose parity differs from the previous state. */
    void ungroupStereoChangedSgroups() {
        // The previous and current atoms are matched by index, so this only works when both have
        // the same atom count. With any other count, or a missing input, nothing is ungrouped.
        if (before == null || current == null || moved == null
                || before.getAtomCount() != current.getAtomCount()) {
            return;
        }
        MoleculeGraph movedGraph = moved.getMainMoleculeGraph();
        // S-groups are collected first and ungrouped afterwards, so the list read through
        // getSgroupCount is not changed while it is being indexed.
        List<Sgroup> changed = new ArrayList<Sgroup>();
        for (int i = 0; i < current.getSgroupCount(); i++) {
            Sgroup sg = current.getSgroup(i);
            for (MolAtom a : sg.getAtomArray()) {
                int idx = current.indexOf(a);
                // The same index reads both parities. Atoms missing from the current molecule, or
                // outside the moved part, are skipped.
                if (idx >= 0 && movedGraph != null && movedGraph.contains(a)
                        && current.getParity(idx) != before.getParity(idx)) {
                    changed.add(sg);
                    // One changed atom is enough, and stopping here keeps a group from being
                    // listed twice.
                    break;
                }
            }
        }
        for (Sgroup sg : changed) {
            current.ungroupSgroup(sg, 0);
        }
    }
}
