package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Supplies the rows of a scan one by one.
 */
public interface HitFinderInputProducer<T> {

    /** The next row, or null when there are no more. */
    HitFinderInput<T> getNextInput() throws Exception;
}
