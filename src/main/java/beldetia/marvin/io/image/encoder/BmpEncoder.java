package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes an image as a 24 bit Windows bitmap (transparency flattened onto white), with the
 * resolution of the scale (scale 18 is 72 dpi) in its header. The format has no place for the
 * molecule source, which is therefore not kept.
 */
public class BmpEncoder {

    /** Offset of the horizontal resolution (pixels per metre) in the BMP file header. */
    private static final int X_PELS_PER_METER = 38;

    private BufferedImage image;
    private String molSource;
    private double scale = -1;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molSource) {
        this.molSource = molSource;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** @return the BMP file's bytes */
    public byte[] encode() throws IOException {
        // The image is flattened to 24 bit RGB onto white, so the BMP has no alpha.
        BufferedImage img = PngEncoder.convert(image, 24);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts the image, and that becomes an
        // IOException here.
        if (!ImageIO.write(img, "bmp", bos)) {
            throw new IOException("No BMP writer available");
        }
        byte[] b = bos.toByteArray();
        // The two 4 byte fields at offsets 38 to 45 are patched only when the header reaches that
        // far.
        if (scale > 0 && b.length > X_PELS_PER_METER + 8) {
            // For example, scale 18 gives 72 dpi, and 72 / 0.0254 gives 2834.6, which rounds to
            // 2835 pixels per metre.
            int ppm = (int) Math.round(scale / 18.0 * 72.0 / 0.0254);
            putInt(b, X_PELS_PER_METER, ppm);
            putInt(b, X_PELS_PER_METER + 4, ppm);
        }
        return b;
    }

    /**
     * BMP header fields are little-endian, so the lowest byte comes first.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
