package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * Service that computes clean coordinates for a molecule. Implementations are found with
 * {@link java.util.ServiceLoader}.
 */
public interface CleanerIface {

    /**
     * Cleans the molecule in place.
     * @param mol the molecule
     * @param dim 2 or 3, the dimension of the coordinates to compute
     * @param opts cleaning options, may be null
     * @param pmon progress monitor, may be null
     * @return true on success
     */
    boolean clean(Molecule mol, int dim, String opts, MProgressMonitor pmon);
}
