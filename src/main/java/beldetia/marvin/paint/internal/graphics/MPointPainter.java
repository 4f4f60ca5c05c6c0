/*
 * Draws a point as a small white-filled circle with a coloured outline, centred on its transformed
 * location and sized from the transform scale.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;

public class MPointPainter implements GraphicsPainter {
    public void paint(MObject mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color c, Color selc, Color focusc) {
    	MPoint mp = (MPoint)mo;
    	DPoint3 p = mp.getLocation(t);
        // The radius is 0.2 model units, so at scale 20 a point at (100,50) gets the box 96..104
        // by 46..54.
        double d = 0.2*t.getScale();
        int x1 = (int)Math.round(p.x - d);
        int y1 = (int)Math.round(p.y - d);
        int x2 = (int)Math.round(p.x + d);
        int y2 = (int)Math.round(p.y + d);
        // min and abs keep the box valid when a negative scale makes d negative and swaps x1 and
        // x2.
        int x = x1 < x2 ? x1 : x2;
        int y = y1 < y2 ? y1 : y2;
        int w = Math.abs(x1 - x2);
        int h = Math.abs(y1 - y2);
        Color old = g.getColor();
        g.setColor(Color.white);
        g.fillOval(x, y, w, h);
        // A selected point uses selc; otherwise it uses c, or the colour already on g when c is
        // null.
        g.setColor(mp.isSelected() ? selc : (c != null ? c : old));
        g.drawOval(x, y, w, h);
        g.setColor(old);
    }
}
