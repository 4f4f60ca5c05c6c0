package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * The values of an image export: width and height in pixels and a transparent background, over the
 * display settings of the panel. Changes are fired as property changes named {@link #WIDTH},
 * {@link #HEIGHT} and {@link #TRANSPARENT}.
 */
public abstract class ImageExportData {

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String TRANSPARENT = "transbg";

    /**
     * Subclasses fire through this object when a value is set.
     */
    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /** Adds a listener and passes it the current values at once, so a view starts from them. */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
        // These events go straight to the new listener only, so other listeners get no repeat. The
        // old value is null.
        l.propertyChange(new java.beans.PropertyChangeEvent(this, WIDTH, null, getWidth()));
        l.propertyChange(new java.beans.PropertyChangeEvent(this, HEIGHT, null, getHeight()));
        l.propertyChange(new java.beans.PropertyChangeEvent(this, TRANSPARENT, null, isTransparent()));
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    /**
     * Width in pixels.
     */
    public abstract int getWidth();

    public abstract void setWidth(int w);

    public abstract int getHeight();

    public abstract void setHeight(int h);

    public abstract boolean isTransparent();

    public abstract void setTransparent(boolean b);

    /**
     * The settings for {@link beldetia.util.ImageExportUtil#createImageExporterParameter}: the display
     * settings with the chosen size and background.
     */
    public abstract Properties getProperties();
}
