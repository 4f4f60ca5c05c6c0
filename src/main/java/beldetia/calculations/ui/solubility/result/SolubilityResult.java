/*
 * Holds one molecule and its predicted solubility data: a two-column pH table, the intrinsic value
 * and a category. The molecule is fixed at construction. The table and intrinsic value can be
 * replaced through setters, but the category has no setter. The one-argument constructor leaves
 * the table and category null and the intrinsic value at 0.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCategory;

public final class SolubilityResult {
    /**
     * Callers read column 1 and row 74 of this table; the getter returns this same array, so
     * changes by a caller show here too.
     */
    private double[][] solubilities;
    private double intrinsic;
    private SolubilityCategory category;
    private final Molecule molecule;
    
    public SolubilityResult(Molecule molecule){
        this.molecule = molecule;
    }

    public SolubilityResult(Molecule molecule, double[][] solubilities, double intrinsic, SolubilityCategory category) {
        this.molecule = molecule;
        this.solubilities = solubilities;
        this.intrinsic = intrinsic;
        this.category = category;
    }
    
    public double[][] getSolubilities() {
        return solubilities;
    }

    public void setSolubilities(double[][] solubilities) {
        this.solubilities = solubilities;
    }

    public double getIntrinsic() {
        return intrinsic;
    }

    public void setIntrinsic(double intrinsic) {
        this.intrinsic = intrinsic;
    }

    public SolubilityCategory getCategory() {
        return category;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
