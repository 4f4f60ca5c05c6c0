package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;

/**
 * Base of the fingerprint views over the columnwise index blocks: equality, hash code and text
 * follow the fingerprint's 32-bit words, whichever word size the view holds.
 */
public abstract class AbstractFingerprint extends Fingerprint {

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Fingerprint)) {
            return false;
        }
        // Any Fingerprint compares by its ints, so views with different word sizes can be equal.
        IntSequence a = asIntSequence();
        IntSequence b = ((Fingerprint) o).asIntSequence();
        // Lengths must match: trailing zero words still make two fingerprints unequal.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        IntSequence s = asIntSequence();
        int h = 1;
        for (int i = 0; i < s.size(); i++) {
            // Same formula as Arrays.hashCode(int[]), so hashes agree with the int-array
            // fingerprint for equal contents.
            h = 31 * h + s.get(i);
        }
        return h;
    }

    /** The words as unsigned hexadecimal numbers, "[0000ffff, ...]". */
    @Override
    public String toString() {
        IntSequence s = asIntSequence();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < s.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A negative word prints as its two's complement, so -1 gives "ffffffff".
            sb.append(String.format("%08x", s.get(i)));
        }
        return sb.append(']').toString();
    }
}
