package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Moves atom and bond set colours between documents when structures are copied from one to
 * another in the editor.
 */
public class ColorSetUtil {

    /**
     * Gives the piece (a template about to be placed) the default set's colours of the document,
     * so that it is drawn as the structure it joins. The piece gets a document if it has none.
     */
    public static void copyDefaultSetColor(MDocument doc, Molecule piece) {
        if (doc == null || piece == null) {
            return;
        }
        MDocument pdoc = piece.getDocument() != null ? piece.getDocument() : new MDocument(piece);
        if (doc.getAtomSetRGB(0) != -1) {
            pdoc.setAtomSetRGB(0, doc.getAtomSetRGB(0));
            pdoc.setAtomSetColorMode(0, doc.getAtomSetColorMode(0));
        }
        if (doc.getBondSetRGB(0) != -1) {
            pdoc.setBondSetRGB(0, doc.getBondSetRGB(0));
            pdoc.setBondSetColorMode(0, doc.getBondSetColorMode(0));
        }
    }

    /**
     * Copies into the target the set colours, colour modes, fonts and thicknesses of the source
     * for the sets the target leaves undefined; sets the target defines keep their own.
     */
    public static void mergeSets(MDocument from, MDocument to) {
        for (int i = 0; i < from.getAtomSetSize(); i++) {
            if (to.getAtomSetRGB(i) == -1 && from.getAtomSetRGB(i) != -1) {
                to.setAtomSetRGB(i, from.getAtomSetRGB(i));
                to.setAtomSetColorMode(i, from.getAtomSetColorMode(i));
            }
            if (to.getAtomSetFont(i) == null && from.getAtomSetFont(i) != null) {
                to.setAtomSetFont(i, from.getAtomSetFont(i));
            }
        }
        for (int i = 0; i < from.getBondSetSize(); i++) {
            if (to.getBondSetRGB(i) == -1 && from.getBondSetRGB(i) != -1) {
                to.setBondSetRGB(i, from.getBondSetRGB(i));
                to.setBondSetColorMode(i, from.getBondSetColorMode(i));
            }
            if (to.getBondSetThickness(i) == 0 && from.getBondSetThickness(i) != 0) {
                to.setBondSetThickness(i, from.getBondSetThickness(i));
            }
        }
    }
}
