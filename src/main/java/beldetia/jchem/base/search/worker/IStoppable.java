package beldetia.jchem.base.search.worker;

/**
 * A task that can be stopped.
 *
 */
public interface IStoppable {

    /**
     * Requests termination. Implementations decide how quickly they react.
     */
    void stop();

}
