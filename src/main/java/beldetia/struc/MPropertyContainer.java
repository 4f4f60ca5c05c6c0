package beldetia.struc;

import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MByteArrayProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered map from property names to {@link MProp} values. Keys keep their insertion order;
 * setting an existing key keeps its position, while removing and setting it again moves it to
 * the end.
 */
public class MPropertyContainer implements Cloneable, Serializable {

    private static final long serialVersionUID = -1316342740935419282L;

    private LinkedHashMap<String, MProp> map = new LinkedHashMap<>();

    /**
     * Sets a property. A null value removes the key.
     */
    public void set(String key, MProp p) {
        // Removing instead of storing null keeps get() from returning null for a present key and
        // keeps clone() from calling cloneProp on null.
        if (p == null) {
            map.remove(key);
        } else {
            map.put(key, p);
        }
    }

    /**
     * Returns the property with the given key, or null. The key is matched ignoring case when
     * no key is written exactly so (SDF field filters look fields up in lower case).
     */
    public MProp get(String key) {
        // Exact match first; all keys are scanned only on a miss. With several keys that differ
        // only in case, the first in insertion order wins.
        MProp p = map.get(key);
        if (p == null) {
            for (Map.Entry<String, MProp> e : map.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
        }
        return p;
    }

    /**
     * Removes every entry whose value is the given property object.
     */
    public void remove(MProp p) {
        // Compares by identity, not equals(), and removes every key sharing that object;
        // Iterator.remove avoids a ConcurrentModificationException.
        for (Iterator<MProp> it = map.values().iterator(); it.hasNext();) {
            if (it.next() == p) {
                it.remove();
            }
        }
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    /**
     * Returns the i-th key in insertion order.
     */
    public String getKey(int i) {
        // Walks i entries, so this costs O(i); an i of size() or more makes the iterator throw
        // NoSuchElementException.
        Iterator<String> it = map.keySet().iterator();
        for (int k = 0; k < i; ++k) {
            it.next();
        }
        return it.next();
    }

    /**
     * Returns the keys in insertion order.
     */
    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    /**
     * Returns the properties in key order, in a new list, so the container may be changed while
     * the list is iterated.
     */
    public List<MProp> getPropList() {
        return new ArrayList<>(map.values());
    }

    /**
     * Returns the value of a property as a Java object (see {@link MProp#getPropValue()}), or
     * null if there is no such key.
     */
    public Object getObject(String key) {
        MProp p = get(key);
        return p != null ? p.getPropValue() : null;
    }

    /**
     * Sets a property from a Java object, choosing the property type by the class of the value:
     * String, Boolean, Integer (Short, Byte), Double (Float and other non-integral numbers),
     * Molecule, int[], double[], byte[] or MProp; other objects (Long too) are stored in an
     * {@link MObjectProp}. A null value removes the key.
     */
    public void setObject(String key, Object o) {
        set(key, toProp(o));
    }

    /**
     * Returns the value of a property as a string, or null if there is no such key. Molecules
     * are exported in their input format (MRV if unknown).
     */
    public String getString(String key) {
        MProp p = get(key);
        if (p == null) {
            return null;
        }
        // String values are returned as stored; other types go through convertToString with the
        // default format.
        return p instanceof MStringProp ? ((MStringProp) p).stringValue() : p.convertToString(null, 0);
    }

    /**
     * Sets a string property. A null value removes the key.
     */
    public void setString(String key, String s) {
        set(key, s != null ? new MStringProp(s) : null);
    }

    /**
     * Returns a copy whose properties are copied too.
     */
    @Override
    public MPropertyContainer clone() {
        MPropertyContainer c;
        try {
            // Cannot fail because this class implements Cloneable.
            c = (MPropertyContainer) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        // The shallow copy shares the map; a new map with cloned values keeps edits to either
        // container from reaching the other.
        c.map = new LinkedHashMap<>();
        for (Map.Entry<String, MProp> e : map.entrySet()) {
            c.map.put(e.getKey(), e.getValue().cloneProp());
        }
        return c;
    }

    private static MProp toProp(Object o) {
        // A null result makes set() remove the key.
        if (o == null || o instanceof MProp) {
            return (MProp) o;
        } else if (o instanceof String) {
            return new MStringProp((String) o);
        } else if (o instanceof Boolean) {
            return new MBooleanProp((Boolean) o);
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return new MIntegerProp(((Number) o).intValue());
        } else if (o instanceof Number && !(o instanceof Long) && !(o instanceof java.math.BigInteger)) {
            return new MDoubleProp(((Number) o).doubleValue());
        } else if (o instanceof Molecule) {
            return new MMoleculeProp((Molecule) o);
        } else if (o instanceof int[]) {
            return new MIntegerArrayProp((int[]) o);
        } else if (o instanceof double[]) {
            return new MDoubleArrayProp((double[]) o);
        } else if (o instanceof byte[]) {
            return new MByteArrayProp((byte[]) o);
        }
        return new MObjectProp(o);
    }
}
