package beldetia.marvin.modules;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Creates the images that structures are drawn on.
 */
public class CreateImage {

    /**
     * @param size the image size
     * @param argb the background colour as 0xAARRGGBB (alpha 0 gives a transparent image)
     * @return an ARGB image filled with the background colour
     */
    public static BufferedImage createEmptyBackground(Dimension size, int argb) {
        // Sizes are clamped to 1 because BufferedImage throws on zero or negative dimensions.
        BufferedImage img = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Src writes the colour with its alpha instead of blending, so the pixels are exactly argb
        // even when translucent.
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setColor(new java.awt.Color(argb, true));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }
}
