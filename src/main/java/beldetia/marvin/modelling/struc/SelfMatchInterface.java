package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * Finds the atom mappings of a molecule onto itself (graph automorphisms), used to compare
 * conformers of symmetric molecules.
 */
public interface SelfMatchInterface {

    /**
     * This is the molecule whose mappings getResult returns; set it before asking for the result.
     */
    void setMol(Molecule mol);

    /**
     * The mappings: row k maps atom i to atom {@code result[k][i]}; the identity is the first
     * row.
     */
    int[][] getResult();
}
