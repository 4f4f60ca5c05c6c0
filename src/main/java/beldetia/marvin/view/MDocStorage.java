package beldetia.marvin.view;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The documents a viewer table shows: records of a document source (a file being read), counted from a
 * start record, plus documents stored directly. Records are read from the source when first asked for;
 * at most the cache capacity of read documents is kept when the source can seek back (older ones are
 * read again when needed), otherwise every read document is kept.
 */
public class MDocStorage {

    /** A record was asked for while reading was canceled through the progress monitor. */
    public static class CancellationException extends Exception {
        private static final long serialVersionUID = 1L;

        public CancellationException(String msg) {
            super(msg);
        }
    }

    /** A record that the source does not have or can no longer give. */
    public static class RecordUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;

        public RecordUnavailableException(String msg) {
            super(msg);
        }
    }

    private int cacheCapacity;
    private MDocSource source;
    private int start;
    /** Next record index (relative to start) the source gives by nextDoc. */
    private int sourcePos;
    private boolean endReached;
    /** Number of records known: read ones and stored ones. */
    private int size;
    /** Largest size allowed, -1 for none. */
    private int sizeLimit = -1;
    /**
     * Access order: get moves an entry to the end, so evict starts iterating at the least recently
     * used document.
     */
    private final Map<Integer, MDocument> docs = new LinkedHashMap<>(16, 0.75f, true);

    /** An empty storage that keeps at least {@code cacheCapacity} read documents. */
    public MDocStorage(int cacheCapacity) {
        // At least one read document is always kept.
        this.cacheCapacity = Math.max(1, cacheCapacity);
    }

    public MDocStorage() {
        this(1000);
    }

    public void setCacheCapacity(int n) {
        cacheCapacity = Math.max(1, n);
        evict();
    }

    /** A read error of {@link #setDocSource}, reported by the next {@link #getDoc} that needs the source. */
    private IOException sourceError;

    /**
     * Reads from {@code src} starting at its record {@code start}; the first {@code n} records are read
     * at once (n &lt;= 0 reads none yet). The documents held so far are dropped. A read error here is
     * thrown by the next {@link #getDoc} that needs the source.
     */
    public synchronized void setDocSource(MDocSource src, int start, int n) {
        sourceError = null;
        try {
            setDocSource0(src, start, n);
        } catch (IOException e) {
            // The error is kept rather than thrown. Marking the end stops further reads until the
            // next setDocSource.
            sourceError = e;
            endReached = true;
        }
    }

    private void setDocSource0(MDocSource src, int start, int n) throws IOException {
        // With the same source its position is known (start + sourcePos), so a forward move can
        // skip records. A new source is assumed to be at record 0.
        boolean same = src == source;
        source = src;
        docs.clear();
        size = 0;
        endReached = false;
        if (src == null) {
            this.start = 0;
            sourcePos = 0;
            return;
        }
        int current = same ? this.start + sourcePos : 0;
        this.start = start;
        if (current != start) {
            if (src.isRewindable()) {
                try {
                    src.seekRecord(start, null);
                } catch (EOFException e) {
                    endReached = true;
                }
            } else if (current < start) {
                // A forward-only source is skipped record by record. It stops early when the
                // source ends before start.
                for (int i = current; i < start && !endReached; i++) {
                    endReached = !src.skipRecord();
                }
            } else {
                // Caught in setDocSource and kept as sourceError. The documents and size are
                // already cleared at this point.
                throw new IOException("The source cannot move back to record " + start);
            }
        }
        sourcePos = 0;
        try {
            for (int i = 0; i < n && !endReached; i++) {
                // No monitor is passed, so CancellationException cannot be thrown here.
                readNext(null);
            }
        } catch (CancellationException e) {
            // no monitor: cannot happen
        }
    }

    /** The source the records are read from, or null. */
    public MDocSource getDocSource() {
        return source;
    }

    /** The record of the source where index 0 of this storage is. */
    public int getStart() {
        return start;
    }

    /** The number of documents known (read or stored). */
    public synchronized int getSize() {
        // Reading or storing may raise size past the limit after setSize, so the limit is applied
        // again here.
        return sizeLimit >= 0 ? Math.min(size, sizeLimit) : size;
    }

    /** Limits the number of documents; documents past the limit are dropped. */
    public synchronized void setSize(int n) {
        sizeLimit = Math.max(0, n);
        // Cached documents at or past the limit are dropped so that getDoc cannot return them.
        docs.keySet().removeIf(k -> k >= sizeLimit);
        size = Math.min(size, sizeLimit);
    }

    /** True when the source has no more records (or there is no source). */
    public synchronized boolean isEndReached() {
        return source == null || endReached;
    }

    /** Puts a document at {@code index}, as if it had been read there. */
    public synchronized void storeMainDoc(MDocument doc, int index) {
        docs.put(index, doc);
        // Storing past the known records extends size. The indices in between are read from the
        // source when asked for.
        size = Math.max(size, index + 1);
        evict();
    }

    /**
     * The document at {@code index}, read from the source if needed.
     * @param monitor progress of reading up to the record (may cancel it), or null
     * @param lock the object held while reading, or null for this storage
     * @throws RecordUnavailableException if there is no such record
     * @throws CancellationException if the monitor canceled reading
     */
    public MDocument getDoc(int index, MProgressMonitor monitor, Object lock)
            throws RecordUnavailableException, CancellationException, IOException {
        // The caller's lock is taken first and this storage second. Callers sharing the lock are
        // serialized with each other.
        synchronized (lock != null ? lock : this) {
            return getDoc(index, monitor);
        }
    }

    private synchronized MDocument getDoc(int index, MProgressMonitor monitor)
            throws RecordUnavailableException, CancellationException, IOException {
        if (index < 0 || (sizeLimit >= 0 && index >= sizeLimit)) {
            throw new RecordUnavailableException("No record " + index);
        }
        MDocument d = docs.get(index);
        if (d != null) {
            return d;
        }
        if (source == null) {
            throw new RecordUnavailableException("No record " + index);
        }
        if (sourceError != null) {
            // While a setDocSource error is pending, documents already cached are still returned,
            // but nothing is read.
            throw sourceError;
        }
        // The wanted record lies behind the source position. Only a rewindable source can seek
        // back to it.
        if (index < sourcePos) {
            if (!source.isRewindable()) {
                throw new RecordUnavailableException("Record " + index + " is no longer available");
            }
            source.seekRecord(start + index, monitor);
            sourcePos = index;
            endReached = false;
        }
        // Reads on until index itself is read. d ends as the last document read.
        while (sourcePos <= index && !endReached) {
            d = readNext(monitor);
        }
        // d is null, or the last record read is not index, when the source ended first or nothing
        // could be read.
        if (d == null || sourcePos - 1 != index) {
            throw new RecordUnavailableException("No record " + index);
        }
        return d;
    }

    private MDocument readNext(MProgressMonitor monitor) throws IOException, CancellationException {
        if (monitor != null && monitor.isCanceled()) {
            throw new CancellationException("Reading canceled");
        }
        MDocument d = source.nextDoc();
        if (d == null) {
            endReached = true;
            return null;
        }
        // Keys are indices relative to start, not source record numbers.
        docs.put(sourcePos, d);
        sourcePos++;
        // size is never lowered by reading, so documents stored past sourcePos still count.
        size = Math.max(size, sourcePos);
        if (monitor != null) {
            monitor.setProgressValue(sourcePos);
        }
        evict();
        return d;
    }

    /** Drops the least recently used documents above the capacity, if they can be read again. */
    private void evict() {
        // A forward-only source keeps every document, because an evicted one could not be read
        // again.
        if (source == null || !source.isRewindable()) {
            return;
        }
        var it = docs.entrySet().iterator();
        // Removes entries from the least recently used end until the cache holds at most
        // cacheCapacity.
        while (docs.size() > cacheCapacity && it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
