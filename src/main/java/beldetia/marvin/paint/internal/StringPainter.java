/*
 * Draws a string on a Graphics2D at integer coordinates.
 */
package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

public interface StringPainter {
    
    void drawString(Graphics2D g, String str, int x, int y);
    
}
