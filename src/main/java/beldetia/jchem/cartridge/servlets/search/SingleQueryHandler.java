/*
 * Runs one search for a single QueryWithSource on its own connection and serves its hits in
 * batches. execute delegates to runJChemSearch and always marks the status completed afterwards.
 * runJChemSearch registers the connection and gives the search engine a commitable handler
 * wrapping it. It then sets the query and runtime properties, starts the asynchronous search,
 * unblocks hit return and waits for completion. When a profile id is set it fills in the profile,
 * then rethrows any search error; its finally block commits or rolls back and closes the
 * connection. getMoreHits is the consumer side and returns either a progressive batch or the full
 * result once, using status, jcSearch and desiredArraySize from the base class.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.ComputeSearchProfile;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes one SSS or similarity search.
 */
public class SingleQueryHandler extends LocalQueryHandlerBase {
    private static final Logger logger =
        Logger.getLogger(SingleQueryHandler.class.getName());

    private final QueryWithSource queryWithSource;
    /**
     * Set by the first non-progressive getMoreHits call, so the full hit list is handed out once
     * and every later call returns an empty list.
     */
    private boolean nonProgrModeResultServed;

    public SingleQueryHandler(
            final ConnectionHandler connectionHandler,
            final JChemSearch jcSearch,
            final QueryWithSource queryWithSource,
            final int desiredArraySize,
            final Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        this.queryWithSource = queryWithSource;
    }

    @Override
    protected void execute() throws MolFormatException, DatabaseSearchException,
            SQLException, IOException, InterruptedException, ExecutionException {
        try {
            runJChemSearch();
        } finally {
            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "search has stopped");
                }
            } finally {
                // Placed in an inner finally so the status becomes completed even if the search or
                // the logging throws.
                status.setCompleted();
            }
        }
    }

    /**
     * Passes the query to JChemSearch for execution and takes care of
     * connection closing afterwards.
     */
    protected void runJChemSearch() throws DatabaseSearchException,
            SQLException, IOException, InterruptedException,
            ExecutionException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("search for " + queryWithSource.getQueryString() +
                " on behalf of " + connectionHandler.getLoginName() +
                " has started");
        }
        // The connection is registered here and closed through the same manager in the outermost
        // finally block, whatever happens in between.
        JccConnectionManager.getInstance().setConnection(connectionHandler,
            ModuleInfo.create(SingleQueryHandler.class, "run jc search"));
        try {
            /*
             * JChemSearch gets a commitable handler wrapping the main
             * server connection.
             */
            final ConnectionHandler cmittableCh =
                    new ConnectionHandler(connectionHandler.getConnection(),
                                          connectionHandler.getPropertyTable(),
                                          true /* commitable */
                                          );
            // Driver, login, password and URL are copied from the original handler so the wrapper
            // describes the same connection it wraps.
            cmittableCh.setDriver("oracle.jdbc.OracleDriver");
            cmittableCh.setLoginName(connectionHandler.getLoginName());
            cmittableCh.setPassword(connectionHandler.getPassword());
            cmittableCh.setUrl(connectionHandler.getUrl());
            jcSearch.setConnectionHandler(cmittableCh);
            // The query and runtime properties must be set before run, because run starts the
            // search.
            setQuery(jcSearch);
            setRuntimeProperties(jcSearch);
            jcSearch.run();  // Runs the search asynchronously
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.run returned");
            }
            // Hit return is unblocked before waiting, so consumers can fetch hits while the
            // asynchronous search is still running.
            unblockHitReturn();
            jcSearch.waitUntilSearchComplete();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.waitUntilSearchComplete returned");
            }
            if (profileId != null) {
                long endSearch = System.currentTimeMillis();
                // The start time is derived backwards from the reported search time: an end of
                // 10000 ms and a search time of 2500 ms give a start of 7500 ms.
                long startSearch = endSearch - jcSearch.getSearchTime();
                ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(profileId)
                    .computeSearchProfile;
                sp.startSearch = startSearch;
                sp.endSearch = endSearch;
                sp.screeningTime = jcSearch.getScreeningTime();
                sp.screenedCount = jcSearch.getScreenedCount();
                sp.hitCount = jcSearch.getResults().length;
                final JChemSearchOptions sop = jcSearch.getSearchOptions();
                if (sop.getSearchType() == SearchConstants.SIMILARITY) {
                    // The options hold a dissimilarity threshold, so it is turned into a
                    // similarity: 0.2 becomes 0.8, stored as " > 0.8".
                    final float simThreshold = 1f - sop.getDissimilarityThreshold();
                    sp.queryParams = " > " + simThreshold;
                }
            }
            final Throwable error = jcSearch.getException();
            if (error != null) {
                // IllegalArgumentException is rethrown unchanged so callers see the original
                // argument error; every other error is wrapped in DatabaseSearchException.
                if (error instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) error;
                } else {
                    throw new DatabaseSearchException(error);
                }
            }
        } finally {
            try {
                unblockHitReturn();  // In case an exception was thrown before the first call.
            } finally {
                try {
                    // The commit runs on the original connection. If it fails, the error is logged
                    // and the transaction rolled back. A rollback exception still propagates, but
                    // the connection is closed first in the inner finally.
                    connectionHandler.getConnection().commit();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    connectionHandler.getConnection().rollback();
                } finally {
                    JccConnectionManager.getInstance().close(connectionHandler);
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Connection closed for user " +
                            connectionHandler.getLoginName() +
                            " searching " + queryWithSource.getQueryString());
                    }
                }
            }
        }
    }

    /**
     * A null molecule selects the fingerprint path; the record built for empty input carries a
     * non-null empty molecule and so goes to setQueryStructure.
     */
    private void setQuery(final JChemSearch jcSearch) {
        final Molecule queryMolecule = queryWithSource.getQueryMolecule();
        if (queryMolecule == null) {
            jcSearch.setQueryFingerprint(queryWithSource.getQueryFp());
        } else {
            jcSearch.setQueryStructure(queryMolecule);
        }
    }

    /**
     * Returns the next batch of hits: in progressive mode the currently
     * available ones, otherwise all hits once and then none.
     */
    @Override
    protected List<byte[]> getMoreHits() throws InterruptedException,
            ExecutionException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(desiredArraySize + " hit(s) requested, status=" +
                status);
        }
        if (status.isAborted()) {
            Object ignored = null;
        }
        final List<byte[]> moreHits;
        // In progressive mode any asynchronous search failure is checked first, then
        // desiredArraySize is passed as the batch size for the hits available so far.
        if (isInProgressiveMode()) {
            checkAsynchResult();
            moreHits = jcSearch.getAvailableExtraInformation(desiredArraySize);
        } else {
            // The full list is fetched on every non-progressive call, even when it is then
            // discarded for the empty list.
            List<byte[]> allHits = jcSearch.getExtraInformation();
            if (!nonProgrModeResultServed) {
                nonProgrModeResultServed = true;
                moreHits = allHits;
            } else {
                moreHits = Collections.emptyList();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning " + moreHits.size() + " hit(s)");
        }
        return moreHits;
    }

    @Override
    public String getDescription() throws IOException {
        // The description names the query text, which is null for the record built from empty
        // input.
        return "Query handler for " + queryWithSource.getQueryString();
    }
}
