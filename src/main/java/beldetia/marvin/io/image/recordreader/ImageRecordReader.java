/*
 * Treats the whole input as one record. The first call reads every byte into a single MRecord, and
 * every later call returns null because the file pointer has moved.
 */
package beldetia.marvin.io.image.recordreader;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageRecordReader extends AbstractMRecordReader {

    public ImageRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {

        long startpos = getFilePointer();
        // Only a reader still at offset 0 produces a record, which ends iteration after one
        // record.
        if(startpos != 0)
            return null;
        int lineno = 0;
        
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        byte[] oneByte = new byte[1];

        int end=0;
        while (end > -1) {
            // Bytes are read one at a time until -1, boxed into a list, and then copied into a
            // plain array.
            end = getMolInputStream().read(oneByte, 0, 1);
            if (end > -1) {
                bytes.add(Byte.valueOf(oneByte[0]));
            }
        }
        byte[] rawData = new byte[bytes.size()];

        for (int index=0; index < rawData.length; index++) {
            rawData[index] = bytes.get(index).byteValue();
        }
        bytes = null;
        
        long endpos = getFilePointer();
        int[] map = {0};

        // The bytes are decoded with the platform default charset, and the record spans startpos
        // to endpos.
        return new MRecord(startpos, endpos, lineno, new String(rawData), null, map);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping consumes the whole input exactly as reading does.
        return nextRecord();
    }
}
