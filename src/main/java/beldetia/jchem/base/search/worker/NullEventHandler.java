/*
 * Event handler that ignores every event and reports zero elapsed time. Any unexpected error
 * passed to it is rethrown unchanged to the caller.
 */
package beldetia.jchem.base.search.worker;

@Deprecated
public class NullEventHandler implements IWorkerEventHandler {

    @Override
    public void exceptionThrown(Throwable e, String workerName) {
    }

    @Override
    public void maxResultCountReached() {
    }

    @Override
    public void maxTimeReached() {
    }

    @Override
    public long getElapsedSearchTime() {
        return 0;
    }

    @Override
    public <T extends Exception> void handleUnexpectedError(T e) throws T {
        throw e;
    }

}
