package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Property holding an ordered map of named properties.
 */
public class MHashProp extends MProp {

    private static final long serialVersionUID = -6113402318417208713L;

    /**
     * get(int) and getKey(int) index by insertion order. Setting an existing key again keeps its
     * place.
     */
    private final LinkedHashMap<String, MProp> map = new LinkedHashMap<>();

    /**
     * Sets the element with the given key; a null value removes it. A new key is appended at
     * the end.
     */
    public void set(String key, MProp p) {
        if (p == null) {
            map.remove(key);
        } else {
            map.put(key, p);
        }
    }

    public MProp get(String key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    /**
     * Returns the key of the i-th element.
     */
    public String getKey(int i) {
        // Copies all keys on each call, so one lookup costs O(n). Throws IndexOutOfBoundsException
        // unless 0 <= i < size().
        return keys().get(i);
    }

    /**
     * Returns the i-th element.
     */
    public MProp get(int i) {
        return map.get(getKey(i));
    }

    private List<String> keys() {
        return new ArrayList<>(map.keySet());
    }

    @Override
    public String getPropType() {
        return "hash";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Returns the map from keys to the elements (not a copy).
     */
    @Override
    public Object getPropValue() {
        return map;
    }

    @Override
    public MProp cloneProp() {
        MHashProp h = new MHashProp();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            // Values are never null, because set() removes on null. Each one is cloned, so the
            // copy shares no elements.
            h.map.put(e.getKey(), e.getValue().cloneProp());
        }
        return h;
    }

    /**
     * Returns the elements as "[key=value], [key=value]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Elements appear in insertion order, e.g. "[a=1], [b=x]".
            sb.append('[').append(e.getKey()).append('=').append(e.getValue()).append(']');
        }
        return sb.toString();
    }
}
