package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses (CX)SMILES text for storage: raw deflate with a preset dictionary of frequent
 * SMILES pieces, so that even short strings shrink.
 */
public class SmilesCompressor {

    /**
     * Compress and decompress must use the same bytes. Changing the dictionary makes every stored
     * result unreadable.
     */
    private static final byte[] DICTIONARY = ("CC(C)C(=O)OC(=O)NC(=O)N1CCN(CC1)C1CCCCC1C1CCOCC1"
            + "c1ccncc1c1ccc(cc1)c1ccccc1[nH]Cl)Br)F)(F)F)S(=O)(=O)[C@@H]([C@H](N)O)O[Na+][O-]")
            .getBytes(StandardCharsets.US_ASCII);

    /** The compressed form of the SMILES bytes. */
    public byte[] compress(byte[] smiles) {
        // true selects raw deflate without zlib header or checksum, so the output holds only the
        // compressed data.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try {
            deflater.setDictionary(DICTIONARY);
            deflater.setInput(smiles);
            deflater.finish();
            // The initial size is only a guess, e.g. 100 input bytes start with 66. The stream
            // grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(smiles.length / 2 + 16);
            byte[] buf = new byte[256];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            // end() frees the native zlib memory at once instead of at garbage collection.
            deflater.end();
        }
    }

    /**
     * The SMILES bytes of a {@link #compress} result.
     *
     * @throws IllegalArgumentException if the data are not a compressed SMILES
     */
    public byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setDictionary(DICTIONARY);
            inflater.setInput(compressed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 3);
            byte[] buf = new byte[256];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Without this check a cut-off input would make inflate() return 0 forever, and
                // the loop would never end.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Truncated compressed SMILES");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Not a compressed SMILES", e);
        } finally {
            inflater.end();
        }
    }
}
