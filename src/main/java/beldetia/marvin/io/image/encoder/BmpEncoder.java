package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a 24 bit Windows bitmap (transparency flattened onto white), with the
 * resolution of the scale (scale 18 is 72 dpi). The format has no place for the molecule source,
 * which is therefore not kept.
 */
public class BmpEncoder {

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
        BufferedImage img = PngEncoder.convert(image, 24);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("bmp").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata meta = null;
        if (scale > 0) {
            meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
            if (meta.isStandardMetadataFormatSupported()) {
                double mmPerPixel = 25.4 / (scale / 18.0 * 72.0);
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
                IIOMetadataNode dim = new IIOMetadataNode("Dimension");
                IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize");
                h.setAttribute("value", Double.toString(mmPerPixel));
                IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize");
                v.setAttribute("value", Double.toString(mmPerPixel));
                dim.appendChild(h);
                dim.appendChild(v);
                root.appendChild(dim);
                try {
                    meta.mergeTree("javax_imageio_1.0", root);
                } catch (javax.imageio.metadata.IIOInvalidTreeException | UnsupportedOperationException e) {
                    meta = null;
                }
            } else {
                meta = null;
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), param);
        } finally {
            writer.dispose();
        }
        return bos.toByteArray();
    }
}
