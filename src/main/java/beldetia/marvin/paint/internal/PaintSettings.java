package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class PaintSettings {

    private double scale;
    private transient FontSettings fontSettings = null;
    private final Point2D corner = new Point2D.Double(0, 0);
    private final Dimension screen = new Dimension(0, 0);
    private boolean centralized = false;

    private ColorCollection colors;
    
    public PaintSettings() {
    }
    
    /**
     * The no-argument constructor leaves scale at 0.
     */
    public PaintSettings(double scale) {
        this.scale = scale;
    }

    /**
     * @return Returns the scale.
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the scale (at least 0.1) if it differs from the current one, and
     * clears the font settings.
     * @param scale The scale to set.
     */
    public void setScale(double scale) {
        // Compares magnitudes only, so a change under 1e-6, or a pure sign flip such as -2 against
        // 2, is ignored. Otherwise the value is clamped to at least 0.1.
        if(Math.abs(Math.abs(scale) - Math.abs(this.scale)) > 1e-06) {
            double z = Math.max(0.1, scale);
            this.scale = z;
            // Font settings are dropped on every real scale change, so getFontSettings returns
            // null until they are set again.
            fontSettings = null;
        }
    }
    
    /**
     * @return Returns the fontSettings.
     */
    public FontSettings getFontSettings() {
        return fontSettings;
    }
    
    /**
     * @param fontSettings The fontSettings to set.
     */
    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }
    
    /**
     * @return Returns a copy of the corner.
     */
    public Point2D getCorner() {
        // Returns a copy, so callers cannot move the stored corner.
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    /**
     * @param corner The corner to set.
     */
    public void setCorner(Point2D corner) {
        this.corner.setLocation(corner.getX(), corner.getY());
    }

    /**
     * @return Returns the screen size.
     */
    public Dimension getScreen() {
        // Unlike getCorner, this returns the live object, and changes to it alter these settings.
        return screen;
    }

    /**
     * @param screen The screen to set.
     */
    public void setScreen(Dimension screen) {
        this.screen.setSize(screen.getWidth(), screen.getHeight());
    }

    /**
     * @return Returns the centralized.
     */
    public boolean isCentralized() {
        return centralized;
    }

    /**
     * @param centralized The centralized to set.
     */
    public void setCentralized(boolean centralized) {
        this.centralized = centralized;
    }

    public ColorCollection getColors() {
        return colors;
    }

    public void setColors(ColorCollection colors) {
        this.colors = colors;
    }
    
}
