/*
 * Runs the screening phase of a search on a worker thread. It reads search contexts from the
 * iterator and feeds candidate target entries into a ScreenedQueueHandler, either all of them or
 * only those that the Screener passes with a ScreenComparator. The constructor collects the query,
 * fingerprints and options, and run() chooses the path. stop(boolean) runs at most once: it closes
 * the queue and merges the screened IDs into the shared ScreenedHandler. Errors are reported to
 * the event handler, and the thread's name is restored on exit.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.ScreenComparatorFactory;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.filter.screen.ScreenerFactory;
import beldetia.jchem.base.search.worker.ISearchWorker;
import beldetia.jchem.base.search.worker.IWorkerEventHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScreenWorker implements ISearchWorker {

    private static final Logger LOG = Logger.getLogger(ScreenWorker.class.getName());

    private final CloseableExIterator<SearchContext, PersistenceException> contexts;
    private final IWorkerEventHandler eventHandler;
    private final ScreenedQueueHandler screenedQueueHandler;
    private final int[] tautomerFragmentWiseHash;
    private final int[] fingerprint;
    private final int[] fingerprintWithoutRings;
    private final boolean forFullSearch;

    private final Screener screener;
    /**
     * Guards stop(boolean) so its shutdown runs only once, whether it is reached from run()'s
     * finally block or from an outside stop() call.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Monitor screenMonitor;
    private final TargetCollectionMetaData metaData;
    private final JChemSearchOptions searchOptions;
    private final ScreenedHandler screenedHandler;
    private final Molecule queryMol;
    /**
     * When true, a PersistenceException raised during screening is rethrown after being reported,
     * so it also reaches run()'s outer catch.
     */
    private final boolean haltOnError;

    public ScreenWorker(
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            MolSetSearchQueryData queryData,
            ScreenedQueueHandler screenedQueueHandler,
            ScreenedHandler screenedHandler, Monitor screenMonitor,
            TargetCollection targetCollection, JChemSearchOptions searchOptions,
            ConfigurationContext configContext, MolSetSearchInitializedData initializedData,
            ResultContainer resultContainer, IWorkerEventHandler eH
    ) throws DatabaseSearchException {
        this.eventHandler = eH;
        this.contexts = contexts;
        this.queryMol = queryData.getQueryMol();
        try {
            // A PersistenceException while building the screener is wrapped as a
            // DatabaseSearchException, so construction fails instead of leaving a worker without a
            // screener.
            this.screener = ScreenerFactory.createCache(targetCollection);
        } catch (PersistenceException e) {
            throw new DatabaseSearchException(e);
        }
        this.screenedQueueHandler = screenedQueueHandler;
        this.tautomerFragmentWiseHash = configContext.getTautomerFragmentWiseHash();
        this.fingerprint = configContext.getFingerprintInInts();
        this.fingerprintWithoutRings = configContext.getFingerprintNoRings();
        this.forFullSearch = queryData.isHashCodeScreeningForFull();

        this.screenMonitor = screenMonitor;
        this.metaData = targetCollection.getMetaData();
        this.searchOptions = searchOptions;
        this.screenedHandler = screenedHandler;
        this.haltOnError = initializedData.isHaltOnError();
    }

    @Override
    public void run() {
        final String oldName = Thread.currentThread().getName();
        // The screening code runs under this thread name; the previous name is restored in the
        // outer finally block even when an error escapes.
        Thread.currentThread().setName("screen thread");
        try {
            screenMonitor.start();
            try {
                boolean isMarkush = metaData.getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES;
                // Markush libraries go ahead even when the iterator reports no context. For other
                // collections, an empty iterator skips screening and goes straight to stop(true).
                if (contexts.hasNext() || isMarkush) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "Table found, launching screen:");
                        LOG.log(Level.FINER, isMarkush ? "Markush screen" : "Structure screen");
                    }
                    // The comparator is built before the branch, although only the filtering
                    // branch passes it on.
                    ScreenComparator<? super FullScreenDataDescriptor> comparator =
                            ScreenComparatorFactory.fromScreenParameters(
                                    metaData, searchOptions,
                                    tautomerFragmentWiseHash, fingerprint,
                                    fingerprintWithoutRings, forFullSearch);
                    // All candidates are accepted for similarity, full-search hash screening,
                    // duplicate search, and superstructure search with a vague bond level other
                    // than 0 or 5. Every other case is filtered through the comparator.
                    if (searchOptions.getSearchType() == SearchConstants.SIMILARITY
                            || forFullSearch
                            || searchOptions.getSearchType() == SearchConstants.DUPLICATE
                            || skipScreenForSuperstructureSearch()) {
                        // acceptAllScreenCandidates closes both the contexts and the queue handler
                        // itself.
                        screener.acceptAllScreenCandidates(screenedQueueHandler, this.contexts);
                    } else {
                        screener.putScreenedToQueue(queryMol, searchOptions, screenedQueueHandler, contexts, comparator);
                    }
                }
            } catch (PersistenceException dbse) {
                eventHandler.handleUnexpectedError(dbse);
                if (haltOnError) {
                    // The finally block still runs stop(true) before the exception leaves this
                    // block. The outer catch then reports it a second time through
                    // exceptionThrown.
                    throw dbse;
                }
            } finally {
                // A graceful stop does not abort the queue, so entries already queued stay
                // available to consumers, while close() flushes the partial pack and poisons the
                // consumer threads.
                stop(true);
            }
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "End of screening: " + eventHandler.getElapsedSearchTime());
            }
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Screen completed");
            }
        } catch (Throwable e) {
            // Catches every Throwable, including errors thrown by stop(true) or by the rethrow
            // above, so nothing escapes the thread unreported.
            eventHandler.exceptionThrown(e, "screen");
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * True only for superstructure search with a vague bond level that is neither 0 nor 5; for
     * example, level 2 gives true and level 5 gives false.
     */
    private boolean skipScreenForSuperstructureSearch() {
        return searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE
                && searchOptions.getVagueBondLevel() != 0
                && searchOptions.getVagueBondLevel() != 5;
    }

    @Override
    public void stop() {
        // An outside stop is not graceful: the queue handler is aborted and pending entries are
        // discarded.
        stop(false);
    }

    public void stop(boolean gracefull) {
        // getAndSet makes only the first caller run the shutdown; later calls return at once.
        if (!stopped.getAndSet(true)) {
            try {
                if (!gracefull) {
                    screenedQueueHandler.abort();
                }
                screener.stop();
            } finally {
                // The monitor stop, queue close and ID handoff run even if abort or screener.stop
                // throws.
                screenMonitor.stop();
                try {
                    screenedQueueHandler.close();
                } catch (InterruptedException e) {
                    // An interrupt during close is only logged, so the screened IDs below are
                    // still handed over.
                    LOG.log(Level.FINER, "InterruptedException has been caught.", e);
                }
                // Merges the IDs recorded by the queue handler into the ScreenedHandler's sorted
                // union.
                screenedHandler.addUniqueScreened(screenedQueueHandler.getScreenedIDs());
            }
        }
    }

    @Override
    public String getName() {
        return "JCS/Screen";
    }

}
