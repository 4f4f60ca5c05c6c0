package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Export module of "gzip:X:Y": the output of format X with options Y (the header, the records
 * and the footer), GZIP compressed. The compressed bytes are returned as they are produced.
 */
public class GzipExport extends MolExportModule {

    private MolExportModule inner;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private GZIPOutputStream gzip;

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        String fmt = innerFormat(fmtopts);
        inner = createInner(fmt);
        // A module reused for another export must not return bytes left over from the previous
        // one.
        bytes.reset();
        try {
            // The constructor writes the GZIP header into bytes, so the first chunk returned by
            // open carries it.
            gzip = new GZIPOutputStream(bytes);
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return write(inner.open(fmt, guiProps));
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        return write(inner.convert(mol));
    }

    @Override
    public Object close() throws MolExportException {
        // The inner footer must go in before finish(), which flushes the deflater and writes the
        // GZIP trailer; most compressed data comes out here.
        write(inner.close());
        try {
            gzip.finish();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return take();
    }

    @Override
    public boolean isCleanable() {
        // Before open there is no inner module, and the module counts as cleanable.
        return inner == null || inner.isCleanable();
    }

    private byte[] write(Object o) throws MolExportException {
        try {
            gzip.write(toBytes(o, inner.getEncoding()));
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return take();
    }

    /**
     * The deflater buffers its input, so chunks from open and convert may be empty; clearing after
     * each take returns every byte once.
     */
    private byte[] take() {
        byte[] b = bytes.toByteArray();
        bytes.reset();
        return b;
    }

    /** The format string after the encoding name: "mrv:opts" of "gzip:mrv:opts". */
    static String innerFormat(String fmtopts) throws MolExportException {
        // "gzip:mrv:opts" gives "mrv:opts"; null, "gzip" and "gzip:" have no format and throw.
        int c = fmtopts == null ? -1 : fmtopts.indexOf(':');
        if (c < 0 || c == fmtopts.length() - 1) {
            throw new MolExportException("No format to encode in \"" + fmtopts + "\"");
        }
        return fmtopts.substring(c + 1);
    }

    /** The export module of the encoded format. */
    static MolExportModule createInner(String fmt) throws MolExportException {
        MolExportModule m = MFileFormatUtil.createExportModule(fmt);
        if (m == null) {
            throw new MolExportException("Cannot export in \"" + fmt + "\" format.");
        }
        return m;
    }

    /** The bytes of a module's output: strings in the given encoding (UTF-8 if null). */
    static byte[] toBytes(Object o, String enc) throws MolExportException {
        // A null output, such as an empty header, adds nothing.
        if (o == null) {
            return new byte[0];
        }
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (!(o instanceof String)) {
            throw new MolExportException("Cannot encode " + o.getClass().getName());
        }
        try {
            // An unknown encoding name throws UnsupportedEncodingException, an IOException.
            return enc == null ? ((String) o).getBytes(StandardCharsets.UTF_8) : ((String) o).getBytes(enc);
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
    }
}
