package com.beldetia.calculations.solubility;

import beldetia.struc.Molecule;

/**
 * Interface which represents a solubility result. Solubility result includes
 * a molecule, its solubility and its solubility category.
 */
public interface SolubilityResult {

    /**
     * Returns the molecule represented by this result.
     *
     * @return the molecule represented by this result.
     */
    Molecule getMolecule();

    /**
     * Returns the solubility [unit: logS] of the molecule.
     *
     * @return the solubility of the molecule
     */
    double getSolubility();

    /**
     * Returns the solubility of the molecule in the specified unit.
     *
     * @param  unit     the unit of the solubility
     * @return the solubility of the molecule
     */
    double getSolubility(SolubilityUnit unit);

    /**
     * Returns the solubility category of the molecule.
     *
     * @return the solubility category of the molecule
     */
    SolubilityCategory getSolubilityCategory();

    /**
     * Returns the solubility category of the molecule using the given category definitions.
     *
     * @return the solubility category of the molecule
     */
    SolubilityCategory getSolubilityCategory(SolubilityCategories categories);

}
