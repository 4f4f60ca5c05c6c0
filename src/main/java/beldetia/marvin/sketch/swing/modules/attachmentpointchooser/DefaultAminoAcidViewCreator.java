package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Describes the attachment points of a group for the chooser: for an amino acid the usual names
 * of its first points (1: N-terminus, 2: C-terminus, 3: side chain), otherwise "Attachment point
 * n", followed by the atom's symbol.
 */
public class DefaultAminoAcidViewCreator {

    public String getLabel(SuperatomSgroup sg, int order) {
        String name;
        // Only orders 1 to 3 of an amino acid get names. Any other order or group type is labelled
        // by its number.
        if (sg.getSgroupType() == beldetia.struc.SgroupType.AMINOACID && order >= 1 && order <= 3) {
            name = order == 1 ? "N-terminus (1)" : order == 2 ? "C-terminus (2)" : "Side chain (3)";
        } else {
            name = "Attachment point " + order;
        }
        return name;
    }
}
