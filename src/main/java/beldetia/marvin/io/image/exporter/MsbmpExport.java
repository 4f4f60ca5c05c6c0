package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.BmpEncoder;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * BMP image exporter
 *
 */
public class MsbmpExport extends ImageExport {

    /**
     * Perform export
     * @param mol   the Molecule
     * @return      a byte array
     * @throws MolExportException if an eroror occurs while conversion
     */
    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image) super.convert(mol);
        return doExportImage(img, null);
    }

    /**
     * Encodes the given image as BMP with the current settings.
     *
     * @param imgo Expected type: BufferedImage object.
     * @return byte array.
     */
    @Override
        public byte[] doExportImage(Object imgo, MProgressMonitor pmon)
        throws MolExportException
    {
        BmpEncoder encoder = new BmpEncoder();
        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }

        // The source is always set here; BMP has no nosource option.
        encoder.setMolSource(getMolSource());
        // The cast throws ClassCastException for anything that is not a BufferedImage.
        encoder.setImage((BufferedImage) imgo);
        try {
            return encoder.encode();
        } catch (IOException e) {
            throw new MolExportException(e);
        }
    }


}
