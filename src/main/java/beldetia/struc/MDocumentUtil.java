package beldetia.struc;

/**
 * Document utilities: fusing the set colouring of documents, finding the document of an atom,
 * and temporary objects kept with a document (not saved, dropped on {@link MDocument#clear()}).
 */
public class MDocumentUtil {

    private final MDocument doc;

    /**
     * Creates a helper for the temporary objects of a document.
     */
    public MDocumentUtil(MDocument doc) {
        this.doc = doc;
    }

    /**
     * Returns the temporary object stored with the key in the document, or null.
     */
    public Object getTemporaryObject(String key) {
        return doc.getTemporaryObject(key);
    }

    /**
     * Stores a temporary object in the document. Objects implementing
     * {@link beldetia.struc.util.MDocumentCloneable} are copied with the document.
     */
    public void storeTemporaryObject(String key, Object o) {
        doc.storeTemporaryObject(key, o);
    }

    /**
     * Returns the document of the atom's molecule, or null.
     */
    public static MDocument getDocumentOfAtom(MolAtom a) {
        MoleculeGraph g = a.getParent();
        // An atom without a parent molecule gives null.
        return g != null ? g.getDocument() : null;
    }

    /**
     * Copies the set colours and colour modes defined in <code>from</code> (sets whose colour
     * is not -1) into <code>to</code>.
     */
    public static void fuseColoring(MDocument to, MDocument from) {
        // The same index is used in both documents, so set i of from is copied into set i of to. A
        // colour of -1 means the set defines no colour, and the colour of to is then kept.
        for (int i = 0; i < from.getAtomSetSize(); ++i) {
            if (from.getAtomSetRGB(i) != -1) {
                to.setAtomSetRGB(i, from.getAtomSetRGB(i));
                // The colour mode is copied only together with a defined colour. A set without a
                // colour leaves the mode of to unchanged.
                to.setAtomSetColorMode(i, from.getAtomSetColorMode(i));
            }
        }
        for (int i = 0; i < from.getBondSetSize(); ++i) {
            if (from.getBondSetRGB(i) != -1) {
                to.setBondSetRGB(i, from.getBondSetRGB(i));
                to.setBondSetColorMode(i, from.getBondSetColorMode(i));
            }
        }
        // Extra label sets have no colour mode, so only the colour is copied.
        for (int i = 0; i < from.getExtraLabelSetSize(); ++i) {
            if (from.getExtraLabelSetRGBs(i) != -1) {
                to.setExtraLabelSetRGBs(i, from.getExtraLabelSetRGBs(i));
            }
        }
    }

    /**
     * Copies the other set attributes defined in <code>from</code>, the atom set fonts and the
     * bond set thicknesses, into <code>to</code>.
     */
    public static void fuseSets(MDocument to, MDocument from) {
        for (int i = 0; i < from.getAtomSetSize(); ++i) {
            // A null font means not defined, and the font of to is kept.
            if (from.getAtomSetFont(i) != null) {
                to.setAtomSetFont(i, from.getAtomSetFont(i));
            }
        }
        for (int i = 0; i < from.getBondSetSize(); ++i) {
            // A thickness of 0 means not defined, and the thickness of to is kept.
            if (from.getBondSetThickness(i) != 0) {
                to.setBondSetThickness(i, from.getBondSetThickness(i));
            }
        }
    }
}
