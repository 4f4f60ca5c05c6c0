package beldetia.util;

/**
 * Shared empty arrays, to avoid allocating new ones.
 */
public final class EmptyArrays {

    /**
     * These are zero-length, so no caller can change their contents.
     */
    public static final byte[] BYTE = new byte[0];
    public static final int[] INT = new int[0];
    public static final int[][] INT2D = new int[0][];

    private EmptyArrays() {
    }
}
