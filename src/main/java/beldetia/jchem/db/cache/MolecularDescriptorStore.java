/*
 * Caches descriptor data per descriptor name as lists indexed by cache index, loading each list
 * lazily from an iterator of index entries the first time it is requested. The concurrent map and
 * a memoized supplier let concurrent callers share one supplier per name. During a load, every
 * entry adds an estimate to a running byte count, and the owning cache is asked to enforce its
 * space limits. A failure aborts the load. reset drops all lists and zeroes the count.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.SupplierException;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolecularDescriptorStore {
    private static final Logger LOGGER = Logger.getLogger(MolecularDescriptorStore.class.getName());

    /**
     * Estimated bytes held by all loaded lists; it grows per entry during loads and returns to
     * zero only in reset.
     */
    private long storeSize = 0;

    public static final String DESCRIPTOR_CACHING_ENABLING_PROPERTY = "descriptor.caching.enabled";
    public static final String DESCRIPTOR_ENABLING_PROPERTY_DEFAULT = "false";

    /**
     * Maps descriptor name to a memoized supplier, so a list is built only when first read.
     */
    private ConcurrentHashMap<String, Supplier<List<DescriptorWithId>>> descriptorStore = new ConcurrentHashMap<String, Supplier<List<DescriptorWithId>>>();

    private JChemCache myJchemCache;

    public MolecularDescriptorStore(JChemCache jChemCache) {
        this.myJchemCache = jChemCache;
    }

    public void reset() {
        descriptorStore.clear();
        storeSize = 0;
    }

    public Iterator<DescriptorWithId> getDescriptorData(
            final String descriptorName,
            final Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            final Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        List<DescriptorWithId> descriptorList = getDescriptorDataList(descriptorName, iteratorProvider, cdId2IndexConverter);
        return descriptorList.iterator();
    }

    private List<DescriptorWithId> getDescriptorDataList(
            final String descriptorName,
            final Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            final Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        Supplier<List<DescriptorWithId>> supplierToUse = descriptorStore.get(descriptorName);
        if (supplierToUse == null) {
            Supplier<List<DescriptorWithId>> newSupplier = createMdDataCacheSupplier(iteratorProvider, cdId2IndexConverter);
            // If two threads miss at once, both build a supplier but only the first one stored is
            // used; since memoize is lazy, the discarded one never loads anything.
            Supplier<List<DescriptorWithId>> oldSupplier = descriptorStore.putIfAbsent(descriptorName, newSupplier);
            supplierToUse = oldSupplier == null ? newSupplier : oldSupplier;
        }

        // The first get on a supplier runs the load; later calls return the same list.
        return supplierToUse.get();
    }

    private Supplier<List<DescriptorWithId>> createMdDataCacheSupplier(
            final Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            final Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        Supplier<List<DescriptorWithId>> supplier = new Supplier<List<DescriptorWithId>>() {
            @Override
            public List<DescriptorWithId> get() {
                return calculateDescriptorWithIdList(iteratorProvider, cdId2IndexConverter);
            }
        };

        // Memoizing makes the list computed on the first get and reused for every later call.
        return Suppliers.memoize(supplier);
    }

    private List<DescriptorWithId> calculateDescriptorWithIdList(Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider, final Function<Integer, Integer> cdId2IndexConverter) {
        try {
            CloseableExIterator<MolIndexEntry, PersistenceException> iterator = iteratorProvider.get();
            try {
                List<DescriptorWithId> newList = new ArrayList<>();
                while (iterator.hasNext()) {
                    MolIndexEntry entry = iterator.next();
                    Integer cacheIndex = cdId2IndexConverter.apply(entry.getCdId());
                    while (cacheIndex >= newList.size()) newList.add(null);
                    DescriptorWithId descriptor = new DescriptorWithId(cacheIndex, entry.getMdData());
                    newList.set(cacheIndex, descriptor);
                    increaseStoreSize(descriptor);
                }

                return newList;
            } finally {
                // Closes the iterator whether the loop finishes or throws.
                iterator.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception caught", e);
            throw new SupplierException(e);
        }
    }

    private void increaseStoreSize(DescriptorWithId descriptor) {
        final int OBJECT_ARRAY_HEADER_SIZE = 24;
        final int CACHE_INDEX_SIZE = 4;
        final int REFERENCE_SIZE = 8;
        // rough per-entry estimate: data bytes, two headers, the cache index and the list reference
        storeSize += descriptor.descriptorData.length + 2 * OBJECT_ARRAY_HEADER_SIZE + CACHE_INDEX_SIZE + REFERENCE_SIZE;
        // Checked after each entry so a load stops as soon as the cache cannot stay within its
        // limits.
        if (!myJchemCache.ensureSpaceConstraints()) {
            throw new RuntimeException("unable to load descriptor into memory");
        }
    }

    public long getEstimatedSize() {
        return storeSize;
    }

    public DescriptorWithId getSingleDescriptorData(int idx, String descriptorName, Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider, Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        List<DescriptorWithId> descriptorDataList = getDescriptorDataList(descriptorName, iteratorProvider, cdId2IndexConverter);
        // idx is a position in the list; a padded slot yields null, and an index past the end
        // throws IndexOutOfBoundsException.
        return descriptorDataList.get(idx);
    }
}
