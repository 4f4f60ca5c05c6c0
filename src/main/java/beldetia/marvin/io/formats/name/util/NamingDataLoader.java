package beldetia.marvin.io.formats.name.util;

import java.io.IOException;

/**
 * Reader of the naming engine's encoded data files (".dat"). Their encoding is the product's
 * own and this build holds no reader of it: such files are refused, and dictionaries are given
 * as plain SMILES/name tables (".smi", ".txt") instead.
 */
public class NamingDataLoader {

    /**
     * Only static methods; never instantiated.
     */
    private NamingDataLoader() {
    }

    /**
     * Reads one line of an encoded data file.
     * @throws IOException always: encoded naming data cannot be read in this build
     */
    public static String read(String line) throws IOException {
        // The line is never looked at, so every call fails whatever it is given.
        throw new IOException("Encoded naming data (.dat) cannot be read; give the dictionary as a SMILES/name table");
    }
}
