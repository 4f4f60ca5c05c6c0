package beldetia.common.util;

/**
 * An immutable pair of ints.
 */
public final class IntPair {

    private final int left;
    private final int right;

    public IntPair(int left, int right) {
        this.left = left;
        this.right = right;
    }

    public int left() {
        return left;
    }

    public int right() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).left == left && ((IntPair) o).right == right;
    }

    @Override
    public int hashCode() {
        // Distinct pairs can share a hash; for example, (0, 31) and (1, 0) both give 31.
        return 31 * left + right;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
