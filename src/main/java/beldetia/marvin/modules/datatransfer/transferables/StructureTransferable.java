package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Clipboard content of a structure as text in a file format ({@code format}): plain text
 * ({@link DataFlavor#stringFlavor}) and, when a subclass sets one, the format's own MIME flavor
 * ({@code extraFlavor}, as a byte stream). Reading back takes the format's flavor first, then plain
 * text.
 */
public class StructureTransferable extends MarvinTransferable {

    public StructureTransferable() {
        // Plain text is the base flavor. A subclass adds the format's MIME flavor through
        // extraFlavor.
        flavor = DataFlavor.stringFlavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The format's flavor is listed first, because a Transferable lists its richest flavor
        // first. When extraFlavor equals flavor, it is listed only once.
        return extraFlavor == null || extraFlavor.equals(flavor) ? new DataFlavor[] {flavor}
                                                                  : new DataFlavor[] {extraFlavor, flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        return flavor.equals(flv) || (extraFlavor != null && extraFlavor.equals(flv));
    }

    /** The structure as text in the format. */
    public String getMoleculeString() {
        try {
            // If export fails, the error is logged and the clipboard gets empty text instead of an
            // exception.
            return MolExporter.exportToFormat(molecule, format);
        } catch (IOException | RuntimeException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "getMoleculeString()", e);
            return "";
        }
    }

    /** Text for the string flavor, bytes (UTF-8) for the format's flavor. */
    @Override
    protected Object getDataToClipboard(DataFlavor flv) {
        String s = getMoleculeString();
        // Every flavor other than the string flavor gets a UTF-8 byte stream. A new stream is made
        // on each call, because a stream can be read only once.
        if (DataFlavor.stringFlavor.equals(flv)) {
            return s;
        }
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The structure read from the clipboard content, or null. */
    @Override
    protected Object getDataFromClipboard(DataFlavor flv) throws IOException {
        InputStream is = getInputStreamFromClipboard();
        // With no readable content, no molecule is built and null is returned.
        return is == null ? null : createMoleculeFromInputStream(is);
    }

    /** The clipboard content in the format's flavor, or else as plain text; null if neither is there. */
    protected InputStream getInputStreamFromClipboard() {
        if (transfer == null) {
            return null;
        }
        try {
            // The order of preference is the format's flavor, then this flavor, then plain text.
            // While flavor is stringFlavor, the last two checks are the same.
            DataFlavor f = extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor) ? extraFlavor
                         : transfer.isDataFlavorSupported(flavor) ? flavor
                         : transfer.isDataFlavorSupported(DataFlavor.stringFlavor) ? DataFlavor.stringFlavor : null;
            if (f == null) {
                return null;
            }
            Object o = transfer.getTransferData(f);
            if (o instanceof InputStream) {
                return (InputStream) o;
            } else if (o instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) o);
            } else if (o instanceof Reader) {
                // Text from a Reader is encoded as UTF-8, the same encoding getDataToClipboard
                // writes. The reader is closed after reading.
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                try (Reader r = (Reader) o) {
                    while ((n = r.read(buf)) > 0) {
                        sb.append(buf, 0, n);
                    }
                }
                return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (o != null) {
                // Any other object, such as the String of the string flavor, is turned into UTF-8
                // bytes through toString.
                return new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (UnsupportedFlavorException | IOException e) {
            // A failed read is logged and gives null, the same as having no content.
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "getInputStreamFromClipboard()", e);
        }
        return null;
    }
}
