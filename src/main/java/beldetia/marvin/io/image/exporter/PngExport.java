package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PngExport extends ImageExport {

   /**
    * Public and changed by open, convert and option parsing, so the value depends on the call
    * order.
    */
   public int bitsPerPixel = 32;
    /**
     * Must stay in step with the values listed in the error message in parseOption and with
     * PngExporter.BitPixelValues.
     */
    private static final long[] validBitrates = { 1L, 2L, 4L, 8L, 24L, 32L };

    /**
     * Perform export
     * @param mol   Molecule
     * @return      the encoded image as a byte array
     * @throws MolExportException if an error occurs while conversion
     */
    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image) super.convert(mol);
        return convert(img);
    }
    /**
     * Perform export
     * @param img   Image
     * @return      the encoded image as a byte array
     */
    public Object convert(Image img) {
        // With the alpha channel enabled, any b option is overridden with 32 so transparency is
        // kept.
        if( isAlphaChannelEnabled() ) {
            bitsPerPixel = 32;
        }
        return encodeImage( img );
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
          // Resets the depth to 32 before the options are parsed, so each open starts from the
          // default.
          bitsPerPixel = 32;
          return super.open(fmtopts, props);
    }

    /**
     * Encodes the given image as PNG with the current settings.
     *
     * @param img The Image to be exported.
     * @param pmon a {@link beldetia.common.util.MProgressMonitor} object
     * @return byte array.
     */
    public byte[] doExportImage(Object img, MProgressMonitor pmon) {
        return encodeImage( img );
    }

    /**
     * Shared by both entry points. On IOException it returns null rather than throwing.
     */
    private byte[] encodeImage( Object img ) {
        PngEncoder encoder = new PngEncoder();

        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }

        encoder.setImage((BufferedImage) img);
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        encoder.setBitDepth(bitsPerPixel);
        try {
            return encoder.encode();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse an option
     * @param opts  Option string
     * @param index Index position
     * @return      int
     * @throws java.lang.IllegalArgumentException
     */
    protected int parseOption(String opts, int index) throws IllegalArgumentException {
        int i = index;
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        char c = opts.charAt(i);
        switch (c) {
        case 'b': {
            int j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Bits/pixel");
            boolean contains = false;
            // Exact membership test. For example, b16 passes findEndInt and readLong but is
            // rejected here.
            for( int idx=0;idx<validBitrates.length && !contains;idx++ ) {
                contains = validBitrates[idx] == k;
            }
            if( !contains ) {
                throw new IllegalArgumentException("Invalid bits/pixel option \"" + opts.substring(i, j) +
                    "\". Valid values are 1, 2, 4, 8, 24, 32");
            } else {
                bitsPerPixel = (int) k;
            }
            return j;
        }
        default: {
            int j;
            for (j = i; j < opts.length(); j++) {
                c = opts.charAt(j);
                if (" ,\n\r\t".indexOf(c) >= 0) {
                    break;
                }
            }
            String lopt = opts.substring(i, j);
            if (lopt.equalsIgnoreCase("nosource")) {
                saveSource = false;
            }
            return i + lopt.length();
        }
        }
    }
    
    /**
     * Paint image
     * @param mol           Molecule
     * @param painter       Painter
     * @param image         Image
     * @param size          Size
     */
    protected void paint(Molecule mol, MolPainter painter, Object image, Dimension size) {
        MolPainterCommon common = painter.getCommon();
        // The flag is only switched on, never off, so the painter keeps it once it has been set.
        if( transparency ) {
            common.setPngTransparency( true );
        }
        super.paint(mol,painter,image, size);
    }

}
