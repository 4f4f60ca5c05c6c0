/*
 * Paints one graphical object onto a Graphics2D using the total transform, the molecule painter
 * and the original text, draw and fill colors.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

public interface GraphicsPainter {

    public void paint(MObject o, Graphics2D g2,
            CTransform3D totalConvMat, MolPainterCommon mol, boolean withGraphics,
            Color origTextColor, Color origDrawColor, Color origFillColor);

}
