package com.beldetia.calculations.solubility;

import beldetia.struc.Molecule;

/**
 * Categories determining general solubility of a chemical.
 */
public class SolubilityCategories {

    /**
     * Returned when no configured category matches; a new instance is made on each such call.
     */
    public static final class UndefinedSolubilityCategory implements SolubilityCategory {

        @Override
        public String shortName() {
            return "Undefined";
        }


        @Override
        public String description() {
            return "Undefined solubility category";
        }


        @Override
        public double getUpperLimit() {
            return Double.POSITIVE_INFINITY;
        }


        @Override
        public String toString() {
            return "UNDEFINED";
        }

    };

    private final SolubilityCategory[] categories;

    private final SolubilityUnit unit;


    public SolubilityCategories(SolubilityCategory[] categories, SolubilityUnit unit) {
        this.categories = categories;
        this.unit = unit;
    }


    /**
     * Gets the solubility category of the given molecule.</br>
     * This method does not check, whether the {@code logS} value is really the logS value of the {@code molecule}.</br>
     * For molecules for which the category is not defined, {@link UndefinedSolubilityCategory} is returned.</br>
     *
     * @param molecule the molecule to be checked
     * @param logS the solubility of the molecule
     *
     * @return the solubility category of the molecule
     */
    public SolubilityCategory getCategory(Molecule molecule, double logS) {
        double solubility = logS;
        // Category limits are compared in the unit given here. For mg/ml, 10^logS mol/l times
        // molar mass in g/mol gives g/l, which equals mg/ml. Example: logS -3 and mass 200 gives
        // 0.2 mg/ml, which is High.
        if (unit.equals(SolubilityUnit.MOLPERL)) {
            solubility = Math.pow(10.0, logS);
        } else if (unit.equals(SolubilityUnit.MGPERML)) {
            solubility = Math.pow(10.0, logS) * molecule.getMass();
        }

        // Requires that the categories are sorted
        for (SolubilityCategory category: categories) {
            if (solubility < category.getUpperLimit()) {
                return category;
            }
        }
        // Reached for a NaN solubility, or when no category has an infinite upper limit and the
        // value is too high for all of them.
        return new UndefinedSolubilityCategory();
    }


    public static SolubilityCategories defaultCategories() {
        return new SolubilityCategories(DefaultSolubilityCategory.values(), SolubilityUnit.MGPERML);
    }

}
