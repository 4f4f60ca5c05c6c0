package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.search.worker.ISearchWorker;
import beldetia.jchem.base.search.worker.IWorkerEventHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.util.TimeoutChecker;
import beldetia.license.LicenseException;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker that consumes batches of screened index entries and performs the atom-by-atom search on them.
 *
 * Hits are added to the result container; non-hits are added too if the container collects them.
 * If no atom-by-atom search is needed, every screened entry is added as a hit.
 */
final class ABASWorker implements ISearchWorker {

    private static final Logger LOG = Logger.getLogger(ABASWorker.class.getName());

    private final ResultContainer resultContainer;

    // input data for this worker to fulfill its task
    private final BlockingQueue<Iterable<MolIndexEntry>> screened;
    private final boolean isABASNotNeeded;
    private final ThreadData threadData;
    private volatile boolean isStopped;
    private Iterator<MolIndexEntry> contextIterator = null;


    // admin data
    private final IWorkerEventHandler eventHandler;
    private final boolean haltOnError;
    private final MolSearchOptions molSearchOptions;
    private final boolean formulaSearchEnabled;


    // =============== Constructor =============== //

    /**
     * Constructor to initialize all fields of this class.
     *
     * @param threadData the data of this thread
     * @param priority not used
     * @param screened queue of batches of screened chemical structure entries
     * @param resultContainer
     * @param isABASNotNeeded
     * @param eH this worker sends its events to this handler
     */
    public ABASWorker(ThreadData threadData, int priority, BlockingQueue<Iterable<MolIndexEntry>> screened,
                      ResultContainer resultContainer, boolean isABASNotNeeded, IWorkerEventHandler eH) {
        this.resultContainer = resultContainer;
        this.eventHandler = eH;
        this.threadData = threadData;
        this.isABASNotNeeded = isABASNotNeeded;
        this.screened = screened;

        this.isStopped = false;

        MolSetSearchInitializedData initializedData = threadData.getInitializedData();
        this.haltOnError = initializedData.isHaltOnError();
        this.molSearchOptions = initializedData.getMolSearchOptions();
        this.formulaSearchEnabled = initializedData.isFormulaSearchEnabled();
    }


    // =============== Helper methods =============== //

    /**
     * This method gets the next screened entry to be searched.
     *
     * @return the next screened entry, or null if no more entries are available
     * @throws InterruptedException
     * @throws PersistenceException
     */
    private MolIndexEntry getNextScreenedEntry() throws InterruptedException, PersistenceException {
        MolIndexEntry ret;
        // take a new batch only if there is none yet or all elements of the previous one are processed
        if (contextIterator==null||contextIterator.hasNext()==false) {
            contextIterator =screened.take().iterator();
        }
        ret = contextIterator.next();

        // The poison entry marks the end of input for this worker; it is compared by identity, so
        // only the shared ContextFactory.POISON instance ends the loop.
        if (ret == ContextFactory.POISON) {
            return null;
        }
        return ret;
    }


    @Override
    public void stop() {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Abas thread halt is requested.");
        }

        // The flag is volatile because stop() is called from another thread than run(); the loop
        // reads it once per entry, so a running match finishes first unless the stop on the
        // MolSearch below cuts it short.
        isStopped = true;
        threadData.getMolSearch().stop();
    }


    // =============== Runnable interface - run method =============== //

    /**
     * it filters out the hits which are not accepted then it frequently checks if
     * the search stopping is requested.
     */
    @Override
    public void run() {
        MolSetSearchTimeRelated timeRelated = threadData.getTimeRelated();
        try {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Start of ABAS#" + threadData.getThreadId() + ": " + eventHandler.getElapsedSearchTime());
            }
            // actual search
            run(timeRelated);
        } catch (TimeoutChecker.TimeoutReachedException timeoutReachedException) {
            // catch a timeout error
            if (threadData.getInitializedData().getMolSearchOptions().isThrowExceptionOnTimeout()) {
                storeException(timeoutReachedException);
            } else {
                eventHandler.maxTimeReached();
            }
        } catch (Throwable e) { // in case of any error report it to the event handler and the result container
            storeException(e);
        }
        finally {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("End of ABAS in thread: " + threadData.getThreadId() + " time: " + timeRelated.getElapsedSearchTime());
            }
            // Checked in finally so the limit event is sent whichever way the loop ended,
            // including a return on the limit itself.
            if (timeRelated.isMaxResultCountReached()) {
                eventHandler.maxResultCountReached();
            }
        }
    }


    private void storeException(Throwable e) {
        eventHandler.exceptionThrown(e, "ABAS");
        resultContainer.setError(e);
    }

    private void run(MolSetSearchTimeRelated timeRelated) throws TimeoutChecker.TimeoutReachedException, InterruptedException, PersistenceException, Exception {

        while (true) {
            if (isStopped) {
                return;
            }

            // Hit counting happens in addHit, so this check makes every worker stop soon after any
            // worker reaches the limit.
            if (timeRelated.isMaxResultCountReached()) {
                return;
            }

            //check if the search timeout is reached.
            timeRelated.checkTimeoutEfficiently();

            MolIndexEntry indexEntry = getNextScreenedEntry();
            if(indexEntry==null){ // no more structures to analyse by this thread
                break;
            }
            int cdId = indexEntry.getCdId();
            // When screening alone decides, the entry is stored as a hit without a dissimilarity
            // value and without any atom-by-atom match.
            if (isABASNotNeeded) { //screening is enough
                MolSetSearch.addHit(ContextFactory.createResultContext(indexEntry), resultContainer, timeRelated);
                continue;
            }
            try {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(String.format("Thread %d performs search on id:%d", threadData.getThreadId(), indexEntry.getCdId()));
                }

                // the actual abas is done
                SearchFilterResult filterResult = MolSetSearch.isMatching(threadData.getTargetCollection(), indexEntry, threadData.getQtStandardizer(), molSearchOptions,
                        formulaSearchEnabled, threadData.getFormulaSearch(), threadData.getTheFilter(), threadData.getConfigContext());
                if (filterResult.isHit()) {
                    ResultContext resultContext = ContextFactory.createResultContext(cdId, filterResult.getDissimilarity(), indexEntry.getExtraInformation());
                    MolSetSearch.addHit(resultContext, resultContainer, timeRelated);
                } else if (resultContainer.isNonHitCollected()) {
                    resultContainer.addNonHit(ContextFactory.createResultContext(cdId, filterResult.getDissimilarity(), indexEntry.getExtraInformation()));
                }

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(String.format("Thread %d search done", threadData.getThreadId()));
                }

            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Error during ABAS in \"" + threadData.getTargetCollection() + "\" for cd_id: " + cdId, e);
                Molecule qMol = threadData.getMolSearch().getQuery();
                // The query is exported only for logging; the -1 index is not read by the handler.
                handleQueryTargetComparisonError( (qMol != null ? MolSetSearch.exportToMrv(qMol) : ""), e, cdId, -1, haltOnError);
            }
        }
    }

    @Deprecated
    private void clearScreenedIds() {
        // One poison batch is put per worker thread so that every worker blocked in take() wakes
        // and ends; a single poison would stop only one of them.
        screened.clear();
        // we have to wake up all worker threads!
        int threadIdx = 0;
        while (threadIdx < threadData.getThreadCount()) {
            try {
                List<MolIndexEntry> poisonList = Lists.newArrayList(ContextFactory.POISON);
                screened.put(poisonList);
                threadIdx++;
            } catch (InterruptedException e) {
                LOG.log(Level.SEVERE, "Error during clear screened ids in \"" + threadData.getTargetCollection() + "\" ", e);
                eventHandler.exceptionThrown(e, "clear screened ids");
                // An interrupt stops the wake-up loop, so the remaining workers may stay blocked.
                break;
            }
        }

    }

    /**
     * Returns normally to let the caller skip the entry; throws the given exception when the
     * search must end.
     */
    private void handleQueryTargetComparisonError(String qMol, Exception e, int id, int idx, boolean haltOnError)
            throws Exception {
        if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, qMol);
            LOG.log(Level.SEVERE, "", e);
        }
        if (haltOnError
                // these exceptions are rethrown regardless of the haltOnError option
                || e instanceof UnsupportedQueryException
                || e instanceof LicenseException) {
            throw e;
        }
    }

    @Override
    public String getName() {
        return "JCS/ABAS #" + threadData.getThreadId();
    }
}
