package beldetia.marvin.sketch.util.join;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Rejects merging the central atom of a multicenter S-group of the host with one of the atoms the
 * same group spans (its own centers).
 */
public class OwnMultiCenterFilter implements JoinPointFilter {
    private final Molecule host;

    public OwnMultiCenterFilter(Molecule host) {
        this.host = host;
    }

    @Override
    public boolean isValidJoin(MolAtom first, MolAtom second) {
        // Checked both ways, since either atom of the pair may be the central one.
        return !isOwnCenter(first, second) && !isOwnCenter(second, first);
    }

    private boolean isOwnCenter(MolAtom central, MolAtom other) {
        // Without a host, or for an atom that is not a multicenter atom, nothing is rejected.
        if (host == null || central.getAtno() != MulticenterSgroup.MULTICENTER_ATNO) {
            return false;
        }
        for (int i = 0; i < host.getSgroupCount(); i++) {
            Sgroup sg = host.getSgroup(i);
            if (sg instanceof MulticenterSgroup
                    && ((MulticenterSgroup) sg).getCentralAtom() == central) {
                // Only the first multicenter group with this central atom is consulted.
                return sg.contains(other);
            }
        }
        return false;
    }
}
