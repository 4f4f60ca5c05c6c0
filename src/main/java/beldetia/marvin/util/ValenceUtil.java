package beldetia.marvin.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/** Valence checking of whole structures. */
public final class ValenceUtil {

    private ValenceUtil() {
    }

    /**
     * Checks the valences of a structure and of all its parts: the root and the R-group members of an
     * R-group structure, the components of a reaction.
     */
    public static void applyFullValenceCheck(Molecule m) {
        // This also skips a null root, member or component found while descending.
        if (m == null) {
            return;
        }
        // For R-group structures and reactions only the parts are checked, not the container
        // itself. Nested composite parts are descended into.
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            applyFullValenceCheck(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    applyFullValenceCheck(rg.getRgroupMember(i, j));
                }
            }
        } else if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            // Covers every component type from 0 to TYPE_COUNT - 1.
            for (int type = 0; type < RxnMolecule.TYPE_COUNT; type++) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    applyFullValenceCheck(rxn.getComponent(type, i));
                }
            }
        } else {
            m.valenceCheck();
        }
    }
}
