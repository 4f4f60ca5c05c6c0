package beldetia.clustering;

import java.util.ArrayList;
import java.util.List;

/**
 * A compound of a {@link ChemicalSpace}: its position in the space, its ID, its fingerprint (as
 * 32-bit words) and its weighted coordinates, and the list of its nearest neighbours.
 */
public class ACompoundInTheSpace {

    private final int index;
    private int id;
    /**
     * Kept as given and not copied; getFingerprint returns this same array.
     */
    private final int[] fingerprint;
    private final int fpsize;
    private final float[] coordinates;
    private final List<ACompoundInTheSpace> neighbours = new ArrayList<>();

    /**
     * @param index position in the space
     * @param id the compound ID
     * @param fingerprint the fingerprint words, may be null
     * @param fpsize fingerprint size in bits
     * @param coordinates the weighted coordinates, may be null
     */
    public ACompoundInTheSpace(int index, int id, int[] fingerprint, int fpsize, float[] coordinates) {
        this.index = index;
        this.id = id;
        this.fingerprint = fingerprint;
        this.fpsize = fpsize;
        this.coordinates = coordinates;
    }

    public int getIndex() {
        return index;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int[] getFingerprint() {
        return fingerprint;
    }

    public int getFingerprintSize() {
        return fpsize;
    }

    public float[] getCoordinates() {
        return coordinates;
    }

    /** Returns the nearest neighbours (modifiable). */
    public List<ACompoundInTheSpace> neighbours() {
        return neighbours;
    }

    /** Tells whether fingerprint bit i is set. */
    public boolean hasBit(int i) {
        // Bit i is in word i / 32 at position i mod 32; for example, bit 37 is word 1 with mask 1
        // << 5 = 32. A null fingerprint has no bits set. i must be below 32 times the word count.
        return fingerprint != null && (fingerprint[i >>> 5] & (1 << (i & 31))) != 0;
    }

    /** Returns the number of set fingerprint bits. */
    public int bitCount() {
        int n = 0;
        if (fingerprint != null) {
            for (int w : fingerprint) {
                // Sums the set bits of every word, so a fingerprint of two words 0b101 and 0b1
                // counts 3. A null fingerprint counts 0.
                n += Integer.bitCount(w);
            }
        }
        return n;
    }
}
