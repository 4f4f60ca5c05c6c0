package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Stores the result of a molecular alignment.
 * 
 */
public class MMPAlignmentResult implements AlignmentResult {

    private final Molecule mol1;
    private final Molecule mol2;
    private final double shapeScore;
    private final double rmsd;
    private final double shapeTanimoto;
    
    MMPAlignmentResult(Molecule mol1, Molecule mol2, double shapeScore, double shapeTanimoto, 
            double rmsd){
        this.mol1 = mol1;
        this.mol2 = mol2;
        this.shapeScore = shapeScore;
        this.rmsd = rmsd;
        this.shapeTanimoto = shapeTanimoto;
    }
    
    /**
     * Return the aligned first molecule.
     * @return Molecule
     */
    
    public Molecule getMolecule1Aligned() {
        return mol1;
    }
    /**
     * Return the aligned second molecule.
     * @return Molecule
     */
    
    public Molecule getMolecule2Aligned() {
        return mol2;
    }
    
    /**
     * Return the shape score of the mapping.
     * @return double, the alignment score
     */
    public double getShapeScore(){
        return shapeScore;
    }
    /**
     * Return the shape tanimoto of the mapping.
     * @return double, the similarity measure
     */
    
    public double getShapeTanimoto() {
        return shapeTanimoto;
    }
    /**
     * Return the rmsd of the mapping geometry of the two molecules.
     * @return double
     */
    
    public double getRmsd(){
        return rmsd;
    }
 
    /**
     * Returns a new molecule; mol1 is cloned so it is not changed by the fuse.
     */
    public Molecule toMolecule() {
        Molecule ret = mol1.cloneMolecule();
        ret.fuse(mol2);
        ret.setProperty("MCS rmsd", ""+rmsd);
        // The "Shape Tanimoto" property holds shapeScore, not the shapeTanimoto field.
        ret.setProperty("Shape Tanimoto", ""+shapeScore);
        return ret;
    }
    
}
