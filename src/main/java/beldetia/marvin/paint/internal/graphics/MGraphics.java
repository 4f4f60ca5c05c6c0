/*
 * Declares a single callback for objects that draw themselves onto a Graphics2D.
 */
package beldetia.marvin.paint.internal.graphics;

import java.awt.Graphics2D;

public interface MGraphics {
    void paint(Graphics2D g);
}
