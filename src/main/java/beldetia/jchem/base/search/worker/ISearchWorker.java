package beldetia.jchem.base.search.worker;

/**
 * A runnable search task that can also be asked to stop.
 */
public interface ISearchWorker extends IStoppable, Runnable {

    /**
     * Gets the name of the worker.
     */
    public String getName();

}
