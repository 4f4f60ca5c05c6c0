/*
 * Hands out target collection entries to consumers from a single shared iterator over all entries
 * with the named descriptor data. Each take() call locks the iterator, so concurrent callers get
 * disjoint batches in iteration order. Once the data runs out, the iterator is closed once and
 * every later call returns a batch holding only the POISON marker.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class SerialTargetCollectionEntryQueue extends EquallyDividedTargetCollectionEntryQueue {

    private CloseableExIterator<MolIndexEntry, PersistenceException> iterator;
    /**
     * Batch size for take(); with 1, each batch holds exactly one entry, and with 3 it holds the
     * first entry plus up to two more.
     */
    int packageSize = 1;
    private boolean closed;

    /**
     *
     * @param targetCollection
     * @param descriptorName
     * @throws PersistenceException
     */
    public SerialTargetCollectionEntryQueue(TargetCollection targetCollection, String descriptorName
    ) throws PersistenceException {
        super(targetCollection, 1, 1, null);
        iterator = targetCollection.getAllDataWithMd(descriptorName);
    }

    @Override
    public Iterable<MolIndexEntry> take() throws InterruptedException {
        synchronized (iterator) {
            try {
                // After closing, hasNext is never called again, so a closed iterator is not
                // touched.
                if (!closed && iterator.hasNext()) {
                    final ArrayList<MolIndexEntry> list = Lists.newArrayList(iterator.next());
                    for (int i = packageSize - 1; iterator.hasNext() && i > 0; --i) {
                        list.add(iterator.next());
                    }
                    return list;
                } else {
                    if (!closed) {
                        closed = true;
                        iterator.close();
                    }
                    return Lists.newArrayList(ContextFactory.POISON);
                }
            } catch (PersistenceException e) {
                // On a read failure the iterator is closed before rethrowing, and any close
                // failure is attached to the original exception as suppressed. The exception is
                // wrapped because take() only declares InterruptedException.
                if (!closed) {
                    closed = true;
                    try {
                        iterator.close();
                    } catch (Exception suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw new RuntimeException(e);
            }
        }
    }

}
