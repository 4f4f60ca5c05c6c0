package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PPM image export: the painted image as a binary portable pixmap ("P6", 8 bits a channel).
 */
public class PpmExport extends ImageExport {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The image painted by super.convert is encoded at once, so the result is the PPM bytes.
        return doExportImage(super.convert(mol), null);
    }

    @Override
    public byte[] doExportImage(Object image, beldetia.common.util.MProgressMonitor pmon) {
        BufferedImage img = (BufferedImage) image;
        int w = img.getWidth();
        int h = img.getHeight();
        // The buffer holds three bytes per pixel plus room for the short header.
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h * 3 + 20);
        // The header is P6, then width and height, then a maximum of 255, which means one byte per
        // channel.
        out.writeBytes(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getRGB gives ARGB. The alpha byte is dropped, and R, G, B are written row by row
                // from the top.
                int rgb = img.getRGB(x, y);
                out.write(rgb >> 16 & 0xff);
                out.write(rgb >> 8 & 0xff);
                out.write(rgb & 0xff);
            }
        }
        return out.toByteArray();
    }
}
