/*
 * Runs a pool of hit-finder workers over one shared input stream and hands the hits they find to
 * callers in chunks. Each worker built by the factory gets its own hit finder but shares one
 * synchronized input producer and one hit queue, which is started in the constructor and stopped
 * when call() finishes. Callers poll getAvailableNewHits or getAvailableNewExtraInformationArray
 * while the search runs, and each poll turns a cancellation or worker error into an exception.
 */
package beldetia.jchem.cartridge.util.hitfinder;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingMolIndexEntryIDQueue;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;

import java.io.IOException;
import java.util.List;

public class HitFinderController extends WorkerController<Object, Void> {

    /**
     * Shared by every worker as the sink for hits and read by the polling methods; its lifetime
     * runs from construction to the end of call().
     */
    private BlockingMolIndexEntryIDQueue hitArray;
    
    public HitFinderController(int workerCount, final HitFinderInputProducer<HitStructure> inputProducer,
            final HitFinderFactory<HitStructure> hitFinderFactory, final boolean haltOnError) throws IOException {
        // The worker count and a Timeout of 60,000 ms (60 seconds) go to the base controller.
        super(workerCount, new Timeout(60 * 1000));
        hitArray = new BlockingMolIndexEntryIDQueue();
        // Workers pull input concurrently, so the wrapper serializes calls to a producer that may
        // not tolerate parallel access.
        final HitFinderInputProducer<HitStructure> synchronizedInputProducer = new HitFinderInputProducer<HitStructure>() {
            @Override
            public synchronized HitFinderInput<HitStructure> getNextInput() throws Exception {
                return inputProducer.getNextInput();
            }
        };
        setWorkerFactory(new WorkerFactory<Void>() {
            @Override
            public Worker<Void> createWorker() throws Exception {
                return new HitFinderWorker(synchronizedInputProducer, 
                        hitFinderFactory.createHitFinder(), 
                        hitArray, 
                        haltOnError);
            }
        });
        hitArray.start();
    }
    
    @Override
    public Object call() throws Exception {
       try {
           // The queue is stopped even when the base run throws, so consumers waiting on it are
           // released.
           super.call();
       } finally {
           hitArray.stop();
       }
       
       return null;
    }

    /**
     * Workers return nothing; all results travel through hitArray, so there is nothing to combine.
     */
    @Override
    protected Object processWorkerResult(Void workerResult,
            Object workerControllerResult) {
        return null;
    }

    public int[] getAvailableNewHits(int chunkSize) throws DatabaseSearchException, InterruptedException, CancelledOperationException {
        int[] hits = hitArray.getAvailableNewHits(chunkSize);
        // The error check runs after the read, so if the search was cancelled the hits just
        // fetched are not returned and the exception wins.
        checkError();
        return hits;
    }
    
    public byte[][] getAvailableNewExtraInformationArray(int chunkSize) throws DatabaseSearchException, InterruptedException, CancelledOperationException {
        List<byte[]> hits = hitArray.getAvailableNewExtraInformationArray(chunkSize);
        checkError();
        byte[][] array = new byte[hits.size()][];
        hits.toArray(array);
        return array;
    }

    /**
     * Only a cancelled controller raises: a recorded error is rethrown as-is if it is already a
     * DatabaseSearchException, otherwise wrapped; with no error the cancel is reported as
     * CancelledOperationException.
     */
    private void checkError() throws CancelledOperationException, DatabaseSearchException {
        if (isCanceled()) {
            Throwable error = getError();
            if (error != null) {
                if (error instanceof DatabaseSearchException) {
                    throw (DatabaseSearchException) error;
                } else {
                    throw new DatabaseSearchException(error);
                }
            } else {
                throw new CancelledOperationException("Search killed or cancelled");
            }
        }
    }
}
