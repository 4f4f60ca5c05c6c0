package beldetia.jchem.cartridge.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Credentials of HTTP basic authentication (RFC 7617).
 */
public class BasicAuth {

    private BasicAuth() {
    }

    /** The Base64 text of "user:password" (UTF-8) that follows "Basic " in the header. */
    public static String encode(String user, String password) {
        // Per RFC 7617 the user name must not contain a colon, since the first colon separates it
        // from the password.
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
