package beldetia.naming.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image file helpers.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Converts an image file (any format the image I/O of the Java runtime reads: PNG, JPEG, GIF,
     * BMP, TIFF ...) to another format.
     * @param format the output format name, e.g. "png"
     * @throws IOException if the image cannot be read or written in that format
     */
    public static void convertImage(File in, File out, String format) throws IOException {
        BufferedImage img = ImageIO.read(in);
        // ImageIO.read gives null when no installed reader accepts the file.
        if (img == null) {
            throw new IOException("Unknown image format: " + in);
        }
        // ImageIO.write gives false when there is no writer for the format name.
        if (!ImageIO.write(img, format, out)) {
            throw new IOException("No image writer for " + format);
        }
    }
}
