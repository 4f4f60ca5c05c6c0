package beldetia.util;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Splash screens of the desktop products: the product's splash image with its name and the
 * program version written on it.
 */
public class SplashScreenUtils {

    /** The products that show a splash screen, with the name written on it. */
    public enum Product {
        MarvinSketch("MarvinSketch"),
        MarvinSketch_NET("MarvinSketch .NET"),
        MarvinSpace("MarvinSpace"),
        Metabolizer("Metabolizer"),
        Reactor("Reactor"),
        Standardizer("Standardizer"),
        Structure_Checker("Structure Checker");

        private final String displayName;

        Product(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Returns a copy of the given splash image with the product name and the version of the
     * running program written in its lower left corner; the given image is left unchanged.
     */
    public static BufferedImage getSplashScreen(Product product, BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The size is a twentieth of the height, kept within 10 to 14: 160 pixels give 10, 240
            // give 12, and 400 give 14.
            int size = Math.max(10, Math.min(14, image.getHeight() / 20));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            FontMetrics fm = g.getFontMetrics();
            String text = product.getDisplayName() + " " + getVersion();
            g.setColor(new Color(0x40, 0x40, 0x40));
            // The text starts half a line height from the left edge, and its descent ends half a
            // line height above the bottom. With line height 16 and descent 4 on a 300-pixel
            // image, x is 8 and the baseline is 300 - 4 - 8 = 288.
            g.drawString(text, fm.getHeight() / 2, image.getHeight() - fm.getDescent() - fm.getHeight() / 2);
        } finally {
            // Disposing in finally frees the graphics context even if drawing fails.
            g.dispose();
        }
        return copy;
    }

    /**
     * Reads the splash image at the given URL, writes the product and version on it and shows it
     * through {@link MarvinSplashScreen}; {@link MarvinSplashScreen#disposeSplash()} closes it.
     * A null or unreadable URL shows nothing.
     */
    public static void showSplashScreen(Product product, URL imageUrl) {
        if (imageUrl == null) {
            return;
        }
        try {
            BufferedImage image = ImageIO.read(imageUrl);
            // ImageIO.read() gives null when no reader knows the format, and then nothing is
            // shown.
            if (image != null) {
                MarvinSplashScreen.splash(getSplashScreen(product, image));
            }
        } catch (IOException e) {
            System.err.println("Cannot read splash image " + imageUrl + ": " + e.getMessage());
        }
    }

    /** The implementation version of the running program, or "" when the jar names none. */
    private static String getVersion() {
        // getPackage() can be null, and the implementation version comes from the jar manifest, so
        // either may be missing.
        String v = SplashScreenUtils.class.getPackage() != null
                ? SplashScreenUtils.class.getPackage().getImplementationVersion() : null;
        return v != null ? v : "";
    }
}
