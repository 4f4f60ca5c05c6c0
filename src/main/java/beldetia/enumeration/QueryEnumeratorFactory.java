package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Creates query enumerators for a set of query features.
 */
public class QueryEnumeratorFactory {

    private final int features;
    private String licenseEnvironment = "";

    public QueryEnumeratorFactory(int features) {
        this.features = features;
    }

    public QueryMolEnumerator createEnumerator(Molecule mol) {
        // An enumerator is always returned; a query without aromatic bonds is simply given once.
        return new QueryMolEnumerator(mol, features);
    }

    /**
     * Returns an enumerator if the molecule has something to enumerate with the features
     * (aromatic bonds with the vague bond feature), null otherwise.
     */
    public QueryMolEnumerator getFirstEnumeratorClone(Molecule mol, int[] selectedAtoms, int features, boolean markush, String licenseEnvironment) {
        // Requires the vague bond bit in both the argument and the factory, plus at least one
        // aromatic bond. The enumerator is built with the argument's features.
        if ((features & this.features & QueryMolEnumerator.VAGUE_BONDS) != 0 && QueryMolEnumerator.hasVariableBond(mol)) {
            return new QueryMolEnumerator(mol, features);
        }
        return null;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
