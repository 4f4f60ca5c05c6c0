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

import org.w3c.dom.Node;

/**
 * Writes an image as JPEG at a quality of 0 to 100 (transparency is flattened onto white). The
 * molecule source goes into a comment segment, the scale into the resolution (scale 18 is 72 dpi).
 */
public class JpegEncoder {

    private BufferedImage image;
    private String molSource;
    private double scale = -1;
    private int quality = 90;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molSource) {
        this.molSource = molSource;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** @param quality 0 (smallest file) to 100 (best image) */
    public void setQuality(int quality) {
        // The range is checked here, so encode always maps quality into 0.0 to 1.0, e.g. 90 gives
        // 0.9.
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("JPEG quality must be between 0 and 100: " + quality);
        }
        this.quality = quality;
    }

    /** @return the JPEG file's bytes */
    public byte[] encode() throws IOException {
        // JPEG has no alpha, so transparent pixels are flattened onto white as 24 bit RGB.
        BufferedImage img = PngEncoder.convert(image, 24);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // ImageWriteParam takes a compression quality only in explicit mode. Without this line,
        // setCompressionQuality throws.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        // The default metadata is built for this image type and param, so that the edited tree
        // matches what the writer expects.
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
        String format = "javax_imageio_jpeg_image_1.0";
        Node root = meta.getAsTree(format);
        if (scale > 0) {
            // The JFIF node can be missing. In that case the resolution is not written.
            IIOMetadataNode jfif = find(root, "app0JFIF");
            if (jfif != null) {
                // For example, scale 27 gives 108 dpi. resUnits 1 means the densities are dots per
                // inch.
                int dpi = (int) Math.round(scale / 18.0 * 72.0);
                jfif.setAttribute("resUnits", "1");
                jfif.setAttribute("Xdensity", Integer.toString(dpi));
                jfif.setAttribute("Ydensity", Integer.toString(dpi));
            }
        }
        if (molSource != null && !molSource.isEmpty()) {
            IIOMetadataNode seq = find(root, "markerSequence");
            if (seq != null) {
                // A "com" node becomes a JPEG comment segment holding the molecule source.
                IIOMetadataNode com = new IIOMetadataNode("com");
                com.setAttribute("comment", molSource);
                seq.appendChild(com);
            }
        }
        // Edits to the tree take effect only once it is set back into the metadata.
        meta.setFromTree(format, root);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), param);
        } finally {
            // The writer is released even when writing fails.
            writer.dispose();
        }
        return bos.toByteArray();
    }

    /**
     * This is a depth-first search that returns the first node with the name, or null.
     */
    private static IIOMetadataNode find(Node n, String name) {
        if (name.equals(n.getNodeName())) {
            return (IIOMetadataNode) n;
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            IIOMetadataNode r = find(c, name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
