/*
 * Runs a structure search across a set of DistributedNodes and gives each search an id that is
 * unique in the JVM. Result and statistics calls go to the nodes under that id. searchCore or
 * searchIsEmpty must run first: every id-based accessor waits in IdGetter until one of them has
 * set the id. Once the search is marked empty, by searchIsEmpty or cleanResults, the accessors
 * return zero, null or empty results without contacting the nodes. Hit retrieval counts delivered
 * hits against the options' maximum result count and trims the last batch to fit. Many
 * JChemSearchCore members do nothing or throw UnsupportedOperationException.
 */
package beldetia.jchem.db.distributed;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearchCore;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.util.Timer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distributed search on nodes.
 *
 * DistributedNodes are created from DistributedNodeFactory.
 * For example @see DistributedNodeRmiFactory
 *
 */
public class DistributedJChemSearch implements JChemSearchCore {

	private final DistributedNodes distributedNodes;

	private final IdGetter idGetter;

	/**
	 * Each query setter clears the other two forms, so only the query form set most recently is
	 * held.
	 */
	private String queryStructure;
	private Molecule queryMol;
	private int[] queryFp;

	/**
	 * Source of unique search ids
	 */
	private static AtomicInteger nextSearchId = new AtomicInteger();

	/**
	 * Only searchCore sets this flag; dispose and setErrorAndStopProgressive contact the nodes
	 * only when it is true.
	 */
	private boolean searchStarted;
	private boolean searchIsEmpty;

	/**
	 * A maxResultCount of 0 means no limit. currentResultCount adds up the hits handed out by
	 * getNextHit, getAvailableNewHits and getAvailableExtraInformation. It can end above the
	 * maximum after a trimmed batch.
	 */
	private int maxResultCount;
	private int currentResultCount;

	/**
	 * Holds the search id; getId() blocks until the id has been set.
	 */
	private class IdGetter {
		/**
		 * The latch is counted down by the first setId; after that await returns at once, and
		 * later setId calls only replace the id.
		 */
		private final CountDownLatch latch;
		private int id;

		public IdGetter() {
			this.latch = new CountDownLatch(1);
		}

		public void setId(int id) {
			this.id = id;
			latch.countDown();
		}

		public int getId() {
			try {
				latch.await();
			} catch (InterruptedException ex) {
				// On interrupt the stack trace is printed and -1 is returned in place of an id;
				// catching the exception leaves the thread's interrupt flag cleared.
				ex.printStackTrace();
				return -1;
			}
			return id;
		}

	}

	public DistributedJChemSearch(DistributedNodes distributedNodes) {
		this.distributedNodes = distributedNodes;
		this.idGetter = new IdGetter();
		searchStarted = false;
		searchIsEmpty = false;
		maxResultCount = 0;
		currentResultCount = 0;
	}

	/**
	 * Starts the search on all nodes and waits until it completes.
	 *
	 * @return the results collected from the nodes
	 */
	@Override
	public SearchCoreReturnedValue searchCore(DistributedSearchParameters searchParameters) throws PersistenceException, SQLException, DatabaseSearchException, MolFormatException, IOException, InterruptedException {
		// Each run resets the flags and the count, so a search that was marked empty earlier is
		// searchable again here.
		searchStarted = true;
		searchIsEmpty = false;

		maxResultCount = searchParameters.getJChemSearchOptions().getMaxResultCount();
		currentResultCount = 0;

		// incrementAndGet makes the first id 1. Because the counter is static, ids never repeat
		// across instances in this JVM.
		int id = nextSearchId.incrementAndGet();
		try {
			distributedNodes.startSearchOnNodes(id, searchParameters);
		} finally {
			// setId runs in finally, so threads waiting in getId wake even if starting fails. It
			// follows startSearchOnNodes, so no accessor can query the nodes under this id before
			// the search exists there.
			idGetter.setId(id);
		}
		// Blocks until the nodes report completion, then collects their results under the same id.
		distributedNodes.waitUntilSearchComplete(id);

		return distributedNodes.getResults(id);
	}

	/**
	 * Closes the search on the nodes, further request 'id' doesn't work.
	 */
	@Override
	public void dispose() throws MolFormatException, SQLException, IOException, DatabaseSearchException {
		// Waits for an id even when no search was started, so dispose called before searchCore or
		// searchIsEmpty blocks.
		int id = idGetter.getId();
		// A search that was never started on the nodes has nothing to dispose there.
		if (searchStarted) {
			distributedNodes.dispose(id);
		}
	}

	@Override
	public Throwable getException() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public String getQueryStructure() {
		return queryStructure;
	}

	@Override
	public void setQueryStructure(String queryStructure) {
		this.queryStructure = queryStructure;
		queryMol = null;
		queryFp = null;
	}

	@Override
	public void setQueryStructure(Molecule queryMol) {
		this.queryStructure = null;
		this.queryMol = queryMol;
		queryFp = null;
	}

	@Override
	public void setQueryFingerprint(int[] queryFp) {
		this.queryStructure = null;
		queryMol = null;
		this.queryFp = queryFp;
	}

	@Override
	public int getNumberOfProcessingThreads() {
		// This accessor and the screened-count and time accessors below share one pattern: wait
		// for the id, then ask the nodes, or return zero for an empty search.
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getNumberOfProcessingThreads(id);
		} else {
			return 0;
		}
	}

	@Override
	public void cleanResults() {
		// No id is set here, so on a search that was never started the accessors still block after
		// this call.
		searchIsEmpty = true;
		maxResultCount = 0;
		currentResultCount = 0;
	}

	@Override
	public String getProgressMessage() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public int getResultCount() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public boolean isMaxResultCountReached() {
		// Example: with a maximum of 10 this becomes true once 10 hits have been delivered; with 0
		// it is always false.
		return (maxResultCount != 0) && (currentResultCount >= maxResultCount);
	}

	@Override
	public boolean isMaxTimeReached() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public int getScreenedCount() {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getScreenedCount(id);
		} else {
			return 0;
		}
	}

	@Override
	public int getScreenedCountUnique() {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getScreenedCountUnique(id);
		} else {
			return 0;
		}
	}

	@Override
	public int getScreenedCountTotal() {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getScreenedCountTotal(id);
		} else {
			return 0;
		}
	}

	@Override
	public int[] getScreenedResults() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public long getScreeningTime() {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getScreeningTime(id);
		} else {
			return 0L;
		}
	}

	@Override
	public long getFirstHitTime() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public long getSearchTime() {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			return distributedNodes.getSearchTime(id);
		} else {
			return 0L;
		}
	}

	@Override
	public boolean isTargetMarkush() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public int getEnumerationCount() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public boolean isLicensed() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public void setLicenseEnvironment(String env) {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	/**
	 * Does nothing.
	 * @param msg
	 */
	@Override
	public void setProgressMessage(String msg) {
	}

	@Override
	public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType) throws MolFormatException, SearchException, PersistenceException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions coloringOptions, List<String> dataFieldNames, List<Object[]> dataFieldValues) throws IOException, SearchException, SupergraphException, DatabaseSearchException, SQLException {
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			// The node-side search is disposed right after the molecules are fetched, so later
			// node calls under this id no longer work.
			Molecule[] molecules = distributedNodes.getHitsAsMolecules(id, idList, coloringOptions, dataFieldNames, dataFieldValues);
			distributedNodes.dispose(id);
			return molecules;
		} else {
			// An empty search gives null here, not an empty array.
			return null;
		}
	}

	@Override
	public HitDisplayTool getHitsAsHitDisplayTool(JChemSearchOptions searchOptions, int[] idList, HitColoringAndAlignmentOptions options, List<String> dataFieldNames, List<Object[]> dataFieldValues, List<? super Molecule> molecules, List<byte[]> sources) throws IOException, SearchException, SupergraphException, DatabaseSearchException, PersistenceException, SQLException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	/**
	 * For now just null is returned
	 * @return null
	 */
	@Override
	public String getEventInfo() {
		return null;
	}

	@Override
	public String getStorageInfo() {
		return null;
	}

	@Override
	public void setInfoToStdError(boolean infoToStdError) {
		// Do nothing
	}

	@Override
	public void setInfoToErrBuf(StringBuilder infoToErrBuf) {
		// Do nothing
	}

	@Override
	public void setStructureTable(String structureTable) throws PersistenceException {
		// Do nothing
	}

	@Override
	public void checkPreconditions() throws IllegalArgumentException, SQLException {
		// Do nothing
	}

	@Override
	public void setConnectionHandler(ConnectionHandler conh) {
		// Do nothing
	}

	@Override
	public String getCacheError() {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public void close() throws PersistenceException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public long getCacheLoadTime() throws IllegalStateException, PersistenceException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public double getCacheSizeEstimate() throws IllegalStateException, PersistenceException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public double getCacheSize() throws IllegalStateException, PersistenceException {
		throw new UnsupportedOperationException("Not supported option yet.");
	}

	@Override
	public void setTimer(Timer timer) {
		// Do nothing
	}

	@Override
	public void setTargetCollection(CurrentTargetCollection targetCollection) {
		throw new UnsupportedOperationException("Target collection can't be set in distributed search.");
	}

	@Override
	public Molecule getQueryMol() {
		return queryMol;
	}

	@Override
	public int[] getQueryFingerprint() {
		return queryFp;
	}

	/**
	 * Well, should set the progressive result handler, but that isn't implemented in distributed mode yet
	 * @param progressiveResultHandler
	 */
	@Override
	public void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
	}

	/**
	 * Only stops the search on the nodes, doesn't close or release resources.
	 * To be freed, the 'dispose' method is necessary.
	 * @param throwable
	 */
	@Override
	public void setErrorAndStopProgressive(Throwable throwable) {
		try {
			// The nodes are asked to stop only if searchCore has run; any exception from getting
			// the id or from stopSearch is swallowed.
			if (searchStarted) {
				distributedNodes.stopSearch(idGetter.getId());
			}
		} catch (Exception ex) {
			// ignored
		}
	}

	@Override
	public int getNextHit() throws InterruptedException {
		// Blocks until the search id is available
		int id = idGetter.getId();
		// Each hit is counted one at a time. Once the search is empty or the limit is reached,
		// NoSuchElementException is thrown rather than a sentinel value.
		if (!searchIsEmpty) {
			if (!isMaxResultCountReached()) {
				int nextHit = distributedNodes.getNextHit(id);
				currentResultCount++;
				return nextHit;
			}
		}
		throw new NoSuchElementException();
	}

	@Override
	public boolean hasMoreHits() throws InterruptedException {
		// Blocks until the search id is available
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			if (!isMaxResultCountReached()) {
				// Returns false at the limit even when the nodes still hold hits.
				return distributedNodes.hasMoreHits(id);
			}
		}
		return false;
	}

	/**
	 * Returns the hits currently available, truncated to the maximal result count.
	 * @param maxCountofHits
	 * @return the new hits
	 * @throws DatabaseSearchException
	 */
	@Override
	public int[] getAvailableNewHits(int maxCountofHits) throws DatabaseSearchException, InterruptedException {
		// Blocks until the search id is available
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			if (!isMaxResultCountReached()) {
				// maxCountofHits is only passed on to the nodes; the result-count limit is applied
				// afterwards.
				int[] newHits = distributedNodes.getAvailableNewHits(id, maxCountofHits);
				currentResultCount += newHits.length;
				// Example: maximum 10, 8 already delivered, nodes return 5. The count becomes 13,
				// validMaxHitCount = 5 - (13 - 10) = 2, and only the first 2 hits are returned.
				// The count stays at 13, so the next call returns an empty array.
				if ((maxResultCount != 0) && (currentResultCount > maxResultCount)) {
					int validMaxHitCount = newHits.length - (currentResultCount - maxResultCount);
					int[] returnedHits = new int[validMaxHitCount];
					System.arraycopy(newHits, 0, returnedHits, 0, validMaxHitCount);
					return returnedHits;
				} else {
					return newHits;
				}
			}
		}
		return new int[0];
	}

	/**
	 * Marks the search as empty, so the accessors return at once
	 * without contacting the nodes.
	 */
	@Override
	public void searchIsEmpty() {
		searchIsEmpty = true;
		// Draws a fresh id without starting any node search and releases the latch, so waiting
		// accessors wake and take the empty branch.
		int id = nextSearchId.incrementAndGet();
		idGetter.setId(id); // Now, the dispose doesn't complain, but doesn't do anything
	}

	@Override
	public List<byte[]> getAvailableExtraInformation(int maxCountofHits) throws DatabaseSearchException, InterruptedException {
		// Blocks until the search id is available
		int id = idGetter.getId();
		if (!searchIsEmpty) {
			if (!isMaxResultCountReached()) {
				List<byte[]> newHits = distributedNodes.getAvailableExtraInformation(id, maxCountofHits);
				currentResultCount += newHits.size();
				// Uses the same counting and trimming as getAvailableNewHits: a new list with the
				// first validMaxHitCount entries when over the limit, or else the nodes' own list.
				if ((maxResultCount != 0) && (currentResultCount > maxResultCount)) {
					int validMaxHitCount = newHits.size() - (currentResultCount - maxResultCount);
					List<byte[]> returnedHits = new ArrayList<byte[]>();
					for (int i = 0; i < validMaxHitCount; i++) {
						returnedHits.add(newHits.get(i));
					}
					return returnedHits;
				} else {
					return newHits;
				}
			}
		}
		// Collections.emptyList is immutable, so callers cannot add to it.
		return Collections.emptyList();
	}

}
