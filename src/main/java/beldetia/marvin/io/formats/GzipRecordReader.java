package beldetia.marvin.io.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a GZIP compressed input: the records are read by the reader of the uncompressed
 * content's format (given at the head of the options, "sdf:..." or recognized).
 */
public class GzipRecordReader implements MRecordReader {

    private final MRecordReader inner;

    public GzipRecordReader(InputStream istr, String opts) throws IOException {
        // fo[0] is the format of the uncompressed content and fo[1] the options of its reader.
        String[] fo = MFileFormatUtil.splitFormatAndOptions(opts);
        // GZIPInputStream reads the GZIP header in its constructor, so an input that is not GZIP
        // fails here with an IOException.
        MolInputStream mis = new MolInputStream(new GZIPInputStream(istr), fo[0]);
        inner = MFileFormatUtil.createRecordReader(mis, fo[1]);
        // No reader exists for the given or recognized format of the content.
        if (inner == null) {
            throw new MolFormatException("Unknown format in the compressed input: " + mis.getFormat());
        }
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return inner.nextRecord();
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return inner.skipRecord();
    }

    @Override
    public String getHeaderAsString() {
        return inner.getHeaderAsString();
    }

    @Override
    public String getFooterAsString() {
        return inner.getFooterAsString();
    }

    @Override
    public MolInputStream getMolInputStream() {
        return inner.getMolInputStream();
    }

    @Override
    public String getOptions() {
        return inner.getOptions();
    }

    @Override
    public String getRecognizedFormat() {
        // Reports the compression, not the content format; the content reader comes from
        // getEncapsulatedReader.
        return "gzip";
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return inner;
    }

    @Override
    public boolean isPropertyRecord() {
        return inner.isPropertyRecord();
    }

    /**
     * Record positions are offsets in the decompressed data, and a GZIP stream cannot be
     * repositioned.
     */
    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public void seek(long pos, int lineCount, int recordNo) throws IOException {
        inner.seek(pos, lineCount, recordNo);
    }

    @Override
    public void setProgressMonitor(MProgressMonitor pmon) {
        inner.setProgressMonitor(pmon);
    }

    @Override
    public void close() throws IOException {
        inner.close();
    }
}
