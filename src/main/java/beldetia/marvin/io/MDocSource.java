package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class to read multiple documents from a source.
 */
public abstract class MDocSource implements Iterable<Molecule>, Closeable {

private boolean iteratorCreated = false;

/**
 * Returns the next document.
 * @return the next document, or null at the end of the source
 */
public abstract MDocument nextDoc() throws IOException;

/**
 * Closes this MDocSource. The default implementation does nothing.
 */
@Override
public void close() throws IOException {
}

/**
 * Returns the label assigned to document number {@code k}.
 * By default this is {@code k + 1}; derived classes may override it.
 * @param k Ordinal number of the document (starting from 0).
 * @param doc Document
 * @return Document label.
 */
public String getDocLabel(int k, MDocument doc) {
    return String.valueOf(k + 1);
}

public abstract boolean skipRecord() throws IOException; 
public abstract boolean isRewindable();

public abstract void seekRecord(int pos, MProgressMonitor pmon) throws EOFException, IOException;

/**
 * Seek to the record that is at a certain fraction between the start and end
 * of the logical range of the current set of molecules, and base the choice 
 * of the record on the grid size. If the fraction lies beyond the visited records,
 * then skip records from the maximum visited record towards the record denoted
 * by the fraction.
 * @param q a value between 0.0 and 1.0 
 * @param start index of the first record of range (0-based)
 * @param n size of range (0 means to the end) 
 * @param ncols number of columns in the grid
 * @param pmon Progress Monitor to provide feedback about the progress for lengthy readings
 * @throws IOException
 */
public final void seekRecordAtFraction(double q, int start, int n, int ncols, 
                                       MProgressMonitor pmon) throws IOException {
    int max;
    // Once the end has been reached the record count is exact, so the target is computed directly
    // and no skipping is needed.
    if (isEndReached()) {
        int m;
        if (n == 0) 
            m = getRecordCountMax();
        else
            m = Math.min(getRecordCountMax(), start + n);
        
        // Number of grid rows in the range, rounded up, times q, truncated to a row start.
        // Example: start 0, m 25, ncols 4 gives 7 rows; q 0.5 gives row 3, so k is 12.
        int k = start + (int)(q * (m - start + ncols - 1) / ncols) * ncols;
        // When q is 1 the rounding up can point past the last record; clamp to the record count.
        if (k > m) 
            k = m;
        
        seekRecord(k, pmon);
        return;
    }
    // Seeking to the very end of an open-ended range reads the whole source forward.
    if (q == 1 && n == 0) {
        getRecordCount();
        seekForward(Integer.MAX_VALUE, pmon, 0, null);
        return;
    }

    if (n == 0) {
        max = estimateNumRecords() - start;
    } else {
        max = Math.min(estimateNumRecords() - start, n);
    }

    // Estimated target, aligned to the start of a grid row. It depends on estimateNumRecords, so
    // it is recomputed as reading refines the estimate.
    int k = start + (int)(q * max / ncols) * ncols;

    // Visited records can be reached directly without skipping.
    if (k < getRecordCountMax()) {
        // the target has already been visited
        seekRecord(k, null);
        return;
    }

    // continue from the last visited record
    seekRecord(getRecordCountMax(), null);

    // Records already covered in the range, used as the starting point of the progress bar.
    int min = getRecordCount() - start;

    if (pmon != null) {
        // Progress in tenths of a percent, so 1000 * min / max of 375 prints as "37.5". With max 0
        // the start is taken as 0.
        int start1000 = max == 0 ? 0 : 1000 * min / max;
        int end1000 = (int)(1000 * q);

        String starts = q == 0 ? "0" : (start1000/10 + "." + (start1000%10));
        String ends = q == 1 ? "100" : (end1000/10 + "." + (end1000%10));

        pmon.initProgressMonitor("Reading records " + starts + "%-" + ends + "%",
                                 start + min, k);
    }

    // skip a row at a time until the target record is reached or the source ends
    boolean r = true;
    // Ends when skipRecord reports the end of the source, when the target is met, or when the
    // monitor is canceled.
    while (r) {
        // Skips to the end of the current grid row. Example: ncols 4 and 6 records read past start
        // gives nskip 2.
        int nskip = ncols - (getRecordCount() - start) % ncols;
        for (int i = 0; i < nskip && r; i++) {
            r = skipRecord();
        }

        if (n == 0) {
            max = estimateNumRecords() - start;
        } else {
            max = Math.min(estimateNumRecords() - start, n);
        }
        // The estimate may have grown while skipping, so the target is recomputed after each row.
        k = start + (int)(q * max / ncols) * ncols; // k changed: check
        if (pmon != null) {
            pmon.setMaximum(k);
            pmon.setProgressValue(getRecordCount());

            if (pmon.isCanceled())
                return;
        }
        // Stops once the target is reached. If it was overshot because the estimate shrank,
        // rewindable sources step back to it.
        if (k == getRecordCount()) {
            break; // OK
        } else if (k < getRecordCount()) {
            if (isRewindable())
                seekRecord(k, null);
            break;
        }
    }

    if (pmon != null) {
        pmon.setMaximum(getRecordCount());
    }
}

protected abstract void seekVisitedRecord(int k) throws IOException;

/* <p>Seek forward to the record id, then return it. If the record has been
 * visited before, then seek to it directly. If not, then skip forward.
 * @param updater callback object to update the size parameter(s) in a lengthy reading
 */
public final int seekForward(int k, MProgressMonitor pmon, int dt, Runnable updater) throws IOException {
    int k2;

    // Rewindable sources jump straight to visited records and only skip past the highest visited
    // one. Other sources can only skip onward from the current position.
    if (isRewindable()) {
        if (k <= getRecordCountMax()) {
            seekVisitedRecord(k);
            k2 = k;
        } else {
            seekVisitedRecord(getRecordCountMax());

            k2 = skipRecords(getRecordCountMax(), k, pmon, dt, updater);
        }
    } else {
        k2 = skipRecords(getRecordCount(), k, pmon, dt, updater);
    }

    return k2;
}

/**
 * Skips from start toward end and returns the position reached: end, the position where the source
 * ran out, or the position where the monitor was canceled. Monitor calls are made on the event
 * dispatch thread.
 */
protected final int skipRecords(final int start, final int end, final MProgressMonitor pmon, int dt, final Runnable updater) throws IOException {

    if (pmon != null) {
        if (pmon.isCanceled()) {
            return start;
        } else if (EventQueue.isDispatchThread()) {
            // Integer.MAX_VALUE means read to the end, so the estimate serves as the maximum.
            if (end == Integer.MAX_VALUE) {
                int max = estimateNumRecords();
                pmon.initProgressMonitor("Reading records " + (start+1) + "-...", start, max);
            } else {
                pmon.initProgressMonitor("Reading records " + (start+1) + "-" + (end+1), start, end);
            }
        } else {
            final int fstart = start;
            final int fend = end;
            try {
                // invokeAndWait must not be called from the dispatch thread itself, which is why
                // that case is handled separately above.
                EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            if (pmon.isCanceled()) {
                                return;
                            }
                            if (fend == Integer.MAX_VALUE) {
                                int max = estimateNumRecords();
                                pmon.initProgressMonitor("Reading records " + (fstart+1) + "-...", fstart, max);
                            } else {
                                pmon.initProgressMonitor("Reading records " + (fstart+1) + "-" + (fend+1), fstart, fend);
                            }
                        }
                    });
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
    }

    // progress is updated every npm records; npm adapts to the elapsed time
    int ipm = 0;
    int npm = 1;
    long tpm0 = System.currentTimeMillis();

    // skip records until the end position,
    // but stop at EOF

    if (pmon != null && pmon.isCanceled()) {
        return start;
    }

    int prevmax = getRecordCountMax();
    long prev_size_update_time = System.currentTimeMillis();
    boolean size_update_needed = false;

    for (int i = start; i < end; i++) {
        if (skipRecord()) { // there is still molecule to read
            // Calls updater at most once per dt milliseconds while the visited maximum grows. A
            // skipped call is remembered and made before returning.
            if (updater != null && getRecordCountMax() != prevmax) { // if the max record count has changed since last update
                long t = System.currentTimeMillis();
                if (t - prev_size_update_time >= dt) { // if enough time passed since last update
                    updater.run();
                    prevmax = getRecordCountMax();
                    prev_size_update_time = t;
                    size_update_needed = false;
                } else {
                    size_update_needed = true; // later
                }
            }
            if (pmon != null) {
                ipm++;
                // Doubles npm when the updates come less than 50 ms apart and halves it when they
                // are over 100 ms apart. This keeps monitor calls roughly in that range however
                // fast records are skipped.
                if (ipm >= npm) {
                    int max = estimateNumRecords();
                    if (EventQueue.isDispatchThread()) {
                        pmon.setMaximum(max);
                        pmon.setProgressValue(i);
                    } else {
                        try {
                            final int j = i;
                            final int fmax = max;
                            EventQueue.invokeAndWait(new Runnable() {
                                    public void run() {
                                        pmon.setMaximum(fmax);
                                        pmon.setProgressValue(j);
                                    }
                                });
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } catch (InvocationTargetException ex) {
                            ex.printStackTrace();
                        }
                    }

                    long tpm1 = System.currentTimeMillis();

                    ipm = 0;
                    if (tpm1 - tpm0 < 50) {
                        npm *= 2;
                    } else if (tpm1 - tpm0 > 100) {
                        npm = npm > 1 ? npm/2 : 1;
                    }
                    tpm0 = tpm1;
                }
                if (pmon.isCanceled()) {
                    if (size_update_needed && updater != null) {
                        updater.run();
                    }
                    return i;
                }
            }
        } else {
            if (size_update_needed && updater != null) {
                updater.run();
            }
            if (pmon != null) {
                // At end of source the final position becomes the monitor maximum.
                pmon.setMaximum(i);
            }
            return i;
        }
    }

    if (size_update_needed && updater != null) {
        updater.run();
    }
    if (pmon != null) {
        if (EventQueue.isDispatchThread()) {
            pmon.setProgressValue(pmon.getMaximum());
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            pmon.setProgressValue(pmon.getMaximum());
                        }
                    });
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
    }

    return end;
}

public abstract boolean isEndReached();

/**
 * <p>Returns the number of documents read so far
 * @return current document number, 0 if no documents were read
 */
public abstract int getRecordCount();

/**
 * <p>Returns the highest record count visited so far.
 * @return maximum visited document number, 0 if no documents were read
 */
public abstract int getRecordCountMax();

/**
 * <p>Estimates the number of records in the source.
 * @return estimated number of documents
 */
abstract public int estimateNumRecords();


@Override
public Iterator<Molecule> iterator() {
    return getMoleculeIterator();
}

/**
 * Returns a MoleculeIterator to iterate through the source.
 * <BR>
 * Only one MoleculeIterator can be created for an MDocSource, otherwise an
 * UnsupportedOperationException is thrown.
 */
public final MoleculeIterator getMoleculeIterator() {
    // A second iterator would share the same read position as the first. Creating one is rejected
    // even if the first iterator is exhausted.
    if (iteratorCreated) {
        throw new UnsupportedOperationException("Only one iterator can be created for one MolImporter");
    }
    iteratorCreated = true;
    return new MyMoleculeIterator();
}

class MyMoleculeIterator implements MoleculeIterator {

    Molecule nextMolecule = null;
    Throwable throwable = null;
    double progress;

    public MyMoleculeIterator() {
        // Reads one document ahead so hasNext can answer without reading.
        this.readNext();
    }

    public Molecule next() {
        Molecule m = nextMolecule;
        // A read failure is reported by this next call. The iterator then reads past it, so
        // iteration can go on.
        if (this.throwable != null) {
            String message = this.throwable.getMessage();
            Throwable cause = this.throwable;
            this.throwable = null;
            this.readNext();
            RuntimeException exception = new NoSuchElementException("Cannot read next molecule: "+message);
            exception.initCause(cause);
            throw exception;
        }
        this.readNext();
        return m;
    }

    /**
     * Errors from nextDoc are stored instead of thrown, so the failure surfaces at next.
     */
    private void readNext() {
        MDocument d = null;
        try {
            d = nextDoc();
        } catch(Throwable t) {
            throwable = t;
            return;
        }
        if (d != null) {
            this.nextMolecule = (Molecule)d.getMainMoleculeGraph();
            int pos = getRecordCount();
            int all = estimateNumRecords();
            // Records read before this one, as a fraction of the estimate. The result is 0 when
            // the estimate is 0.
            progress = (all != 0) ? (double)(pos - 1) / (double)(all) : 0;
        } else {
            nextMolecule = null;
            progress = 1.0;
        }
    }

    public boolean hasNext() {
        if (nextMolecule != null || this.throwable != null) {
            return true;
        } else {
            try {
                // Exhaustion closes the source and ignores close failures. Every hasNext call
                // after the end closes it again.
                close();
            } catch(IOException e) {
            }
            return false;
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public Throwable getThrowable() {
        return throwable;
    }

    public double estimateProgress() {
        return progress;
    }
}

}
