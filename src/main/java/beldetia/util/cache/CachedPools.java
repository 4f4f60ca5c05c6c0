package beldetia.util.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class maintains a LRU pool cache.
 */
public abstract class CachedPools {
    /** pools of recycled items by key; also serves as the lock for all state changes */
    private Map<Object, List<KeyedPoolItem>> cache = new HashMap<Object, List<KeyedPoolItem>>();

    /** maintains LinkedList struct of keyedPoolItems for LRU access */
    private List<KeyedPoolItem> flatItemList = new LinkedList<KeyedPoolItem>();

    private int maxSize = 1000;

    /**
     * Equality is identity so that list removal deletes this exact entry, not an equal-looking
     * one.
     */
    private class KeyedPoolItem {
        /** to be able to find the KeyedPoolItem's parent pool when LRU recycling this KeyedPoolItem */
        private Object poolKey;
        private Object poolItem;
        private KeyedPoolItem(Object poolKey, Object poolItem) {
            this.poolKey = poolKey;
            this.poolItem = poolItem;
        }

        /**
         * Removes this pool item and an empty parent pool if requested.
         */
        private Object removeFromCache(boolean removeEmptyParentPool) {
            List<KeyedPoolItem> parentPool = cache.get(poolKey);
            // Every item in flatItemList must also be in its key's pool; a mismatch means the two
            // lists diverged.
            if (!parentPool.remove(this)) {
                throw new IllegalStateException(this + " is not contained in " + parentPool);
            }
            // Taking an item leaves an empty pool in the map, while LRU eviction removes the
            // emptied pool.
            if (removeEmptyParentPool && parentPool.size() == 0) {
                cache.remove(poolKey);
            }
            // LinkedList removal is a linear scan, so cost grows with the number of cached items.
            flatItemList.remove(this);
            return poolItem;
        }

        public boolean equals(Object obj) {
            return this==obj;
        }
        public int hashCode() {
            return super.hashCode();
        }
    } // inner class KeyedPoolItem

    /**
     * May return a new or recycled item for the given poolKey.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        Object poolItem = null;
        List<KeyedPoolItem> pool = null;
        synchronized(cache) {
            pool = cache.get(key);
            if (pool == null || pool.size() == 0) {
                // Creation runs while holding the cache lock, so a slow createPoolItem blocks all
                // other callers.
                poolItem = createPoolItem(key);
            } else {
                KeyedPoolItem keyedPoolItem = pool.get(0);
                if (keyedPoolItem == null) {
                    poolItem = createPoolItem(key);
                } else {
                    // The item leaves the cache when handed out and returns only through
                    // recyclePoolItem.
                    poolItem = keyedPoolItem.removeFromCache(false);
                }
            }
        }
        return poolItem;
    }

    /**
     * Recycles the model instance for later use.
     */
    public void recyclePoolItem(Object key, Object poolItem) {
        synchronized(cache) {
            // At most one entry is evicted, which keeps the size within maxSize since each call
            // adds one.
            if ((size() + 1) > maxSize) {
                removeLru();
            }
            List<KeyedPoolItem> pool = cache.get(key);
            if (pool == null) {
                pool = new LinkedList<KeyedPoolItem>();
                cache.put(key, pool);
            }
            KeyedPoolItem keyedPoolItem = new KeyedPoolItem(key, poolItem);
            pool.add(keyedPoolItem);
            // Appending to the tail keeps flatItemList ordered from oldest recycled to newest.
            flatItemList.add(keyedPoolItem);
        }
    }

    /**
     * @param newMaxSize must be greater than zero.
     */
    public void setMaxSize(int newMaxSize) {
        if (newMaxSize < 1) {
            throw new IllegalArgumentException("" + newMaxSize);
        }
        synchronized(cache) {
            maxSize = newMaxSize;
            // Lowering the limit evicts oldest entries immediately until the count fits.
            while (newMaxSize < size()) {
                removeLru();
            }
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * To be implemented.
     *
     * It is invoked synchronously on cache member.
     *
     * @param key identifies the kind of pool to create the item for
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Removes the LRU item from cache assuming LRU logic is already implemented
     * and applied to flatItemList.
     */
    private void removeLru() {
        // The head is the least recently recycled item; the caller keeps size above zero.
        KeyedPoolItem oldest = flatItemList.get(0);
        oldest.removeFromCache(true);
    }

    /** number of recycled items currently held in the cache */
    public int size() {
        return flatItemList.size();
    }


    /***********************************************************************
     * Test cases
     ***********************************************************************/

    private static class CPA extends CachedPools {
        static public CPA cache = new CPA();
        protected Object createPoolItem(Object key) throws Exception {
            return new String(key.toString());
        }
    }

    static public void main(String[] args) throws Exception {
        CPA cache = CPA.cache;
        String key = "First";
        String s = (String) cache.getCreatePoolItem(key);
        trace("Got " + s);
        String s1 = (String) cache.getCreatePoolItem(key);
        trace("Got " + s1);
        String s2 = (String) cache.getCreatePoolItem("Second");
        trace("Got " + s2);
        String s3 = (String) cache.getCreatePoolItem("Second");
        trace("Got " + s3);
        cache.recyclePoolItem("Second", s3);
        cache.recyclePoolItem("Second", s2);
        cache.recyclePoolItem(key, s);
        cache.recyclePoolItem(key, s1);
        // With four recycled items and a limit of two, the two oldest "Second" items are evicted.
        cache.setMaxSize(2);
        cache.printSize();
        // now test LRU
        s2 = (String) cache.getCreatePoolItem("Second");
        trace("Got " + s2);
        s1 = (String) cache.getCreatePoolItem(key);
        trace("Got " + s1);
        cache.recyclePoolItem("First", s1);
        cache.recyclePoolItem("Second", s2);
        cache.setMaxSize(2);
        cache.printSize();
    }

    public void printSize() {
        trace(getClass().getName() + ": size=" + size());
    }

    private static void trace(String message) {
        System.err.println(message);
    }
}
