package beldetia.marvin.util;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Switches the abbreviated groups (superatom S-groups) of a molecule between their contracted
 * display, the abbreviation label, and their expanded display, the group's atoms.
 */
public class GUIContracter {

    /** Shows every abbreviated group of the molecule contracted. */
    public static void setContracted(Molecule mol) {
        setState(mol, true);
    }

    /** Shows every abbreviated group of the molecule expanded. */
    public static void setExpanded(Molecule mol) {
        setState(mol, false);
    }

    /** @return true if some abbreviated group of the molecule is shown contracted */
    public static boolean checkContracted(Molecule mol) {
        // This relies on the molecule's own state, not on a scan of its groups.
        return mol.hasContractedSgroup();
    }

    private static void setState(Molecule mol, boolean contract) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Only top-level superatom groups are visited. Nested ones are set by the recursive
            // call from their root, so each is set once.
            if (sg instanceof SuperatomSgroup && sg.getParentSgroup() == null) {
                ((SuperatomSgroup) sg).setGUIStateRecursively(contract);
            }
        }
        // The molecule's flag is set even when it has no superatom group.
        mol.setGUIContracted(contract);
    }
}
