package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to the list of values put under it, in the order they were put.
 */
public class MultiMap<K, V> {

    /**
     * Not synchronized. HashMap allows a null key.
     */
    private final Map<K, List<V>> map = new HashMap<>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>(2)).add(value);
    }

    /** The values of the key; an empty list if it has none. */
    public List<V> get(K key) {
        List<V> l = map.get(key);
        // The view is read-only but live: later puts under the key show through it.
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }
}
