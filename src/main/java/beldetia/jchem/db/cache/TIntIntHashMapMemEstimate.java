/*
 * Trove int-to-int hash map extended with an approximate memory footprint.
 */
package beldetia.jchem.db.cache;

import com.beldetia.util.sizeinfo.SizeConstants;

import gnu.trove.map.hash.TIntIntHashMap;

public class TIntIntHashMapMemEstimate extends TIntIntHashMap {
    public TIntIntHashMapMemEstimate(int defaultCapacity, float defaultLoadFactor, int noEntryKey, int noEntryValue) {
        super(defaultCapacity, defaultLoadFactor, noEntryKey, noEntryValue);
    }

    public long getEstimatedSize() {
        // Three array headers, plus 4 bytes per slot of the int key and value arrays and 1 byte
        // per state slot.
        return SizeConstants.ARRAY_HEADER_SIZE * 3 + (_values.length + _set.length) * 4 + (_states.length * 1);
    }
}
