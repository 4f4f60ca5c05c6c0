package beldetia.marvin.io.image.encoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as PNG at a bit depth of 1, 2, 4, 8 (palette), 24 (RGB) or 32 (RGB with
 * alpha). The molecule source is kept in a "molecule" text chunk, the scale as the resolution
 * (scale 18 is 72 dpi).
 */
public class PngEncoder {

    private BufferedImage image;
    private String molSource;
    private double scale = -1;
    /**
     * The default of 32 bits keeps the alpha channel.
     */
    private int bitDepth = 32;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molSource) {
        this.molSource = molSource;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /** @return the PNG file's bytes */
    public byte[] encode() throws IOException {
        // Any bit depth other than 1, 2, 4, 8, 24 or 32 throws IllegalArgumentException here,
        // because setBitDepth does not check it.
        BufferedImage img = convert(image, bitDepth);
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("png");
        ImageWriter writer = it.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The metadata is built for the converted image, not for the source image.
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
        addMetadata(meta);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), param);
        } finally {
            writer.dispose();
        }
        return bos.toByteArray();
    }

    /**
     * The nodes are merged into the writer's default metadata, so chunks that are not set here
     * keep their defaults.
     */
    private void addMetadata(IIOMetadata meta) throws IIOInvalidTreeException {
        String format = "javax_imageio_png_1.0";
        IIOMetadataNode root = new IIOMetadataNode(format);
        if (molSource != null && !molSource.isEmpty()) {
            IIOMetadataNode text = new IIOMetadataNode("tEXt");
            IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
            // "molecule" is the keyword under which the source can be found again in the text
            // chunk.
            entry.setAttribute("keyword", "molecule");
            entry.setAttribute("value", molSource);
            text.appendChild(entry);
            root.appendChild(text);
        }
        if (scale > 0) {
            // PNG resolution has metres as its only real unit. For example, scale 18 gives 72 dpi,
            // which is 2835 pixels per metre.
            long ppm = Math.round(scale / 18.0 * 72.0 / 0.0254);
            IIOMetadataNode phys = new IIOMetadataNode("pHYs");
            phys.setAttribute("pixelsPerUnitXAxis", Long.toString(ppm));
            phys.setAttribute("pixelsPerUnitYAxis", Long.toString(ppm));
            phys.setAttribute("unitSpecifier", "meter");
            root.appendChild(phys);
        }
        // The merge is skipped when neither the source nor the scale added a node.
        if (root.getLength() > 0) {
            meta.mergeTree(format, root);
        }
    }

    /** @return the image in the colour model of the bit depth */
    static BufferedImage convert(BufferedImage src, int bits) {
        switch (bits) {
            case 32:
                return redraw(src, new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB));
            case 24:
                return redraw(src, new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB));
            case 8:
                // TYPE_BYTE_INDEXED uses Java's default 256 entry palette.
                return redraw(src, new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_INDEXED));
            case 1:
            case 2:
            case 4:
                // The packed types get a palette of 2, 4 or 16 entries that matches the bit depth.
                return redraw(src, new BufferedImage(src.getWidth(), src.getHeight(),
                        BufferedImage.TYPE_BYTE_BINARY, palette(bits)));
            default:
                throw new IllegalArgumentException("Invalid bits/pixel: " + bits);
        }
    }

    private static IndexColorModel palette(int bits) {
        // n is 2, 4 or 16.
        int n = 1 << bits;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        if (bits == 4) {
            // The list must have exactly 16 colours, one for each palette entry at 4 bits.
            Color[] base = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN,
                    Color.MAGENTA, Color.YELLOW, Color.GRAY, Color.LIGHT_GRAY, Color.DARK_GRAY,
                    new Color(128, 0, 0), new Color(0, 128, 0), new Color(0, 0, 128),
                    new Color(128, 128, 0), new Color(255, 128, 0)};
            for (int i = 0; i < n; i++) {
                r[i] = (byte) base[i].getRed();
                g[i] = (byte) base[i].getGreen();
                b[i] = (byte) base[i].getBlue();
            }
        } else {
            for (int i = 0; i < n; i++) {
                // This is an even grey ramp: 1 bit gives 0 and 255, and 2 bits give 0, 85, 170 and
                // 255.
                int v = i * 255 / (n - 1);
                r[i] = g[i] = b[i] = (byte) v;
            }
        }
        return new IndexColorModel(bits, n, r, g, b);
    }

    private static BufferedImage redraw(BufferedImage src, BufferedImage dst) {
        // A source that already has the same non-indexed type is returned without a copy. Indexed
        // targets are always redrawn, because the same type can carry another palette.
        if (src.getType() == dst.getType() && !(dst.getColorModel() instanceof IndexColorModel)) {
            return src;
        }
        Graphics2D g = dst.createGraphics();
        // A new image without alpha starts black, so it is filled white first. Transparent source
        // pixels then come out white.
        if (!dst.getColorModel().hasAlpha()) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        }
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }
}
