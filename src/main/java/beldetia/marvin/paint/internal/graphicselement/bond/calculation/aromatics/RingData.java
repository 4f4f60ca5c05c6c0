/*
 * Holds the geometry and paint settings of one aromatic ring marker (center, unrotated width and
 * height, rotation angle, color, selection flag and an optional thickness) and turns them into a
 * drawable shape on request.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

public final class RingData {

    private DPoint3 center;
    private double width, height;
    private double phi;
    private boolean selected;
    private Color color;
    private Double thickness;

    public RingData(DPoint3 center, double width, double height, Double thickness) {
        this.center = center;
        this.width = width;
        this.height = height;
        this.thickness = thickness;
    }

    public void setAngle(double phi) {
        this.phi = phi;
    }
    
    public void setColor(Color color) {
        this.color = color;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Color getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }
    
    /**
     * Shrinks both axes by twice (bondSpacing + lineThickness), keeps the box centered on center,
     * then rotates it by phi radians about center; for width 10, bondSpacing 1 and lineThickness
     * 0.5, the ellipse is 7 wide and starts 3.5 left of center.
     */
    public Shape getEllipse(double bondSpacing, double lineThickness) {
        double spacing = bondSpacing + lineThickness;
        double x = center.x - (width - 2.0 * spacing) / 2;
        double y = center.y - (height - 2.0 * spacing) / 2;
        Ellipse2D ellipse = new Ellipse2D.Double(x, y, width - 2.0 * spacing, height - 2.0 * spacing);
        return AffineTransform.getRotateInstance(phi, center.x, center.y).createTransformedShape(ellipse);
    }

    public Double getThickness() {
        return thickness;
    }
}
