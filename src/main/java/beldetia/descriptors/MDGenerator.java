package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Base of the molecular descriptor generators: computes a descriptor's value for a molecule.
 */
public abstract class MDGenerator {

    /**
     * Computes the descriptor of the molecule into {@code md}.
     *
     * @return the names of the molecule properties the generator set, or an empty array
     */
    public abstract String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException;
}
