/*
 * Runs registered search workers on a caller-supplied Executor and waits for all of them. Workers
 * must be added before start. start submits each worker through a completion service, and
 * waitThreads takes one finished future per worker and reports worker exceptions to the event
 * handler. stop forwards to every worker, but only after start.
 */
package beldetia.jchem.base.search.worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker manager running the workers on an {@link Executor}.
 */
public class ExecutorBasedWorkerManager implements IWorkerManager {

    private static final Logger LOG = Logger.getLogger(ExecutorBasedWorkerManager.class.getName());

    /**
     * Returns futures in completion order, so waitThreads can count finished workers without
     * tracking which one ended first.
     */
    private final CompletionService<Object> completionService;
    private final Collection<ISearchWorker> workers;

    private final IWorkerEventHandler workerEventHandler;

    /**
     * Guarded by this object's monitor. Once it is set, add rejects new workers and stop begins
     * forwarding to the workers.
     */
    private boolean started;

    public ExecutorBasedWorkerManager(Executor executor, IWorkerEventHandler workerEventHandler) {
        this.workerEventHandler = workerEventHandler;
        this.completionService = new ExecutorCompletionService<Object>(executor);
        this.workers = new ArrayList<ISearchWorker>();
    }

    @Override
    public synchronized void add(ISearchWorker worker) {
        if (started) {
            throw new IllegalStateException("Workers have already been started.");
        }
        this.workers.add(worker);
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        for (ISearchWorker w : workers) {
            w.stop();
        }
    }

    @Override
    public void waitThreads() {
        int workersWaited = 0;
        // Loops until it has taken one future per worker. An interrupt does not count as a finish,
        // so after stopping the workers the loop keeps waiting for the rest.
        while (workersWaited < workers.size()) {
            try {
                Future<Object> result = completionService.take();
                workersWaited++;
                try {
                    result.get();
                } catch (ExecutionException e) {
                    LOG.log(Level.SEVERE, "Worker finished with exception.", e);
                    // The handler receives the wrapped cause, not the ExecutionException, tagged
                    // with the fixed name "worker".
                    workerEventHandler.exceptionThrown(e.getCause(), "worker");
                }
            } catch (InterruptedException e) {
                LOG.log(Level.FINE, "WorkerManager has been interrupted while waiting for workers to finish.", e);
                stop();
            }
        }
    }

    @Override
    public synchronized void start() {
        for (ISearchWorker w : workers) {
            completionService.submit(w, null);
        }
        started = true;
    }
}
