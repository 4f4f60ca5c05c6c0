package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * This class is a wrapper of the original reaction which contains the SelectionMolecules
 * corresponding to the reactant- and product-side of the transformation.
 */
final class ReactionTransform {
    
    private final Molecule reactMol;
    
    private final Molecule prodMol;
    
    private final SelectionMolecule reactTransform;
    
    private final SelectionMolecule prodTransform;
    
    private final int radius;
    
    
    /**
     * Stores references without copying, so later changes to the molecules or selections are
     * visible through this object.
     */
    ReactionTransform(Molecule reactMol, Molecule prodMol, SelectionMolecule reactTransform, SelectionMolecule prodTransform, int radius) {
        this.reactMol = reactMol;
        this.prodMol = prodMol;
        this.reactTransform = reactTransform;
        this.prodTransform = prodTransform;
        this.radius = radius;
    }
    
    
    /**
     * Returns a reference to the molecule which represents the
     * reactant side of the original reaction.
     */
    public Molecule getFusedReactants() {
        return reactMol;
    }
    
    /**
     * Returns a reference to the molecule which represents the
     * product side of the original reaction.
     */
    public Molecule getFusedProducts() {
        return prodMol;
    }
    
    /**
     * Reactant atoms and bonds in the center, grown by radius bonds around the unmapped atoms and
     * kept consistent with the product side by shared maps.
     */
    public SelectionMolecule getReactantSide() {
        return reactTransform;
    }
    
    public SelectionMolecule getProductSide() {
        return prodTransform;
    }
    
    
    public int getRadius() {
        return radius;
    }
    
}
