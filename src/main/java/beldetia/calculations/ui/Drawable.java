package beldetia.calculations.ui;

import java.awt.Image;

/**
 * A display that can give its current content as an image (for reports and the clipboard).
 */
public interface Drawable {

    /**
     * @return the image of the current content
     */
    Image getImage();
}
