package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Compares target molecules one by one with a query by 3D alignment: {@link #similarity} aligns
 * the target onto the query and returns the alignment score; the aligned structures and the
 * shape Tanimoto of the last comparison are then available.
 */
public interface PairwiseComparison {

    /**
     * The query stays in place for the similarity calls that follow.
     */
    void setQuery(Molecule m) throws AlignmentException;

    void setQuery(AlignmentMolecule m) throws AlignmentException;

    /**
     * Each call replaces the aligned pair and the shape Tanimoto that the getters return.
     */
    double similarity(Molecule m) throws AlignmentException;

    double similarity(AlignmentMolecule m) throws AlignmentException;

    /** The shape Tanimoto of the last aligned pair. */
    double getShapeTanimoto() throws AlignmentException;

    /** The last aligned query and target as two fragments of one molecule. */
    Molecule getAlignedMoleculesAsFragments();

    /**
     * From the last similarity call.
     */
    Molecule getAlignedTarget();

    Molecule getAlignedQuery();

    /**
     * Drops the stored query and aligned structures.
     */
    void removeAllMolecules();

    /** Adds a weight for the overlap of node colours (atom types) t1 and t2. */
    void addNodeColorWeight(int t1, int t2, double w);

    /** The number of alignment trials (starting orientations or conformers). */
    void setCount(int count);

    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface bar);

    void setQueryRigidForced(boolean forced);

    void setTargetRigidForced(boolean forced);

    /** The licence environment the alignment licence is checked in. */
    void setLicenseEnvironment(String env);
}
