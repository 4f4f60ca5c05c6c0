/*
 * Runs the indexing payload either as a background work unit or on the calling thread, depending
 * on the beldetia.jchem.cartridge.indexingIsAsynch setting (default true). In the background case,
 * the caller polls waitForProgressRefresh(), which waits on this object's monitor for at most the
 * progress refresh period. When the background task finishes, it sets ended and calls notifyAll(),
 * and the next poll reads the future to surface any failure. dispose() is called here only on the
 * synchronous path.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for asynch indexing operations implementations
 */
public abstract class AbstractAsyncIndexing extends AbstractIndexing {
    private static final Logger logger = Logger.getLogger(AbstractAsyncIndexing.class.getName());

    /**
     * Guarded by this object's monitor; reset by execute() and set to true when the background run
     * finishes, whether it succeeded or not.
     */
    private boolean ended;
    private Future<Object> resultOfUnderlyingSynchronous;

    public AbstractAsyncIndexing(IndexingInfo indexingInfo) throws IOException {
        super(indexingInfo);
    }

    /**
     * Once ended, get() rethrows any exception from executeSynch (wrapped by the future) and true
     * is returned; otherwise it waits until notified or until the refresh period passes, then
     * returns false so the caller can report progress and poll again.
     */
    public synchronized boolean waitForProgressRefresh() throws Exception {
        if(ended){
            final Object o = resultOfUnderlyingSynchronous.get();
            assert o == null;
            return true;
        } else {
            wait(getIndexingInfo().getProgressRefreshPeriod());
            return false;
        }
    }

    public void execute() throws Exception {
        boolean asynch = JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAsynch", true);
        if(logger.isLoggable(Level.FINE)){
            logger.fine("asynch=" + asynch);
        }
        if(asynch){
            ended = false;
            // The future is kept so that waitForProgressRefresh() can rethrow any failure once indexing has ended
            resultOfUnderlyingSynchronous = WorkUnitManager.getInstance().submit(new Callable<Object>() {

                public Object call() throws Exception {
                    try{
                        executeSynch();
                        return null;
                    } finally {
                        // Runs in finally so a waiting poller is woken on failure too, and that
                        // failure then surfaces through the future.
                        notifyAllOnComplete();
                    }
                }
            });
        } else {
            try{
                executeSynch();
            } finally {
                dispose();
            }
        }
    }

    public long getProgressRefreshPeriod() {
        return getIndexingInfo().getProgressRefreshPeriod();
    }

    private synchronized void notifyAllOnComplete(){
        ended = true;
        if(logger.isLoggable(Level.FINER)) logger.finer("about to notifyAll()...");
        notifyAll();
    }
}
