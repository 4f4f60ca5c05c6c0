/*
 * Lifecycle contract for a group of search workers: add them, start them, wait for them, or stop
 * them.
 */
package beldetia.jchem.base.search.worker;

public interface IWorkerManager {

    void add(ISearchWorker worker);

    void stop();

    void waitThreads();

    void start();
}
