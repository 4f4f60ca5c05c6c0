package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Encodes molecule images as JPEG. Quality is reset to 90 on every open and may be overridden by a
 * Q option in the range 0 to 100.
 */
public class JpegExport extends ImageExport {

    public JpegExport() {
    }

    /**
     * Perform export
     * @param mol   Molecule
     * @return      the encoded image as a byte array
     * @throws MolExportException if an error occurs while conversion
     */
    public Object convert(Molecule mol) throws MolExportException {
        BufferedImage img = (BufferedImage) super.convert(mol);
        return convert(img);
    }
    
    /**
     * Perform export
     * @param img   Image
     * @return      the encoded image as a byte array
     */
    public Object convert(BufferedImage img) throws MolExportException {
        JpegEncoder encoder = new JpegEncoder();

        // A scale of zero or below leaves the encoder at its own default scale.
        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }

        encoder.setImage(img);
        // The molecule source is embedded unless the nosource option has cleared saveSource.
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        encoder.setQuality(qualityValue);
        try {
            return encoder.encode();
        } catch (IOException e) {
            // Encoding failures are rethrown here, whereas doExportImage prints them and returns
            // null.
            throw new MolExportException(e);
        }
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Quality is reset before the options are parsed, so a Q option from an earlier open does
        // not carry over.
        qualityValue = 90;
        return super.open(fmtopts, props);
    }

    /**
     * Encodes the given image as JPEG with the current settings.
     *
     * @param img Expected type: BufferedImage object.
     * @return The encoded image bytes, or null if encoding failed.
     */
    public byte[] doExportImage(Object img, MProgressMonitor pmon) {
        JpegEncoder encoder = new JpegEncoder();

        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }

        encoder.setImage((BufferedImage) img);
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        encoder.setQuality(qualityValue);
        try {
            return encoder.encode();
        } catch (IOException e) {
            System.err.println(e.getMessage());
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
        // Options known to the superclass take priority; if it advanced the index, that option is
        // already consumed.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        char c = opts.charAt(i);
        switch (c) {
        case 'Q': {
            int j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Quality (Q)");
            // Both ends are inclusive, so Q0 and Q100 are accepted and Q101 throws.
            if ((k < 0) || (k > 100)) {
                throw new IllegalArgumentException("Invalid quality (Q) argument");
            } else {
                qualityValue = (int) k;
            }
            return j;
        }
        default: {
            // Any other word runs up to the next space, comma or line break; only nosource has an
            // effect, and other words are skipped silently.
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

}
