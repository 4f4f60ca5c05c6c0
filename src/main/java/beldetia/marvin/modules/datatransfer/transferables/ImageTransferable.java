/*
 * Renders the held molecule as image bytes for the clipboard and reads molecules back from
 * clipboard images. On export, createGraphicsStream works on a copy of the properties with scaled
 * width and height, builds exporter parameters for the current format and writes the molecule into
 * a byte buffer. getDataToClipboard hands out those bytes or a decoded image, depending on the
 * flavor. On import, getDataFromClipboard runs a MolImporter over the clipboard stream and falls
 * back to OSRA when nothing is read. Subclasses reuse both paths by resetting flavor and format in
 * their constructors.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.util.OSRA;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * The superclass for the exchangable image flavors.
 */
public class ImageTransferable extends MarvinTransferable {
    /**
     * Format name that begins the importer options string in getDataFromClipboard; a service URL
     * option may be appended to it.
     */
    protected String imageImporterFormatName;

    /**
     * Creates a new instance of ImageTransferable
     */
    public ImageTransferable() {
        // These defaults are set before a subclass constructor body runs, so subclasses overwrite
        // flavor and format afterwards.
        flavor = DataFlavor.imageFlavor;
        format = "jpeg";
        imageImporterFormatName = "osraimage";
    }

    /**
     * Also accepts the extra flavor if one is set.
     *
     * @param flv the flavor to check
     * @return true if the flavor is supported
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        if (extraFlavor!=null) return extraFlavor.equals(flv) || super.isDataFlavorSupported(flv);
        return super.isDataFlavorSupported(flv);
    }

    /**
     * Notes that flavor is the first item in the list
     * @return DataFlavor[]
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The result holds the main flavor at index 0 and, only when an extra flavor exists, that
        // flavor at index 1.
        int count = 1;
        if (extraFlavor!=null) count++;
        DataFlavor[] ret = new DataFlavor[count];
        ret[0] = flavor;
        if (extraFlavor!=null) ret[1] = extraFlavor;
        return ret;
    }

    /**
     * Create a ByteArrayInputStream out of the image stream of the specified format.
     * @param fmt
     * @return ByteArrayInputStream
     */
    public ByteArrayInputStream createGraphicsStream(String fmt) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Scaling a copy keeps the shared properties unchanged, so repeated exports do not scale
        // width and height again.
        Properties props = copyProperties(properties);
        scalePropertiesToScreenSize(props);

        String params = ImageExportUtil.createImageExporterParameter(props, fmt, molecule.getDocument());
        try {
            MolExporter exporter = new MolExporter(outputStream, params);
            exporter.write(molecule);
            exporter.close();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Export failures are only printed, so a failed write yields a stream over whatever bytes
        // were written, possibly none.
        byte[] data = outputStream.toByteArray();
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        return null;
    }

    /**
     * Creates a safe copy of properties object. Required as the original might be
     * manipulated in this class. Copies only String-String values.
     * @param properties
     * @return
     */
    private Properties copyProperties(Properties properties) {
        Properties props = new Properties();
        if (properties != null) {
            // Every key and value goes through toString, so a Double 300.0 is stored as the string
            // "300.0"; defaults of the source object are not copied because keySet lists only
            // direct entries.
            for (Object o : properties.keySet()) {
                props.setProperty(o.toString(), properties.get(o).toString());
            }
        }
        return props;
    }

    private void scalePropertiesToScreenSize(Properties properties) {
        scalePixels("width", properties);
        scalePixels("height", properties);
    }

    private void scalePixels(String key, Properties properties) {
        if (properties.get(key) != null) {
            // scale the pixel size by the default paint scale relative to 18
            double pixels = getDoubleFromProperties(key);
            pixels *= MolPainterCommon.DEFAULT_PAINT_SCALE/18.0;
            properties.setProperty(key, String.valueOf((int)pixels));
        }
    }

    /**
     * A Double, a numeric String or an Integer becomes a double; a missing key or any other type
     * gives 0, and a non-numeric String throws NumberFormatException.
     */
    double getDoubleFromProperties(String key) {
        Object object = properties.get(key);
        if (object instanceof Double) return ((Double)object).doubleValue();
        else if (object instanceof String) return Double.parseDouble((String)object);
        else if (object instanceof Integer) return ((Integer)object).intValue();
        return 0;
    }

    @Override
    protected Object getDataToClipboard(DataFlavor dataFlavor) {
        ByteArrayInputStream stream = createGraphicsStream(format);
        // The extra flavor is tested first and receives the raw encoded bytes; equals against a
        // null extra flavor is simply false.
        if (dataFlavor.equals(extraFlavor)) {
            return stream;
        } else if (dataFlavor.equals(flavor)) {
            try {
                // ImageIO returns null when no reader recognises the bytes; read errors and
                // unmatched flavors fall through to an empty stream.
                return ImageIO.read(stream);
            } catch (IOException e) {
            }
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Imports a molecule from the image on the clipboard.
     */
    @Override
    protected Object getDataFromClipboard(DataFlavor dataFlavor) throws IOException {
        Molecule mol = null;
        if (dataFlavor.equals(extraFlavor) || dataFlavor.equals(flavor)) {
            try {
                String opts = imageImporterFormatName;
                MolImporter importer;
                // A non-empty service URL makes the importer read from a temporary file, with
                // options such as osraimage:imageImportServiceURL=<url>.
                if (properties!=null && properties.getProperty("imageImportServiceURL")!=null && !properties.getProperty("imageImportServiceURL").isEmpty()) {
                    opts += ":imageImportServiceURL=" + properties.getProperty("imageImportServiceURL");
                    File f = File.createTempFile("marvin_clipboard", "tempmol");
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        ImageTransferable.copy(getInputStreamFromClipboard(), out);
                    }
                    importer = new MolImporter(f, opts);
                } else {
                    importer = new MolImporter(getInputStreamFromClipboard(), opts);
                }
                mol = importer.read();
                importer.close();
                // The clipboard stream is fetched again for OSRA because the importer already
                // consumed the first one.
                if (mol == null && OSRA.isAvailable()) {
                    // if the image import fails use OSRA
                    mol = MolImporter.importMol(OSRA.readSDFFromStream(getInputStreamFromClipboard()));
                }
                return mol;
            } catch (MolFormatException e) {
                // Unparseable content gives null; other I/O errors propagate to the caller.
                return null;
            }
        } else return null;
    }

    /**
     * Copies an InputStream to an OutputStream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until end of stream; neither stream is closed here.
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }
}
