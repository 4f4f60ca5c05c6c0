/*
 * Keeps records in a HashMap keyed by K and guards every access except toString with a lock on
 * that map, so single reads and writes from different threads do not interleave. Subclasses fix
 * the key and record types, and Entry pairs one key with its record for display.
 */
package beldetia.util.storage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Synchronized key-value storage of records.
 *
 */
public abstract class Storage<K, V> {

    /**
     * Created once in the constructor and never replaced, so it serves as the lock object for
     * every synchronized block.
     */
    private HashMap<K, V> storage;

    public Storage() {
        this.storage = new HashMap<K, V>();
    }

    public V getRecord(K key) {
        synchronized (storage) {
            return storage.get(key);
        }
    }

    public void putRecord(K key, V record) {
        synchronized (storage) {
            storage.put(key, record);
        }
    }

    /**
     * Copies every entry of the given storage into this one; a key already present takes the
     * incoming record, and a null argument throws.
     */
    public void putAllRecord(Storage<K, V> storage) {
        synchronized (this.storage) {
            this.storage.putAll(storage.storage);
        }
    }

    public int getSize() {
        synchronized (storage) {
            return storage.size();
        }
    }

    public boolean isEmpty() {
        synchronized (storage) {
            return storage.isEmpty();
        }
    }

    public void clear() {
        synchronized (storage) {
            storage.clear();
        }
    }

    public void remove(K key) {
        synchronized (storage) {
            storage.remove(key);
        }
    }

    public boolean containsKey(K key) {
        synchronized (storage) {
            return storage.containsKey(key);
        }
    }

    /**
     * The wrapper is a live view of the map, so later puts and removes show through it while
     * writes through it are refused.
     */
    public Collection<V> getRecords() {
        synchronized (storage) {
            return Collections.unmodifiableCollection(storage.values());
        }
    }

    public Set<K> getKeys() {
        synchronized (storage) {
            return Collections.unmodifiableSet(storage.keySet());
        }
    }

    @Override
    public String toString() {
        return storage.toString();
    }

    /**
     * toString shows only the key, so a null key throws there.
     */
    protected class Entry {

        private K key;
        private V record;

        public Entry(K key, V record) {
            this.key = key;
            this.record = record;
        }

        public K getKey() {
            return key;
        }

        public V getRecord() {
            return record;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }

}
