package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Creates a {@link HitFinder} for each worker of a scan.
 */
public interface HitFinderFactory<T> {

    /**
     * Called once per worker, so each thread gets its own finder.
     */
    HitFinder<T> createHitFinder() throws Exception;
}
