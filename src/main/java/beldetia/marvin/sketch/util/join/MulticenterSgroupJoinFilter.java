/*
 * Rejects a join only when one atom is only in the host, the other only in the guest, and their
 * atomic numbers are 137 and 135 in either order; every other pair passes. Host and guest are
 * fixed at construction, and each check reads their current contents.
 */
package beldetia.marvin.sketch.util.join;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class MulticenterSgroupJoinFilter implements JoinPointFilter {

    private final MoleculeGraph host;
    private final MoleculeGraph guest;
    
    public MulticenterSgroupJoinFilter(MoleculeGraph host, MoleculeGraph guest) {
        this.host = host;
        this.guest = guest;
    }

    @Override
    public boolean isValidJoin(MolAtom first, MolAtom second) {
        // Pairs drawn from the same graph are never vetoed, whatever their atomic numbers.
        if (isDifferentSourceAtoms(first, second)) {
            if (isMulticenterMegingToSgroup(first, second)) {
                return false;
            }
        }
        return true;
    }
    
    private boolean isMulticenterMegingToSgroup(MolAtom first, MolAtom second) {
        return isFirstMulticenterSecondIsSgroup(first, second) || isFirstMulticenterSecondIsSgroup(second, first);
    }

    private boolean isFirstMulticenterSecondIsSgroup(MolAtom first, MolAtom second) {
        return first.getAtno() == 137 && second.getAtno() == 135;
    }

    private boolean isDifferentSourceAtoms(MolAtom first, MolAtom second) {
        return isFirstInHostSecondInGuest(first, second) || isFirstInHostSecondInGuest(second, first);
    }

    private boolean isFirstInHostSecondInGuest(MolAtom first, MolAtom second) {
        // An atom contained in both graphs counts as neither side, so such a pair passes the
        // filter.
        return host.contains(first) && !guest.contains(first) 
                && guest.contains(second) && !host.contains(second);
    }

}
