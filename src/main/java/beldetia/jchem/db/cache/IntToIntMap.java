/*
 * Int-to-int map built on a hash map that also estimates its own memory use. Keys and values are
 * copied into new IntVectors on request. A missing key reads as -1, which is why put asserts
 * non-negative values: a stored -1 could not be told apart from an absent key.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;

import gnu.trove.iterator.TIntIntIterator;

/**
 * Acts as a replacement of Map<Integer, Integer> that holds int values.
 */
class IntToIntMap {

    private static final int NO_ENTRY_KEY = -1;
    private static final int NO_ENTRY_VALUE = -1;
    private static final int DEFAULT_CAPACITY = 1000;
    private TIntIntHashMapMemEstimate intIntMap;

    public IntToIntMap() {
        // Starts with room for 1000 entries and a 0.5 load factor.
        this.intIntMap = new TIntIntHashMapMemEstimate(DEFAULT_CAPACITY, 0.5f, NO_ENTRY_KEY, NO_ENTRY_VALUE);
    }

    public void put(int key, int value) {
        assert value >= 0;
        this.intIntMap.put(key, value);
    }

    public int get(int key) {
        return this.intIntMap.get(key);
    }

    public void remove(int key) {
        this.intIntMap.remove(key);
    }

    public IntVector keySet() {
        IntVector keys = new IntVector(this.intIntMap.size());
        keys.addAll(this.intIntMap.keys());
        return keys;
    }

    public IntVector values() {
        IntVector values = new IntVector(this.intIntMap.size());
        values.addAll(this.intIntMap.values());
        return values;
    }

    public long getEstimatedSize() {
        return intIntMap.getEstimatedSize();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[");
        TIntIntIterator iterator = this.intIntMap.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            stringBuffer.append("[" + iterator.key() + ", " + iterator.value() + "], ");
        }
        // Every entry ends with ", ", so the last two characters are replaced by "]": one entry
        // gives "[[1, 2]]", while an empty map keeps length 1 and becomes "[]".
        if (stringBuffer.length() > 1) {
            stringBuffer.replace(stringBuffer.length() - 2, stringBuffer.length(), "]");
        } else {
            stringBuffer.append("]");
        }
        return stringBuffer.toString();
    }
}
