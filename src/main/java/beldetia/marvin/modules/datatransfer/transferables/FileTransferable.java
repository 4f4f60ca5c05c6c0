/*
 * Reads a molecule from a file that was copied or dropped as a Java file list. If the first entry
 * is a File, it is opened as a MolInputStream carrying its absolute path and parsed by the
 * superclass's createMoleculeFromInputStream. A resulting Molecule is tagged with the property
 * ClipboardOriginIsFile set to "true". Writing is not supported, since getDataToClipboard returns
 * null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolInputStream;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads argument of <tt>java.io.File</tt> format from clipboard.
 */
public class FileTransferable extends MarvinTransferable {

    /**
     * Constructor.
     */
    public FileTransferable() {
        // Uses AWT's standard file-list flavor, whose data is a List of File objects.
        flavor = DataFlavor.javaFileListFlavor;
        format = "file";
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor flv) {
        InputStream is = getInputStreamFromClipboard();
        if (is != null) {
            Object ret = createMoleculeFromInputStream(is);
            // Only a Molecule result is tagged. Any other object is returned unchanged.
            if (ret instanceof Molecule) {
                addPropertyToMol((Molecule) ret, "ClipboardOriginIsFile", "true");
            }
            return ret;
        }
        return null;
    }

    private void addPropertyToMol(Molecule mol, String key, String val) {
        mol.properties().setString(key, val);
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flv) {
        // Returns null for every flavor, so nothing is written to the clipboard.
        return null;
    }

    @Override
    protected InputStream getInputStreamFromClipboard() {
        Object data = null;
        InputStream is = null;
        try {
            // transfer must be set beforehand. Flavor and I/O errors are logged and leave data
            // null, which the instanceof check below then skips, so null is returned.
            data = transfer.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "getInputStreamFromClipboard()", e);
        } catch (IOException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "getInputStreamFromClipboard()", e);
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            // Only the first file is read, and the rest of the list is ignored. An empty list
            // makes get(0) throw IndexOutOfBoundsException.
            Object item = list.get(0);
            if (item instanceof File) {
                File f = (File) item;
                try {
                    is = new MolInputStream(new FileInputStream(f), null, null, f.getAbsolutePath());
                } catch (IOException ex) {
                    // A file that can't be opened is reported on standard error, and null is
                    // returned.
                    System.err.println("cannot read file " + f.getPath());
                }
            }
        }
        return is;
    }
}
