package beldetia.marvin.sketch.util.join;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * Keeps the bond representation of the host when an aromatic structure (a template drawn with
 * aromatic bonds) is joined to a host drawn in Kekule form: after the join the host is
 * dearomatized. A host that already had aromatic bonds is left as it is.
 */
public class AromatizationHelper {
    private final MoleculeGraph host;
    private final boolean hostAromatic;
    private final boolean guestAromatic;

    /**
     * Aromaticity of both graphs is recorded here, before the join, because the graphs are merged
     * afterwards.
     */
    public AromatizationHelper(MoleculeGraph molToJoin, JoinPointsCalculator joinCalculator,
            int options, MoleculeGraph host, SelectionMolecule molToJoinAsSelection) {
        this.host = host;
        this.hostAromatic = hasAromaticBond(host.getGraphUnion());
        this.guestAromatic = hasAromaticBond(molToJoin.getGraphUnion());
    }

    private static boolean hasAromaticBond(MoleculeGraph g) {
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Dearomatizes the host after the join if the host was not aromatic and the guest was. */
    public boolean dearomatizeIfNeeded() {
        // An empty host is never dearomatized. The result is what dearomatize reports, or false
        // when nothing was attempted.
        if (!hostAromatic && guestAromatic && host.getAtomCount() > 0) {
            return host.dearomatize();
        }
        return false;
    }
}
