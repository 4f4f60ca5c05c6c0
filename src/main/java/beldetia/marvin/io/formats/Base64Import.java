package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Base64;

/**
 * Import module of the Base64 format: a record is a Base64 encoded file (as "base64:X" writes
 * it), which is decoded and read in format X, given in the options or recognized (GZIP
 * compressed content too).
 */
public class Base64Import extends MolImportModule {

    private String options;

    /** The format of the decoded content and its options ("gzip:mrv"), or none to recognize it. */
    @Override
    public void setOptions(String opts) {
        // Null and empty both mean the content format is recognized.
        options = opts == null || opts.isEmpty() ? null : opts;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        StringBuilder sb = new StringBuilder();
        for (String l = getMolInputStream().readLine(); l != null; l = getMolInputStream().readLine()) {
            // Lines are trimmed and joined, so the record's line breaks and surrounding whitespace
            // do not enter the Base64 text.
            sb.append(l.trim());
        }
        // An empty record means no molecule was read.
        if (sb.length() == 0) {
            return false;
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(sb.toString());
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException("Invalid Base64 data: " + ex.getMessage());
        }
        // GZIP content is told by its magic bytes
        boolean gzip = data.length > 1 && data[0] == 0x1f && (data[1] & 0xff) == 0x8b;
        // Options that are given take precedence, and then the GZIP test is not used. Otherwise
        // null lets the importer recognize the format.
        Molecule m = MolImporter.importMol(data, options == null && gzip ? "gzip" : options, null);
        // mol is cleared first so that nothing from a reused molecule remains.
        mol.clearForImport("base64");
        // The result is copied into the caller's instance.
        m.clonecopy(mol);
        return true;
    }
}
