package beldetia.struc;

/**
 * Operations on the chemical and query data of atoms beyond single properties.
 */
public final class ExtraAtomProperties {

    private ExtraAtomProperties() {
    }

    /**
     * Merges the chemical and query data of source (e.g. an atom read from a SMARTS expression)
     * into target: element, charge, isotope, radical, atom list, query string, query properties
     * and query aromaticity are replaced by those of source; target keeps its coordinates, bonds,
     * parent, alias and properties (the properties of source are added), and its atom map unless
     * source has one.
     */
    public static void mergeProperties(MolAtom source, MolAtom target) {
        target.setAtno(source.getAtno());
        if (source.getList() != null) {
            target.setList(source.getList());
            target.setAtno(source.getAtno());
        }
        target.setCharge(source.getCharge());
        target.setMassno(source.getMassno());
        target.setRadical(source.getRadical());
        target.setRgroup(source.getRgroup());
        target.setQueryString(source.getQueryString());
        target.setQueryAromaticity(source.getQueryAromaticity());
        // Target's query properties are cleared first, so none of its old ones survive next to
        // those of source.
        target.clearQProps();
        for (String key : source.getQPropNameSet()) {
            target.setQProp(key, source.getQProp(key));
        }
        // Only a non-negative valence of source is copied; otherwise target keeps its own.
        if (source.getValenceProp() >= 0) {
            target.setValenceProp(source.getValenceProp());
        }
        // Map number 0 means unmapped, and then target keeps its map.
        if (source.getAtomMap() != 0) {
            target.setAtomMap(source.getAtomMap());
        }
        // Properties are added on top: keys of source overwrite, and other keys of target stay.
        for (String key : source.propertyKeySet()) {
            target.putProperty(key, source.getProperty(key));
        }
        // Valence is checked last, once element, charge, radical and valence are all in place.
        target.valenceCheck();
    }
}
