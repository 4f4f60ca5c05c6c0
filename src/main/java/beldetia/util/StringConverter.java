package beldetia.util;

/**
 * Reads back the passwords and logins that configuration files and the Oracle-side code store
 * in the simple obfuscated form written by {@link StringUtil#encrypt(String)}.
 */
public class StringConverter {

    private static final String TAG = "$CxCr$";
    private static final int KEY_LENGTH = 20;

    private StringConverter() {
    }

    /**
     * Returns the clear text of a value written by {@link StringUtil#encrypt(String)}. A value
     * without the enclosing tags is taken as clear text already and returned unchanged.
     */
    public static String megfejt(String s) {
        // The shortest value decoded is two 6-character tags plus the 20-character key, 32
        // characters.
        if (s == null || s.length() < 2 * TAG.length() + KEY_LENGTH
                || !s.startsWith(TAG) || !s.endsWith(TAG)) {
            return s;
        }
        String body = s.substring(TAG.length(), s.length() - TAG.length());
        StringBuilder sb = new StringBuilder(body.length() - KEY_LENGTH);
        for (int i = KEY_LENGTH; i < body.length(); i++) {
            int k = body.charAt((i - KEY_LENGTH) % KEY_LENGTH);
            int e = body.charAt(i) - 32;
            // Each character is shifted back by a key character, repeating every 20, within the 96
            // codes 32..127. For example, 'b' (98) with key 'A' (65) gives (66 - 65) mod 96 + 32 =
            // 33, '!'.
            int c = Math.floorMod(e - k, 96) + 32;
            sb.append((char) c);
        }
        return sb.toString();
    }
}
