package beldetia.license;

/**
 * Base64 encoding into characters.
 */
public final class Base64 {

    private Base64() {
    }

    /** @return the standard Base64 encoding of the bytes, with padding and without line breaks */
    public static char[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /** @return the standard Base64 encoding of the bytes as a string, as {@link #encode(byte[])} */
    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
