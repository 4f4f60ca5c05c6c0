/*
 * Treats a whole CDX file as a single MRecord. The first call, at stream offset zero, reads every
 * byte and parses it once to take the root's Name property as the record name. It stores the bytes
 * both raw and Base64-encoded. Any later call starts past offset zero and returns null.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class CDXRecordReader extends AbstractMRecordReader {

    public CDXRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        // the whole file is a single record
        if (startpos != 0) {
            return null;
        }
        int lineno = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int end = 0;
        // Loops until read returns -1; that -1 is not written to the buffer.
        while (end > -1) {
            end = getMolInputStream().read();
            if (end > -1) {
                baos.write(end);
            }
        }

        // Parsed here only to read the Name property; a root without one gives a null record name.
        CDXObject root = CDXParser.parseCDX(baos.toByteArray());
        byte[] rawData = baos.toByteArray();
        long endpos = getFilePointer();
        int[] map = { 0 };
        // Base64 lets the binary data travel as the record's String content, while setMolBytes
        // keeps the raw bytes that CDXImport reads back.
        char base64Data[] = Base64.encode(rawData);
        MRecord mR = new MRecord(startpos, endpos, lineno, new String(base64Data), null, map, 0,
                (String)root.getProperty("Name"));
        mR.setMolBytes(rawData);
        return mR;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping still reads and parses the whole file, because it delegates to nextRecord.
        return nextRecord();
    }
}
