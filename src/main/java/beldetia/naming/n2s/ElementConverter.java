package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Rules on names of chemical elements ("iron", "oxygen"), which text mining often meets in
 * ordinary sentences.
 */
public class ElementConverter {

    private ElementConverter() {
    }

    /**
     * Refuses a structure that is a single neutral atom of an element, when elements are not to be
     * converted.
     * @throws NameFormatException.FilteredCase if the structure is one element
     */
    public static void reportNonConversionIfElement(Molecule m, String name) throws NameFormatException {
        // Only one atom with no bonds is refused; any structure with more atoms passes.
        if (m.getAtomCount() != 1 || m.getBondCount() != 0) {
            return;
        }
        MolAtom a = m.getAtom(0);
        // Charged atoms and atoms with atomic number zero or less pass through.
        if (a.getCharge() == 0 && a.getAtno() > 0) {
            // FilteredCase is rethrown at once by N2S.convert, so no later converter takes the
            // name.
            throw new NameFormatException.FilteredCase("Element " + name
                    + " not converted because of the option -elements");
        }
    }
}
