/*
 * Serves the entire SKC input as one record. The first nextRecord call reads every byte until end
 * of stream and captures the start and end file pointers and the line count. It stores the data
 * both as Base64 text and as raw bytes, which SkcImportModule reads back. Every later call,
 * including skipRecord, returns null.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole SKC input as a single record.
 */
public class SkcRecordReader extends AbstractMRecordReader {

    /**
     * Becomes true after the single record is produced, which makes every later call report end of
     * input.
     */
    private boolean hasRead = false;

    public SkcRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }


    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        if (!hasRead){
            long startPos = getFilePointer();
            MolInputStream mis = getMolInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b = mis.read();
            while (b > -1){
                baos.write(b);
                b = mis.read();
            }
            // The count is reduced by one before being stored in the record.
            int lineCount = getLineCount() -1 ;
            long endPos = getFilePointer();
            int[] ai = endRecord(false);
            hasRead = true;
            // The record text holds the data Base64-encoded, while setMolBytes below keeps the
            // unencoded bytes for the importer.
            char[] base64Data = Base64.encode(baos.toByteArray());
            MRecord mRecord = new MRecord(startPos, endPos, lineCount, new String(base64Data), null, ai);
            mRecord.setMolBytes(baos.toByteArray());
            return mRecord;
        } else {
            return null;
        }
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping consumes the one record exactly as reading does, so the next call returns null.
        return nextRecord();
    }
}
