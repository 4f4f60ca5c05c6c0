package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntryID;
import beldetia.util.BlockingMolIndexEntryIDQueue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

/**
 * This class is a wrapper around the given class.
 * It filters duplicated entries(by identifier and extra information)
 */
public class DuplicateFilteringProgressiveResultHandler implements GeneralProgressiveResultHandler {

    /**
     * Wraps a ProgressiveResultHandler and passes on only the first entry for each pair of cd_id
     * and extra information.
     */
    private static final Logger LOGGER = Logger.getLogger(DuplicateFilteringProgressiveResultHandler.class.getName());
    //the result handler which is wrapped by this class.
    ProgressiveResultHandler delegate = new ProgressiveResultHandler();
    private final Object additionLock = new Object();
    /**
     * all added entries are put in this structure.
     * used for duplication filtering
     */
    @GuardedBy("additionLock")
    private HashSet<MolIndexEntryID> addedEntries;


    /**
     * passes the error to the wrapped handler.
     *
     * @param error
     */
    public void setError(Throwable error) {
        delegate.setError(error);
    }

    /**
     * stops the wrapped handler
     */
    public void stop() {
        delegate.stop();
    }

    /**
     *  whether search task is running
     *
     * @return
     */
    public boolean isActive() {
        return delegate.isActive();
    }

    /**
     * adds new entry to the wrapped handler if it is not added yet
     * @param cdId
     * @param extraInformation
     * @throws InterruptedException
     */
    public void add(int cdId, byte[] extraInformation) throws InterruptedException {
        add(BlockingMolIndexEntryIDQueue.createResultContext(cdId, extraInformation));

    }

    public void add(ResultContext entry) throws InterruptedException {
        synchronized (additionLock) {
            // HashSet.add returns false for an entry already present, so a duplicate never reaches
            // the wrapped handler; start() must be called first or the set is null.
            if (addedEntries.add(degradeToMolIndexEntryID(entry))) {
                delegate.add(entry);
            }
        }
    }


    /**
     * The wrapper compares by cd_id and by the contents of the extra information array, so two
     * entries with the same id but different extra bytes both pass.
     */
    private MolIndexEntryID degradeToMolIndexEntryID(ResultContext entry) {
        return new MolIndexEntryID() {
            @Override
            public byte[] getExtraInformation() {
                return entry.getExtraInformation();
            }

            @Override
            public int getCdId() {
                return entry.getCdId();
            }

            @Override
            public int hashCode() {
                // Hashing uses only the cd_id, which equal entries always share, so it stays
                // consistent with equals.
                return getCdId();
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof MolIndexEntryID) {
                    MolIndexEntryID casted = (MolIndexEntryID) obj;
                    return getCdId() == casted.getCdId() && Arrays.equals(getExtraInformation(), casted.getExtraInformation());
                }
                return false;
            }

            public String toString() {
                return "entryID#" + getCdId();
            }
        };
    }

    /**
     * sets addedEntries to an empty set and starts the wrapped handler
     */
    public void start() {
        // The set is replaced under the same lock as add, so a restart never mixes old entries
        // with those of the new run.
        synchronized (additionLock) {
            addedEntries = new HashSet<MolIndexEntryID>();
            delegate.start();
        }
    }

    /**
     * get the id of the next found entry
     * @return
     * @throws InterruptedException
     */
    public int getNextHit() throws InterruptedException {
        return delegate.getNextHit();
    }

    /**
     * retrieve whether the queue has more elements to retrieve
     * @return
     * @throws InterruptedException
     */
    public boolean hasMoreHits() throws InterruptedException {
        return delegate.hasMoreHits();
    }

    /**
     * get int array of the retrieved entries from the not yet processed entries
     * @param minimalHitCount
     * @return the not yet processed entries
     * @throws DatabaseSearchException
     * @throws InterruptedException
     */
    @Override
    public int[] getAvailableNewHits(final int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        int[] availableNewHits = delegate.getAvailableNewHits(minimalHitCount);
        if (LOGGER.isLoggable(Level.FINER)) {
            // Locked only for logging, since printing the set must not race with concurrent
            // additions.
            synchronized (additionLock) {
                LOGGER.finer("addedEntries:" + addedEntries + "   delegate getter:" + Arrays.toString(availableNewHits));
            }
        }
        return availableNewHits;
    }

    public List<byte[]> getAvailableNewExtraInformationArray(final int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        return delegate.getAvailableNewExtraInformationArray(minimalHitCount);
    }

    @Override
    public List<ResultContext> getAllResults() {
        return delegate.getAllResults();
    }

    @Override
    public void stopAbruptly() {
        delegate.stopAbruptly();
    }
}
