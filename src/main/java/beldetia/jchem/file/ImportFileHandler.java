package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFileHandler;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Class for accessing the properties of an import chemical file.
 * 
 * @see MRecordParseException
 */
public class ImportFileHandler {

    /**
     * List of the field names that will be read into the records.
     */
    List<String> legalFields;
    /**
     * Record reader object that reads records one by one from the file.
     */
    private MRecordReader reader = null;

    public ImportFileHandler(InputStream is, List<String> legalFields, FileInfo fileInfo) throws IOException
    {
        this(is, legalFields, fileInfo.getFileName());
    }

    /**
     * The file name decides the format options passed to the reader; the stream is read by that
     * reader from here on.
     */
    public ImportFileHandler(InputStream is, List<String> legalFields, String fileName) throws IOException {
        this.legalFields = legalFields;

        String opts = MFileFormatUtil.getUnguessableFormat(fileName);

        reader = MFileFormatUtil.createRecordReader(is, opts, null, fileName);
    }

    /**
     * Collect the cursorSize first records and look at the fields of them.
     * @param is inputstream to read from
     * @param pw progress writer
     * @param cursorSize number of records to read
     * @return the fileInfo object that contains the first n records fields.
     * @throws IOException if there is an error accessing the file.
     * @throws MRecordParseException if a record can not be parsed.
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw, int cursorSize) throws IOException, MRecordParseException
    {
        return collectFileInfo(is, pw, cursorSize, null);
    }
    
    /**
     * Collect the cursorSize first records and look at the fields of them.
     * @param is inputstream to read from
     * @param pw progress writer
     * @param cursorSize number of records to read
     * @param infilename input file name
     * @return the fileInfo object that contains the first n records fields.
     * @throws IOException if there is an error accessing the file.
     * @throws MRecordParseException if a record can not be parsed.
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw, int cursorSize, String infilename) throws IOException, MRecordParseException {        
        // Field names are gathered by MolFileHandler while it reads up to cursorSize records;
        // their order is kept in the returned FileInfo.
        Vector<String> collectedFields = new Vector<String>();
        MRecordReader mrr = MolFileHandler.collectFileInfo(is, cursorSize, collectedFields, infilename);
        FileInfo fileInfo = new FileInfo();
        Iterator i = collectedFields.iterator();
        while (i.hasNext()) {
            String field = (String) i.next();
            fileInfo.addFieldName(field);
        }

        fileInfo.setFileName(infilename);

        String formatString;

        // Walks down the chain of wrapped readers; the last one reached gives the format string,
        // so an inner reader's format wins over the outer one's.
        do {
            formatString = mrr.getRecognizedFormat();
            mrr = mrr.getEncapsulatedReader();
        } while (mrr != null);

        fileInfo.setFormatString(formatString);

        return fileInfo;
    }

    /**
     * Get the next MolRecord object from the file.
     *
     * @return the next MolRecord or null, if no record left.
     * @throws IOException if there is an error accessing the file.
     * @throws MRecordParseException if this record can not be parsed.
     */
    public MolRecord getRecord() throws IOException, MRecordParseException {
        // A null record marks the end of input and is passed on as null rather than as an empty
        // MolRecord.
        MRecord record = reader.nextRecord();

        if (record == null) {
            return null;
        }

        String header = reader.getHeaderAsString();
        String footer = reader.getFooterAsString();

        // The stored source is header, record text and footer joined, so each MolRecord carries a
        // self-contained copy in the reader's format.
        StringBuffer source = new StringBuffer();

        if (header != null) {
            source.append(header);
        }

        source.append(record.getString());

        if (footer != null) {
            source.append(footer);
        }

        MolRecord mRec = new MolRecord(new InputData(source.toString()), reader.getRecognizedFormat());
        mRec.setMRecord(record);

        MPropertyContainer props = record.getPropertyContainer();

        if (props != null) {
            String[] fields = props.getKeys();

            for (int x = 0; x < fields.length; x++) {
                // Names are upper-cased before the lookup, so legalFields must hold upper-case
                // names for any field to be kept; the stored FieldData uses the upper-case name.
                String fieldName = fields[x].toUpperCase();

                if (legalFields.contains(fieldName)) {
                    // The value is read with the original key, since the property container is
                    // keyed by the unchanged name.
                    String fieldValue = MPropHandler.convertToString(props, fields[x]);
                    mRec.addField(new FieldData(fieldName, fieldValue));
                }
            }
        }

        return mRec;
    }
}
