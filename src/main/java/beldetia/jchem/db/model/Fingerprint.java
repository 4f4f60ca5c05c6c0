package beldetia.jchem.db.model;

import java.util.Arrays;

/**
 * An immutable binary fingerprint held in 32-bit ints.
 */
public final class Fingerprint {

    private final int[] bits;

    Fingerprint(int[] bits) {
        this.bits = bits.clone();
    }

    /** A copy of the fingerprint's ints. */
    public int[] asArray() {
        return bits.clone();
    }

    /** True if every bit set in {@code other} is also set here (the screening test of a substructure). */
    public boolean contains(Fingerprint other) {
        for (int i = 0; i < other.bits.length; i++) {
            int mine = i < bits.length ? bits[i] : 0;
            if ((other.bits[i] & ~mine) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Fingerprint && Arrays.equals(bits, ((Fingerprint) o).bits);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bits);
    }
}
