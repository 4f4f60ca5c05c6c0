package beldetia.jchem.base.persist;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support for persistence.
 */
public class PersistenceSupport {
    private static final Logger LOGGER = Logger.getLogger(PersistenceSupport.class.getName());

    /**
     * Returns true if (both s1 and s2 are null) or (not null and equals), false otherwise.
     */
    public static boolean checkTimeStamp(String s1, String s2) {
        // Null-safe equality: two nulls match, one null never does.
        boolean result = ((s1 == null) && (s2 == null)) || ((s1 != null && s1.equals(s2)));

        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Returning " + result + " for s1=" + s1 + ", s2=" + s2);
        }

        return result;
    }

    /**
     * Returns a byte array from the integer array.
     * @param inputIntArray input int array
     * @return the ints as a byte array or null if the int array is null or the length is zero.
     */
    public static byte[] getByteArrayFromIntArray(int[] inputIntArray) {
        // Empty input gives null, not an empty array, so callers cannot tell empty from null.
        if (inputIntArray == null || inputIntArray.length == 0) {
            return null;
        }
        // Four bytes per int in ByteBuffer's default big-endian order, e.g. {1} becomes 00 00 00
        // 01.
        ByteBuffer byteBuffer = ByteBuffer.allocate(inputIntArray.length * 4);
        for (int i = 0; i < inputIntArray.length; i++) {
            byteBuffer.putInt(inputIntArray[i]);
        }
        return byteBuffer.array();
    }

    /**
     * Returns a string from the integer array.
     * @param inputIntArray input int array.
     * @return the ints in a Base64 encoded String or null if the int array is null or the length is zero.
     */
    public static String getStringFromIntArray(int[] inputIntArray) {
        byte[] byteArrayFromInput = getByteArrayFromIntArray(inputIntArray);
        if (byteArrayFromInput == null) {
            return null;
        }
        // Null for null or empty input, otherwise the Base64 text of the big-endian bytes.
        return Base64Converter.encode(byteArrayFromInput);
    }

    /**
     * Returns an integer array from the byte array.
     * @param inputByteArray input byte array.
     * @return output int array or null if the byte array is null or the length is zero.
     */
    public static int[] getIntArrayFromByteArray(byte[] inputByteArray) {
        if (inputByteArray == null || inputByteArray.length == 0) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(inputByteArray);
        // The int count is length / 4; trailing bytes beyond a multiple of four are ignored, so a
        // 5-byte input gives one int.
        IntBuffer intBuffer = byteBuffer.asIntBuffer().duplicate();

        int[] intArray = new int[intBuffer.capacity()];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = intBuffer.get();
        }
        return intArray;
    }

    /**
     * Returns an integer array from the base64 encoded string.
     * @param inputString input Base64 encoded String input.
     * @return output int array or null if the String is null or the length is zero.
     */
    public static int[] getIntArrayFromString(String inputString) {
        // Empty string gives null, mirroring getStringFromIntArray.
        if (inputString == null || inputString.length() == 0) {
            return null;
        }
        byte[] inputByteArray = Base64Converter.decode(inputString);
        return getIntArrayFromByteArray(inputByteArray);
    }

}
