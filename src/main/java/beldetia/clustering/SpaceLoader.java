package beldetia.clustering;

/**
 * Source of a {@link ChemicalSpace}: compounds given by fingerprint and coordinates, read from a
 * stream or a database.
 */
public interface SpaceLoader {

    /**
     * Loads the space.
     * @param fpsize fingerprint size in bits
     * @param dimensions number of coordinates of a compound
     * @param weights weight of the fingerprint (index 0) and of each coordinate (1..dimensions)
     * @param readid whether each record starts with the compound's ID
     * @return the loaded space
     * @throws Exception if the source cannot be read
     */
    ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws Exception;
}
