/*
 * Splits a target collection's index range into contiguous slices, one per worker, and serves this
 * worker's slice through take so the class can stand in for a queue of screened batches. take
 * returns one lazy batch whose iterator moves the shared cursor currIndex through the slice,
 * skipping invalid indexes and loading each entry from the collection. Once the cursor reaches the
 * slice end, take returns a batch holding only the poison entry, which consumers treat as end of
 * input. clear and put do nothing, add returns false, and the other queue methods throw
 * UnsupportedOperationException.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.index.MolIndexEntry;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EquallyDividedTargetCollectionEntryQueue implements BlockingQueue<Iterable<MolIndexEntry>> {

    /**
     * threadId is the zero-based position of this slice among workerCount slices; the position
     * workerCount-1 also takes any remainder.
     */
    private int workerCount;
    private int threadId;
    protected TargetCollection targetCollection;

    /**
     * Exclusive end of this slice; currIndex moves from the slice start up to this value and never
     * past it.
     */
    private int idxEnd;

    /**
     * the index of the next element in the database, next to be screened.
     */
    private int currIndex;

    /**
     * When null, entries are loaded without a descriptor name; otherwise the name is passed to the
     * collection for every entry.
     */
    private String descriptorName;

    private static final long serialVersionUID = -3566571826360003099L;

    public EquallyDividedTargetCollectionEntryQueue(TargetCollection targetCollection, int threadId,
                                                    int workerCount, String descriptorName) throws PersistenceException {
        this.targetCollection = targetCollection;
        this.threadId = threadId;
        this.workerCount = workerCount;
        this.descriptorName = descriptorName;
        initTargetCollectionIndexes();
    }

    private void initTargetCollectionIndexes() throws PersistenceException {
        /**
         * Calculate the index range for this thread; the last thread gets the rest up to the maximum index.
         */

        TargetCollection.IndexLimits indexLimits = targetCollection.getIndexLimits();

        // With min 0, max 9 and 3 workers, dataLen is 10/3 ≈ 3.33, so the slices are [0,3), [3,6)
        // and [6,10). Each start uses the same formula as the previous slice's end, so slices
        // neither overlap nor leave gaps.
        double dataLen = (double)(indexLimits.getMax() - indexLimits.getMin()+1) / (double)workerCount;
        int idxStart = (int) Math.floor( indexLimits.getMin() + dataLen * threadId);
        idxEnd = (int) Math.floor( indexLimits.getMin() + dataLen * (threadId+1) );
        // Flooring a double can leave the computed end short of max+1, so the last slice is pinned
        // to max+1 and every index up to max is covered.
        if (threadId == workerCount -1) {
            idxEnd = indexLimits.getMax()+1;
        }
        currIndex = idxStart;
    }

    // ~~~~~~~~~~~~~~~~~ BlockingQueue<Iterable<MolIndexEntry>> ~~~~~~~~~~~~~~~~~~~


    @Override
    public Iterable<MolIndexEntry> take() throws InterruptedException {
        // An equality test is enough because the cursor is only advanced inside
        // getNextEntryFromTargetCollection, and that method stops it at idxEnd.
        if(currIndex ==idxEnd) {
            return Lists.newArrayList(ContextFactory.POISON);
        } else {
            // The batch is a live view of the shared cursor, not a copy. Every iterator reads and
            // advances currIndex, so the whole rest of the slice comes as one batch. After that
            // batch is drained, the next take returns the poison batch.
            return new Iterable<MolIndexEntry>() {
                @Override
                public Iterator<MolIndexEntry> iterator() {
                    return new Iterator<MolIndexEntry>() {
                        @Override
                        public boolean hasNext() {
                            // This is still true when all remaining indexes are invalid; next then
                            // returns the poison entry instead of a real one.
                            return currIndex < idxEnd;
                        }

                        @Override
                        public MolIndexEntry next() {
                            MolIndexEntry entry = null;
                            try {
                                entry = getNextEntryFromTargetCollection();
                            } catch (PersistenceException e) {
                                // Iterator.next cannot declare checked exceptions, so the storage
                                // failure is wrapped in an unchecked exception that reaches the
                                // consumer.
                                throw new RuntimeException(e);
                            }
                            return entry;
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            };
        }
    }


    // ~~~~~~~~~~~~~~~ this class does not intend to implement a queue interface - it's just pulls the elements from the target collection
    // so some of these methods not making sense for this usage.
    @Override
    public void clear() {
    }

    @Override
    public boolean add(Iterable<MolIndexEntry> e) {

        // Nothing is stored here; the entries come only from the target collection, so every
        // offered batch is refused.
        return false;
    }

    @Override
    public void put(Iterable<MolIndexEntry> e) throws InterruptedException {

    }

    @Override
    public Iterable<MolIndexEntry> remove() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public Iterable<MolIndexEntry> poll() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public Iterable<MolIndexEntry> element() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public Iterable<MolIndexEntry> peek() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("Not intended usage.");
    }
    @Override
    public Iterator<Iterable<MolIndexEntry>> iterator() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public Object[] toArray() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean addAll(Collection<? extends Iterable<MolIndexEntry>> c) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    // ~~~~~~~~~~~~~~~ this class does not intend to implement a queue interface - it's just pulls the elements from the target collection
    // so some of these methods not making sense for this usage.



    // ------------- BlockingQueue interface -----------------
    /* None of these methods are supported, this is not actually a blocking queue.
     */

    @Override
    public boolean offer(Iterable<MolIndexEntry> e) {
        throw new UnsupportedOperationException("Not intended usage.");
    }





    @Override
    public boolean offer(Iterable<MolIndexEntry> e, long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public Iterable<MolIndexEntry> poll(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public int remainingCapacity() {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean contains(Object o) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public int drainTo(Collection<? super Iterable<MolIndexEntry>> c) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public int drainTo(Collection<? super Iterable<MolIndexEntry>> c, int maxElements) {
        throw new UnsupportedOperationException("Not intended usage.");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not intended usage.");
    }
    // ------------- BlockingQueue interface -----------------


    private MolIndexEntry getNextEntryFromTargetCollection() throws PersistenceException {
        while(currIndex < idxEnd && !targetCollection.isValid(currIndex)) {
            currIndex++;
        }
        if(currIndex != idxEnd) {
            // The post-increment returns the entry at the current index and moves the cursor past
            // it, so the next call starts at the following index.
            return descriptorName==null? targetCollection.getIndexEntry(currIndex++) :
                    targetCollection.getIndexEntry(currIndex++, descriptorName);
        } else {
            // Returned when every index left in the slice is invalid; consumers stop on this entry
            // as they do on the poison batch from take.
            return ContextFactory.POISON;
        }
    }


}
