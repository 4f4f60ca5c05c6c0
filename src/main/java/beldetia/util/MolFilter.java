package beldetia.util;

import beldetia.struc.Molecule;

/**
 * A predicate on molecules.
 */
public interface MolFilter {

    /**
     * Returns true if the molecule passes the filter.
     */
    boolean accept(Molecule mol);
}
