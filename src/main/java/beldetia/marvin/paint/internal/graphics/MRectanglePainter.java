package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws a rectangle through its four corner points: the face in the background colour, then the
 * outline in the line colour (the selection colour when selected), and selection handles at the
 * corners of a selected or focused object.
 */
public class MRectanglePainter implements GraphicsPainter {

    /** Half the size of a selection handle, in pixels. */
    private static final double HANDLE = 2.5;

    @Override
    public void paint(MObject o, Graphics2D g, CTransform3D transform, MolPainterCommon common,
                      boolean isFocused, Color c, Color selc, Color focusc) {
        MRectangle r = (MRectangle) o;
        CTransform3D t = convertTransform(r, transform, true);
        Path2D path = outline(r, t);
        Color old = g.getColor();
        // The face is filled before the outline so the outline stays on top. A rectangle with no
        // background colour gets no fill.
        if (r.getBackground() != null && r.hasFace()) {
            g.setColor(r.getBackground());
            g.fill(path);
        }
        if (r.hasOutline()) {
            // A selected rectangle uses the selection colour. A missing line colour falls back to
            // the default colour c.
            Color lc = r.isSelected() ? selc : r.getLineColor();
            g.setColor(lc != null ? lc : c);
            Stroke oldStroke = g.getStroke();
            // The minimum width here is half a pixel, not the one pixel used for brackets.
            g.setStroke(new BasicStroke((float) Math.max(r.getThickness() * Math.abs(t.getScale()), 0.5),
                    BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.draw(path);
            g.setStroke(oldStroke);
        }
        g.setColor(old);
        paintHilight(r, g, t, common, isFocused, selc, focusc);
    }

    /**
     * @return the transformation the rectangle's points are read through: the object's own
     *         conversion of the painter transformation
     */
    public CTransform3D convertTransform(MRectangle r, CTransform3D t, boolean keepScale) {
        return r.convertTransform(t, keepScale);
    }

    /** Draws small handles on the corners of a selected or focused rectangle. */
    public void paintHilight(MRectangle r, Graphics2D g, CTransform3D t, MolPainterCommon common,
                             boolean isFocused, Color selc, Color focusc) {
        if (!r.isSelected() && !isFocused) {
            return;
        }
        Color old = g.getColor();
        // The focus colour wins over the selection colour, unless no focus colour is given.
        g.setColor(isFocused && focusc != null ? focusc : selc);
        DPoint3 p = new DPoint3();
        for (int i = 0; i < r.getPointCount(); i++) {
            r.getPoint(i).getLocation(p, t);
            // Each handle is 5 pixels square, centred on the point in graphical coordinates.
            g.fill(new Rectangle2D.Double(p.x - HANDLE, p.y - HANDLE, 2 * HANDLE, 2 * HANDLE));
        }
        g.setColor(old);
    }

    /** @return the closed outline through the rectangle's points in graphical coordinates */
    protected static Path2D outline(MRectangle r, CTransform3D t) {
        Path2D path = new Path2D.Double();
        DPoint3 p = new DPoint3();
        for (int i = 0; i < r.getPointCount(); i++) {
            r.getPoint(i).getLocation(p, t);
            // The first point starts the path and closePath joins the last point back to it, so
            // the outline is always closed.
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.closePath();
        return path;
    }
}
