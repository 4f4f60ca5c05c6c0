package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Decides whether one target of a table scan is a hit (e.g. a Chemical Terms expression or a
 * user defined function evaluated on a structure). An instance is used by one worker thread.
 */
public interface HitFinder<T> {

    /**
     * An instance is not shared between threads, so it may keep state across calls.
     */
    boolean yieldsHit(T target) throws Exception;
}
