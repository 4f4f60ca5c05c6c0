package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Takes the values the user edits in an {@link ImageExportDialog} (property changes named as in
 * {@link ImageExportData}) into the export data.
 */
public class ImageExportDataHandler implements PropertyChangeListener {

    protected final ImageExportData data;

    public ImageExportDataHandler(ImageExportData data) {
        this.data = data;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object v = e.getNewValue();
        // Events with other names, or with values of the wrong type or null, are ignored.
        if (ImageExportData.WIDTH.equals(e.getPropertyName()) && v instanceof Integer) {
            widthChanged((Integer) v);
        } else if (ImageExportData.HEIGHT.equals(e.getPropertyName()) && v instanceof Integer) {
            heightChanged((Integer) v);
        } else if (ImageExportData.TRANSPARENT.equals(e.getPropertyName()) && v instanceof Boolean) {
            data.setTransparent((Boolean) v);
        }
    }

    protected void widthChanged(int w) {
        // An unchanged value is not set again, so no change event is fired for it.
        if (w != data.getWidth()) {
            data.setWidth(w);
        }
    }

    protected void heightChanged(int h) {
        if (h != data.getHeight()) {
            data.setHeight(h);
        }
    }
}
