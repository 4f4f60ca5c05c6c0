package com.beldetia.convoy;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of FilterNode that removes packets whose data has already
 * passed, i.e. filters out duplicated data.
 *
 * @param <T> The type of the data which is held by the packets passing through
 * the graph.
 */
public class DuplicateFilterNode<T> extends FilterNode<T> {

    /**
     * Any packet carrying this key clears the cache after that packet itself is checked.
     */
    public static final String CLEAR_CACHE_PROPERTY = DuplicateFilterNode.class
            .getName() + "_clearCache";

    /**
     * Cache interface for filtering duplicates.
     */
    protected static interface Cache<T> {

        /**
         * Checks if contains item in the cache and adds the item to the cache if it's not present.
         * @param item the item to check and cache
         * @return true if item not in cache
         */
        boolean checkAndCache(T item);

        /**
         * Clears the cache.
         */
        void clearCache();
    }

    private static class CacheImpl<T> implements Cache<T> {

        private final Set<T> cache;

        public CacheImpl() {
            cache = new HashSet<T>();
        }

        @Override
        public synchronized boolean checkAndCache(T item) {
            // A set add returns false for an item already present, which marks a duplicate.
            return cache.add(item);
        }

        @Override
        public synchronized void clearCache() {
            cache.clear();
        }
    }

    private static class DuplicateFilter<T> implements Filter<T> {

        private final Cache<T> cache;

        public DuplicateFilter(final Cache<T> cache) {
            this.cache = cache;
        }

        @Override
        public boolean isAllowed(Packet<T> packet) {
            // Equality of the data is by equals and hashCode; null data passes the first time
            // only.
            return cache.checkAndCache(packet.getData());
        }
    }
    private final Cache<T> cache;

    /**
     * Creates a new DuplicateFilterNode with the given data type. If two
     * packets contain the same data, only the one reaching the node first is
     * passes through. Other will be filtered out. In order to clear this cache, a
     * packet must arrive with a property with key `CLEAR_CACHE_PROPERTY`
     *
     * @param dataType
     *            Type of data which is held by the packets.
     */
    public DuplicateFilterNode(final Class<T> dataType) {
        this(new InputPort<T>("input", dataType), new OutputPort<T>("output",
                dataType), new SimplePullStrategy(),new CacheImpl<T>());
    }

    /**
     * Creates a new DuplicateFilterNode with the given input and output
     * port. If two packets contain the same data, only the one reaching the node
     * first is passes through. Other will be filtered out. In order to clear
     * this cache, a packet must arrive with a property with key
     * `CLEAR_CACHE_PROPERTY`
     *
     * @param inputPort
     *            The node's input port.
     * @param outputPort
     *            The node's output port.
     * @param pullStrategy
     *            The node's pull strategy.
     * @param cache The node's cache for filtering.
     */
    public DuplicateFilterNode(final InputPort<T> inputPort,
            final OutputPort<T> outputPort, final PullStrategy pullStrategy, 
            final Cache<T> cache) {

        super(inputPort, outputPort, new DuplicateFilter<T>(cache), pullStrategy);
        this.cache = cache;
    }

    @Override
    protected Payload processNode(final Payload obj) {
        final Payload result = new Payload(getOutputPort().getId());
        for (Packet<?> packet : obj.drain()) {
            // The end packet always passes so downstream nodes can finish.
            if (EndPacket.getInstance().equals(packet)
                    || filter.isAllowed((Packet<T>) packet)) {
                result.push(packet);
            }
            if (packet.getPropertyKeys().contains(CLEAR_CACHE_PROPERTY)) {
                clearCache();
            }
        }
        return result;
    }

    /**
     * Clears the cache. When filtering further items, all items will be treated
     * as new ones.
     */
    public void clearCache() {
        cache.clearCache();
    }
}
