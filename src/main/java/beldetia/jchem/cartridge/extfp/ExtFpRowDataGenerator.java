package beldetia.jchem.cartridge.extfp;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;

/**
 * Index data of an external fingerprint column (index subtype "fp"): the column holds a
 * fingerprint computed elsewhere as a string of 0 and 1 characters, bit 0 first. The bits are
 * packed into ints, 32 to an int, bit i going to bit i % 32 of int i / 32; white space is
 * skipped.
 */
public class ExtFpRowDataGenerator {

    /**
     * @throws IllegalArgumentException for a character other than 0, 1 or white space
     */
    public RowDataCreator.RowDataWithStructureRecord getRowDataWithStructureRecord(String bits)
            throws PersistenceException {
        // The first pass counts bits and rejects bad characters before anything is built.
        int n = 0;
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c == '0' || c == '1') {
                n++;
            } else if (!Character.isWhitespace(c)) {
                throw new IllegalArgumentException("Invalid character '" + c
                        + "' in fingerprint bit string at position " + i);
            }
        }
        // The size rounds up: 33 bits need 2 ints, and an empty or all-white-space string gives an
        // empty array.
        int[] fp = new int[(n + 31) / 32];
        int bit = 0;
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c == '1') {
                // Bit 33 sets bit 1 of fp[1], and bit 31 sets the sign bit of fp[0].
                fp[bit / 32] |= 1 << (bit % 32);
            }
            if (c == '0' || c == '1') {
                bit++;
            }
        }
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        // The row data and the record share the same array object.
        rd.fingerprint = fp;
        StructureRecord sr = new StructureRecordImpl();
        sr.setFingerPrints(fp);
        return new RowDataCreator.RowDataWithStructureRecord(rd, sr);
    }
}
