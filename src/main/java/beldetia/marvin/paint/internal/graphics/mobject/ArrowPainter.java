/*
 * Paints reaction arrows and arrow-headed polylines onto a Graphics2D. accept decides which
 * document objects this painter handles. paint turns an accepted object into an
 * ArrowRepresentation through ArrowRepresentationFactory and fills its shape in the selection
 * color, the arrow's own line color or the foreground color. It draws round handles on the control
 * points when the object is highlighted or focused but not selected, then draws the
 * representation's text label. All drawing goes to a copy of the caller's graphics, so the color
 * and font changes stay local.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

public class ArrowPainter implements Painter {

    /**
     * Radius of the control point handles, in graphics units.
     */
    private static final int CTRL_POINT_RADIUS = 4;
    
    // end point arrow head flags that ArrowRepresentationFactory can represent
    private static Integer[] acceptedHeads = {64, 128, 32, 16, 8, 0};

    @Override
    public boolean accept(MObject o) {
        // Electron-flow objects are turned down before the type checks below, so they are never
        // painted here.
        if (o instanceof MEFlow) {
            return false;
        }
        if (o instanceof MRArrow) {
            return true;
        } else if (o instanceof MPolyline) {
            MPolyline mpl = (MPolyline) o;
            // A polyline qualifies only when it is marked as an arrow and the head flag at index 1
            // is in acceptedHeads; for example a flag of 16 passes, while a flag of 1 is refused.
            if (mpl.isArrow() && Arrays.asList(acceptedHeads).contains(mpl.getArrowFlags(1))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings settings, MolPainterTransformations transformations,
            MObject o) {
        ArrowRepresentation representation = createRepresentationForMObject(o, transformations);
        // The factory returns null for objects it cannot represent, and then nothing is drawn.
        if (representation != null) {
            // Drawing on a copy keeps the color and font set below off the caller's context; the
            // copy is disposed at the end.
            Graphics2D graphics = (Graphics2D) g.create();
            if (o.isSelected()) {
                graphics.setColor(settings.getColors().getSelectionColor());
            } else {
                if (representation.getLineColor() != null) {
                    graphics.setColor(representation.getLineColor());
                } else {
                    graphics.setColor(settings.getColors().getForeground());
                }
            }
            // Head size and line thickness are multiplied by the current scale when the shape is
            // built.
            graphics.fill(representation.getArrowShape(transformations.getTransformScale()));
            // Handles are drawn only for an unselected object that is highlighted or holds the
            // document focus.
            if (!o.isSelected() && (doc.isHighlighted(o) || doc.getFocus() == o)) {
                for (Point2D p : representation.getControlPoints()) {
                    graphics.setColor(Color.WHITE);
                    // Each handle is a circle of radius 4, so 8 units across, centred on the
                    // point: first filled white, then outlined in light gray.
                    graphics.fill(new Ellipse2D.Double(p.getX() - CTRL_POINT_RADIUS, p.getY() - CTRL_POINT_RADIUS, 2 * CTRL_POINT_RADIUS, 2 * CTRL_POINT_RADIUS));
                    graphics.setColor(Color.LIGHT_GRAY);                   
                    graphics.draw(new Ellipse2D.Double(p.getX() - CTRL_POINT_RADIUS, p.getY() - CTRL_POINT_RADIUS, 2 * CTRL_POINT_RADIUS, 2 * CTRL_POINT_RADIUS));
                }
            }
            graphics.setFont(settings.getFontSettings().getSmallFont());
            // The label is anchored at the third control point and shifted down by the small font
            // height, so its baseline sits below that point; the base representation returns an
            // empty string.
            graphics.drawString(representation.getTextToDisplay(), Math.round(representation.getControlPoints().get(2)
                    .getX()), Math.round(representation.getControlPoints().get(2).getY())
                    + settings.getFontSettings().getHeight("", FontType.Small));
            graphics.dispose();
        }
    }

    private ArrowRepresentation createRepresentationForMObject(MObject o, MolPainterTransformations transformations) {
        return ArrowRepresentationFactory.createFor(o, transformations);
    }

}
