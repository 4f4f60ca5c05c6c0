package beldetia.struc;

/**
 * Helpers for R-group molecules.
 */
public class RgMoleculeUtil {

    private RgMoleculeUtil() {
    }

    /** Records the i-th R-group definition of rgmol as the bridge of the R-groups of bridgeId. */
    public static void addRgroupBridgeReference(RgMolecule rgmol, int i, RgroupBridgeId bridgeId) {
        rgmol.addRgroupBridgeReference(i, bridgeId);
    }

    /** The members of the R-group with the given id, or an empty array if there is none. */
    public static MoleculeGraph[] getRGroupGraphArray(int rgroupId, RgMolecule rgmol) {
        int i = rgmol.findRgroupIndex(rgroupId);
        if (i < 0) {
            return new MoleculeGraph[0];
        }
        MoleculeGraph[] r = new MoleculeGraph[rgmol.getRgroupMemberCount(i)];
        for (int j = 0; j < r.length; j++) {
            r[j] = rgmol.getRgroupMemberG(i, j);
        }
        return r;
    }

    /** Tells whether the molecule is an R-group molecule with at least one definition. */
    public static boolean hasRGroups(Molecule m) {
        return m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() > 0;
    }

    /** Tells whether some definition has R-logic: rest-H, an if-then rule or an occurrence. */
    public static boolean hasRlogic(RgMolecule rgmol) {
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            String range = rgmol.getRlogicRange(i);
            if (rgmol.getRlogic(i) != 0 || (range != null && !range.isEmpty() && !range.equals(">0"))) {
                return true;
            }
        }
        return false;
    }
}
