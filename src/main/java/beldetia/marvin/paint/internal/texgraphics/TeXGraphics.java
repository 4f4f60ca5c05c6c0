package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A laid-out label written in the simple TeX markup: its bounds, the patch that hides the bonds
 * under it, and its painting around a given centre point.
 */
public interface TeXGraphics {

    /** @return the integer bounds of the label placed at the centre */
    Rectangle getBounds(Point2D center);

    /** @return the bounds of the label placed at the centre */
    Rectangle2D getBounds2D(Point2D center);

    /** @return the area the label covers placed at the centre, with rounded element patches */
    Area getPatch(Point2D center);

    /**
     * Paints the label at the centre in the foreground colour, on a patch of the background
     * colour when that is not null.
     */
    void paintComponent(Point2D center, Graphics2D g, Color foreGroundColor, Color backGroundColor);
}
