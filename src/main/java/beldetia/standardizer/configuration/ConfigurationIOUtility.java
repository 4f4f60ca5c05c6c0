package beldetia.standardizer.configuration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.actions.StandardizerUtility;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the molecules that standardizer configurations hold as text: salts, groups,
 * transforms, replaced atoms. A format may carry the encoding steps before the molecule format,
 * as in {@code "base64:gzip:mrv"} (Base64 text of gzip-compressed MRV). The text may also be the
 * name of a molecule file, absolute or relative to the configuration's directory. In the
 * {@code "abbrevgroup"} format the text is a line of an abbreviated group list or the name of a
 * built-in group (see {@link AbbrevGroupStorage}).
 */
public final class ConfigurationIOUtility {

    private static final String BASE64 = "base64";
    private static final String GZIP = "gzip";
    /** Format of molecules encoded by {@link #encode(Molecule, String)} without a format. */
    public static final String DEFAULT_FORMAT = "base64:gzip:mrv";

    private ConfigurationIOUtility() {
    }

    /** Reads a molecule whose format is recognized from the text. */
    public static Molecule decodeMolecule(String text) throws IOException {
        return decodeMolecule(text, null, null);
    }

    /** Reads a molecule in the given (possibly encoded) format; a null format is recognized. */
    public static Molecule decodeMolecule(String text, String format) throws IOException {
        return decodeMolecule(text, format, null);
    }

    /**
     * Reads a molecule in the given format, or from the named file (searched first as given,
     * then in the directory {@code path}).
     *
     * @throws IOException if the text is empty or no molecule can be read from it
     */
    public static Molecule decodeMolecule(String text, String format, String path) throws IOException {
        // Blank text is rejected before the file lookup and before any importer sees it.
        if (text == null || text.trim().isEmpty()) {
            throw new IOException("Empty molecule");
        }
        // A text that names an existing file wins over any format: the format argument is not used
        // for the file.
        File file = findFile(text.trim(), path);
        if (file != null) {
            MolImporter importer = new MolImporter(file.getPath());
            try {
                // Only the first molecule of the file is read.
                Molecule mol = importer.read();
                if (mol == null) {
                    throw new IOException("No molecule in file " + file);
                }
                return mol;
            } finally {
                importer.close();
            }
        }
        boolean base64 = false;
        boolean gzip = false;
        String molFormat = format;
        if (format != null) {
            // Leading base64 and gzip parts are encoding steps. The first other part and
            // everything after it form the molecule format, which may itself hold ':'. The last
            // part is never a step. For example, "base64:gzip:mrv" gives both steps and "mrv", and
            // "base64" alone is a molecule format.
            String[] parts = format.split(":");
            int i = 0;
            for (; i < parts.length - 1; i++) {
                if (BASE64.equalsIgnoreCase(parts[i])) {
                    base64 = true;
                } else if (GZIP.equalsIgnoreCase(parts[i])) {
                    gzip = true;
                } else {
                    break;
                }
            }
            molFormat = String.join(":", java.util.Arrays.copyOfRange(parts, i, parts.length));
            // An empty molecule format means the format is recognized from the text, as with a
            // null format.
            if (molFormat.isEmpty()) {
                molFormat = null;
            }
        }
        // Only with no format given is the text tested for the default encoding, so output of
        // encode(molecule, null) reads back without its format.
        if (format == null && looksGzipBase64(text.trim())) {
            base64 = true;
            gzip = true;
        }
        // Abbreviated groups are read this way only from plain text. After an encoding step the
        // format goes to the importer like any other.
        if ("abbrevgroup".equalsIgnoreCase(molFormat) && !base64 && !gzip) {
            return decodeAbbrevGroup(text.trim());
        }
        Molecule mol;
        if (base64 || gzip) {
            // The MIME decoder skips line breaks in the Base64 text. With gzip but no base64, the
            // UTF-8 bytes of the text are decompressed directly.
            byte[] data = base64 ? Base64.getMimeDecoder().decode(text.trim()) : text.getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                data = gunzip(data);
            }
            // Decoded bytes are read as UTF-8, the charset encode writes.
            String decoded = new String(data, StandardCharsets.UTF_8);
            mol = molFormat == null ? MolImporter.importMol(decoded) : MolImporter.importMol(decoded, molFormat);
        } else {
            mol = molFormat == null ? MolImporter.importMol(text.trim()) : MolImporter.importMol(text.trim(), molFormat);
        }
        if (mol == null) {
            throw new IOException("Molecule can not be read: " + text);
        }
        return mol;
    }

    /**
     * Reads a group in the abbreviated group format: a line of a group list, or the name of a
     * built-in group.
     */
    private static Molecule decodeAbbrevGroup(String text) throws IOException {
        // A tab marks a line of a group list; any other text is looked up as a built-in group
        // name.
        Molecule mol = text.indexOf('\t') >= 0 ? AbbrevGroupStorage.readGroup(text)
                : StandardizerUtility.getDefaultAbbrevgroups().getAbbrevGroup(text);
        if (mol == null) {
            throw new IOException("Abbreviated group can not be read: " + text);
        }
        return mol;
    }

    /** Whether the text is Base64 of gzip data (as written in the default format). */
    private static boolean looksGzipBase64(String text) {
        // The cheap prefix and character checks run before the decode. The text passes only if it
        // also decodes as Base64.
        if (!text.startsWith("H4sI") || !text.matches("[A-Za-z0-9+/=\\s]+")) {
            return false;
        }
        try {
            Base64.getMimeDecoder().decode(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static File findFile(String text, String path) {
        // Long or multi-line text is taken as molecule data without touching the file system.
        if (text.length() > 1024 || text.indexOf('\n') >= 0) {
            return null;
        }
        try {
            File file = new File(text);
            if (file.isFile()) {
                return file;
            }
            // The configuration directory is tried only for relative names, and only after the
            // name as given.
            if (path != null && !file.isAbsolute()) {
                file = new File(path, text);
                if (file.isFile()) {
                    return file;
                }
            }
        } catch (SecurityException e) {
            // not readable as a file
        }
        return null;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes a molecule in the given format ({@value #DEFAULT_FORMAT} if null), applying the
     * encoding steps the format names.
     */
    public static MoleculeStringRepresentation encode(Molecule molecule, String format) throws IOException {
        // Steps are parsed as in decodeMolecule. The molecule is exported, then gzipped, then
        // Base64-encoded, the reverse of reading.
        String fmt = format == null ? DEFAULT_FORMAT : format;
        String[] parts = fmt.split(":");
        boolean base64 = false;
        boolean gzip = false;
        int i = 0;
        for (; i < parts.length - 1; i++) {
            if (BASE64.equalsIgnoreCase(parts[i])) {
                base64 = true;
            } else if (GZIP.equalsIgnoreCase(parts[i])) {
                gzip = true;
            } else {
                break;
            }
        }
        String molFormat = String.join(":", java.util.Arrays.copyOfRange(parts, i, parts.length));
        String text = MolExporter.exportToFormat(molecule, molFormat);
        if (gzip || base64) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                    out.write(data);
                }
                data = bytes.toByteArray();
            }
            text = base64 ? Base64.getEncoder().encodeToString(data) : new String(data, StandardCharsets.UTF_8);
        }
        // The full format, steps included, is kept, so getFormat() can be passed back to
        // decodeMolecule.
        return new MoleculeStringRepresentation(text, fmt);
    }

    /** Writes a reaction (a transform) as CXSMARTS. */
    public static MoleculeStringRepresentation encode(RxnMolecule reaction) throws IOException {
        // Transforms are plain CXSMARTS text with no encoding steps.
        return encode(reaction, "cxsmarts");
    }

    /** A molecule written as text, and the format to read it back. */
    public static class MoleculeStringRepresentation {
        private final String molecule;
        private final String format;

        public MoleculeStringRepresentation(String molecule, String format) {
            this.molecule = molecule;
            this.format = format;
        }

        public String getMolecule() {
            return molecule;
        }

        public String getFormat() {
            return format;
        }

        @Override
        public String toString() {
            // Format first, then the text, as in "smiles:CCO".
            return format + ":" + molecule;
        }
    }
}
