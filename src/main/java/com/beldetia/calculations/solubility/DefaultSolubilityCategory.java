/*
 * Three fixed categories with exclusive upper limits in mg/ml, declared in ascending order so that
 * a first-match scan over values() picks the right one.
 */
package com.beldetia.calculations.solubility;

/**
 * Default solubility categories.
 */
public enum DefaultSolubilityCategory implements SolubilityCategory {

    LOW      ("Low",      "(lower than 0.01 mg/ml)",  1e-2),
    MODERATE ("Moderate", "(between 0.01 and 0.06 mg/ml)", 6e-2),
    /**
     * The infinite limit lets HIGH take every finite value from 0.06 upward; for example, 0.05 is
     * MODERATE and 0.06 is HIGH.
     */
    HIGH     ("High",     "(higher than 0.06 mg/ml)",  Double.POSITIVE_INFINITY);

    private final String shortName;
    private final String description;
    private final double upperLimit;


    private DefaultSolubilityCategory(String shortName, String description, double upperLimit) {
        this.shortName = shortName;
        this.description = description;
        this.upperLimit = upperLimit;
    }


    @Override
    public String shortName() {
        return shortName;
    }


    @Override
    public String description() {
        return description;
    }


    @Override
    public double getUpperLimit() {
        return upperLimit;
    }

}
