package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to encrypted built-in resources (the Metabolizer's built-in reaction library). This
 * build holds no decoder for them: {@link #decrypt} refuses, and the programs that need such a
 * resource take a plain one from the user instead (the Metabolizer's <code>-r</code> option).
 */
public final class DesEncrypter {

    private DesEncrypter() {
    }

    /**
     * Would return the decrypted content of an encrypted resource.
     *
     * @param in the encrypted resource (may be null if the resource is missing)
     * @param passPhrase the key phrase
     * @throws IOException always: encrypted resources cannot be read in this build
     */
    public static InputStream decrypt(InputStream in, String passPhrase) throws IOException {
        // Closes the given stream before refusing, since the caller gets no stream back to close.
        if (in != null) {
            in.close();
        }
        // Always thrown. Callers must handle it and take a plain library file from the user
        // instead.
        throw new IOException("The encrypted built-in reaction library cannot be read in this build; "
                + "give a reaction library file (e.g. with the -r option).");
    }
}
