package beldetia.sss.util;

/**
 * Operations on screen descriptors.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /** descr1[i] &= descr2[i] over the given range. */
    public static void intersectAnd(byte[] descr1, byte[] descr2, int start, int length) {
        for (int i = start; i < start + length; i++) {
            descr1[i] &= descr2[i];
        }
    }

    /**
     * descr1[i] = min(descr1[i], descr2[i]) over the given range; bytes beyond the first two of
     * the range hold two 4-bit counts each, which are minimized separately.
     */
    public static void intersectMin(byte[] descr1, byte[] descr2, int start, int length) {
        for (int i = start; i < start + length; i++) {
            // The first two bytes of the range are compared as signed bytes. Each later byte has
            // its nibbles minimized apart, e.g. 0x35 and 0x52 give 0x30 | 0x02 = 0x32.
            if (i < start + 2) {
                descr1[i] = (byte) Math.min(descr1[i], descr2[i]);
            } else {
                // Masking makes the high nibble compare unsigned, even when the byte is negative.
                int hi = Math.min(descr1[i] & 0xF0, descr2[i] & 0xF0);
                int lo = Math.min(descr1[i] & 0x0F, descr2[i] & 0x0F);
                descr1[i] = (byte) (hi | lo);
            }
        }
    }
}
