package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The result structures of a plugin as a document source: the documents (or molecules) that the
 * plugin's iterator gives, at most a given number of them. Documents read once are kept, so the
 * source can be rewound.
 */
public class PluginMDocSource extends MDocSource {

    private final Iterator<?> iterator;
    private final int count;
    private int limit;
    /**
     * Every document read is kept here, which is what lets the seek methods go back.
     */
    private final List<MDocument> docs = new ArrayList<MDocument>();
    private int pos = 0;
    private boolean end = false;

    /**
     * @param iterator gives the results as {@link MDocument}s or {@link Molecule}s; null ends them
     * @param count    the number of results
     */
    public PluginMDocSource(Iterator<?> iterator, int count) {
        this.iterator = iterator;
        this.count = count;
        this.limit = count;
    }

    /** Reads at most n results. */
    public void limitRecordCount(int n) {
        limit = n;
        // If the new limit is already reached, the end is marked at once; documents already kept
        // can still be revisited.
        if (docs.size() >= n) {
            end = true;
        }
    }

    @Override
    public MDocument nextDoc() throws IOException {
        if (pos < docs.size()) {
            return docs.get(pos++);
        }
        // Once end is set, nothing more is taken from the iterator, even if a later call raises
        // the limit.
        if (end || docs.size() >= limit || !iterator.hasNext()) {
            end = true;
            return null;
        }
        Object o = iterator.next();
        // A null element ends the results before the announced count.
        if (o == null) {
            end = true;
            return null;
        }
        // An element that is not an MDocument must be a Molecule, or the cast fails.
        MDocument doc = o instanceof MDocument ? (MDocument) o : new MDocument((Molecule) o);
        docs.add(doc);
        pos++;
        return doc;
    }

    @Override
    public boolean skipRecord() throws IOException {
        return nextDoc() != null;
    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void seekRecord(int k, MProgressMonitor pmon) throws IOException {
        // A seek beyond the documents read so far reads on until k or the end; at the end, pos
        // stays at the number read.
        pos = Math.min(k, docs.size());
        while (pos < k && nextDoc() != null) {
            // reads forward to record k
        }
    }

    @Override
    protected void seekVisitedRecord(int k) throws IOException {
        pos = Math.min(k, docs.size());
    }

    @Override
    public boolean isEndReached() {
        return end;
    }

    @Override
    public int getRecordCount() {
        // The count of records up to the current position, not the total.
        return pos;
    }

    /**
     * The number of results: the announced count (at most the limit) until the end is reached,
     * then the number read. The result displays size their cells by it before reading.
     */
    @Override
    public int getRecordCountMax() {
        // Example: count 10, limit 5 and 2 read give 5 until the end; once the end is reached with
        // 4 read, they give 4.
        return end ? docs.size() : Math.max(docs.size(), Math.min(count, limit));
    }

    @Override
    public int estimateNumRecords() {
        return getRecordCountMax();
    }

    /** The number with at most two decimals, for labels. */
    public String format(double x) {
        // Locale.US makes the decimal mark a '.' under any default locale; 2.456 gives "2.46" and
        // 3.0 gives "3".
        DecimalFormat f = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return f.format(x);
    }
}
