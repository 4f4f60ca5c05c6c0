package beldetia.marvin.common.swing.modules.image.io.export;

import java.util.Properties;

/**
 * Image export values kept over a copy of the panel's merged display properties; the initial width and
 * height are the structure's size there ({@code width}, {@code height}).
 */
public class ImageExportDataObject extends ImageExportData {

    private final Properties props;

    public ImageExportDataObject(Properties merged) {
        // A copy, so edits never reach the panel's properties.
        props = new Properties();
        props.putAll(merged);
    }

    private int intProp(String key) {
        try {
            // A missing or non-numeric value gives 0, which the dialog shows as 1.
            return Integer.parseInt(props.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getWidth() {
        return intProp(WIDTH);
    }

    @Override
    public void setWidth(int w) {
        int old = getWidth();
        props.setProperty(WIDTH, Integer.toString(w));
        // The event is fired only when the old and new values differ.
        changes.firePropertyChange(WIDTH, old, w);
    }

    @Override
    public int getHeight() {
        return intProp(HEIGHT);
    }

    @Override
    public void setHeight(int h) {
        int old = getHeight();
        props.setProperty(HEIGHT, Integer.toString(h));
        changes.firePropertyChange(HEIGHT, old, h);
    }

    @Override
    public boolean isTransparent() {
        // A missing key reads as false.
        return Boolean.parseBoolean(props.getProperty(TRANSPARENT));
    }

    @Override
    public void setTransparent(boolean b) {
        boolean old = isTransparent();
        props.setProperty(TRANSPARENT, Boolean.toString(b));
        changes.firePropertyChange(TRANSPARENT, old, b);
    }

    /** A copy, since the parameter builder removes keys from what it gets. */
    @Override
    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(props);
        return p;
    }
}
