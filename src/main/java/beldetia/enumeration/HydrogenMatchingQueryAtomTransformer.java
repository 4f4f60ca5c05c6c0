package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Prepares a query for generic tautomer substructure search: hydrogen count query properties
 * ("H" of SMARTS) cannot be kept when hydrogens move within a tautomer region, so they are
 * removed from the query atoms; the atoms keep their order.
 */
public final class HydrogenMatchingQueryAtomTransformer {

    private HydrogenMatchingQueryAtomTransformer() {
    }

    public static EnumeratedMol transform(Molecule query) {
        // Only the clone is edited, so the caller's query keeps its H properties; the
        // EnumeratedMol holds both the edited copy and the query.
        Molecule copy = query.clone();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            MolAtom a = copy.getAtom(i);
            if (a.hasQProps() && a.getQProp("H") != null) {
                a.setQProp("H", (Object) null);
            }
            // No atom is added or removed here, so the recorded index is also the atom's place in
            // the query.
            a.putProperty(EnumeratedMol.ORIG_INDEX, Integer.valueOf(i));
        }
        return new EnumeratedMol(copy, query);
    }
}
