package beldetia.marvin.alignment;

/**
 * One MCS candidate with its size, similarity and atom mapping.
 */
interface MCSResult {
    int getAtomCount();
    double getSimilarity();    
    /**
     * Returns an array, where the index is the atom index in the 
     * query and the array value is the atom index in the target.
     */
    int[] getAtomMapping();
}
