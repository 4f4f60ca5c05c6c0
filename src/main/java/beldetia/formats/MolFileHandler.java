package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Collects information on molecule files: the data field names of the first records.
 */
public final class MolFileHandler {

    private MolFileHandler() {
    }

    /**
     * Reads up to n records of the file and collects their data field names.
     * @param is the input
     * @param n the number of records to read; if not positive, the whole file is read
     * @param fields the field names are added here, each once, in the order found
     * @return the record reader used (its format can be asked), positioned after those records
     */
    public static MRecordReader collectFileInfo(FileInputStream is, int n, Vector<String> fields)
            throws IOException, MRecordParseException {
        return collectFileInfo(is, n, fields, null);
    }

    /**
     * Reads up to n records of the input and collects their data field names.
     * @param fname the file name (for format guessing), or null
     * @see #collectFileInfo(FileInputStream, int, Vector)
     */
    public static MRecordReader collectFileInfo(InputStream is, int n, Vector<String> fields, String fname)
            throws IOException, MRecordParseException {
        // A MolInputStream is used as it is. Any other stream is wrapped, and the file name helps
        // guess the format.
        MolInputStream mis = is instanceof MolInputStream ? (MolInputStream) is
                : new MolInputStream(is, null, null, fname);
        // A null reader means the format has no record reader. This is reported as a
        // MolFormatException, which is an IOException.
        MRecordReader reader = MFileFormatUtil.createRecordReader(mis, null);
        if (reader == null) {
            throw new MolFormatException("Cannot read the \"" + mis.getFormat() + "\" format");
        }
        // If n is 0 or less, the loop stops only when nextRecord returns null.
        for (int i = 0; n <= 0 || i < n; ++i) {
            MRecord rec = reader.nextRecord();
            if (rec == null) {
                break;
            }
            MPropertyContainer pc = rec.getPropertyContainer();
            if (pc != null) {
                for (String key : pc.getKeys()) {
                    // Each name is kept once, in the order first seen. The contains check is a
                    // linear scan of the Vector.
                    if (!fields.contains(key)) {
                        fields.add(key);
                    }
                }
            }
        }
        // The reader is left open. The caller owns it and its stream.
        return reader;
    }
}
