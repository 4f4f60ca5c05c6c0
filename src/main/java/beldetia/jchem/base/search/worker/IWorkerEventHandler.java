package beldetia.jchem.base.search.worker;

public interface IWorkerEventHandler {

    /**
     * Receives failures from a worker together with a name identifying where the failure came
     * from.
     */
    void exceptionThrown(Throwable t, String threadName);

    void maxResultCountReached();

    void maxTimeReached();

    /**
     * @return the elapsed search time
     */
    long getElapsedSearchTime();

    /**
     * Handles an unexpected exception.
     */
    <T extends Exception> void handleUnexpectedError(T e) throws T;

}
