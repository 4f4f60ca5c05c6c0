package com.beldetia.calculations.solubility;

/**
 * Definition of solubility categories.
 */
public interface SolubilityCategory {

    /**
     * Returns the short name of the category, e.g.:
     * <ul>
     *   <li>High</li>
     *   <li>Moderate</li>
     *   <li>Low</li>
     * </ul>
     *
     * @return the short name of the category
     */
    String shortName();

    /**
     * Returns a description of the category, e.g.:
     * <ul>
     *   <li>(higher than 0.06 mg/ml)</li>
     *   <li>(between 0.01 and 0.06 mg/ml)</li>
     *   <li>(lower than 0.01 mg/ml)</li>
     * </ul>
     *
     * @return the description of the category
     */
    String description();

    /**
     * The upper limit of the solubility.
     */
    double getUpperLimit();

}
