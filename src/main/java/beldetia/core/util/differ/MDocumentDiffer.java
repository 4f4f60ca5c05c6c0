package beldetia.core.util.differ;

import beldetia.struc.MDocument;

import java.util.Objects;

/**
 * Compares the display settings of documents: the colours, colour modes and fonts of the atom
 * sets and the colours, colour modes and line thickness of the bond sets. The structures are
 * compared by the molecule differs.
 */
public class MDocumentDiffer {

    /**
     * A true flag means the aspect is skipped. All flags start false.
     */
    private boolean atomSetColorMode;
    private boolean atomSetColors;
    private boolean atomSetFonts;
    private boolean bondSetColorMode;
    private boolean bondSetColors;
    private boolean bondSetThickness;

    public void ignoreAtomSetColorMode(boolean b) {
        atomSetColorMode = b;
    }

    public void ignoreAtomSetColors(boolean b) {
        atomSetColors = b;
    }

    public void ignoreAtomSetFonts(boolean b) {
        atomSetFonts = b;
    }

    public void ignoreBondSetColorMode(boolean b) {
        bondSetColorMode = b;
    }

    public void ignoreBondSetColors(boolean b) {
        bondSetColors = b;
    }

    public void ignoreBondSetThickness(boolean b) {
        bondSetThickness = b;
    }

    /** @return true if the documents' set settings are equal in the compared aspects */
    public boolean isEqual(MDocument d1, MDocument d2) {
        // The set counts are always compared, whatever the switches. Different counts give false
        // even when every property is ignored.
        int na = d1.getAtomSetSize();
        int nb = d1.getBondSetSize();
        if (na != d2.getAtomSetSize() || nb != d2.getBondSetSize()) {
            return false;
        }
        for (int i = 0; i < na; i++) {
            // Sets are paired by index. A set switch skips only that property of each set. Fonts
            // are compared with equals, so two null fonts match.
            if (!atomSetColors && d1.getAtomSetRGB(i) != d2.getAtomSetRGB(i)
                    || !atomSetColorMode && d1.getAtomSetColorMode(i) != d2.getAtomSetColorMode(i)
                    || !atomSetFonts && !Objects.equals(d1.getAtomSetFont(i), d2.getAtomSetFont(i))) {
                return false;
            }
        }
        for (int i = 0; i < nb; i++) {
            if (!bondSetColors && d1.getBondSetRGB(i) != d2.getBondSetRGB(i)
                    || !bondSetColorMode && d1.getBondSetColorMode(i) != d2.getBondSetColorMode(i)
                    || !bondSetThickness && d1.getBondSetThickness(i) != d2.getBondSetThickness(i)) {
                return false;
            }
        }
        return true;
    }
}
