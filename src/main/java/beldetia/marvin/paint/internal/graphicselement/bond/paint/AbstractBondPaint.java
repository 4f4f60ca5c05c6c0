package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Builds the Paint for one bond from the colors and ending points given by the BondConfigurer.
 * Subclasses supply the gradient length, the shape width and the stops of the stick gradient.
 */
public abstract class AbstractBondPaint {
    
    /**
     * Semi transparent component of transparent gradient for the rendering of the bond ending points of the stick representation of a bond
     */
    protected static final Color STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT = new Color(255, 255, 255, 127);
    /**
     * Fully transparent component of transparent gradient for the rendering of the bond ending points of the stick representation of a bond
     */
    protected static final Color STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT = new Color(255, 255, 255, 0);
    /**
     * Represents how much of the length of the visible bond has a semi-transparent component of the ending point rendering   
     */
    protected static final float SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO = 0.01f;

    public static final AbstractBondPaint createDefaultPaint() {
        return new SingleBondPaint();
    }
        
    /**
     * Always delegates to getWirePaint, so the result is either a plain Color or a GradientPaint
     * along the bond axis.
     */
    public final Paint getPaint(MolBond bond, Shape bondShape, BondConfigurer configuration) {
        return getWirePaint(bond, configuration);
    }
    
    /**
     * Creates the default gradient paint, which covers the whole visible length of the bond, when it contains atom or bond property specific atom colors.
     */
    protected Paint getWirePaint(MolBond bond, BondConfigurer configuration) {
        // At least two colors are expected. When both ends have the same color (Color.equals
        // compares RGBA), a solid Color is returned, so callers cannot assume a GradientPaint.
        Color[] colors = configuration.getBondColors(bond);
        if (colors[0].equals(colors[1])) {
        	return colors[0];        	
        }
        // The color change is centred on the bond midpoint and spans getWireGradientLength.
        // GradientPaint is acyclic here, so each color stays flat beyond its own point.
        Point2D[] gradientPoints = getGradientPoints(configuration.getEndingPoints(bond), getWireGradientLength(configuration.getLineWidth(bond)));
        return new GradientPaint(gradientPoints[0], colors[0], gradientPoints[1], colors[1]);        
    }
    
    /**
     * Creates the gradient paint for the stick representation of the bond with gradient support. In case of stick, gradient cannot cover the whole visible length of the bond.
     */
    private final Paint getStickPaint(MolBond bond, Shape bondShape, BondConfigurer configuration) {
        Rectangle2D bondShapeBounds = bondShape.getBounds2D();
        BufferedImage img = createGradientImageForStick(bond, bondShapeBounds, configuration);
        return new TexturePaint(img, bondShapeBounds);
    }
    
    /**
     * Creates a gradient image with the bounding box of the bondShape.
     *
     * A BufferedImage instance is created with the bounds of the shape, on which the gradient is drawn.
     */
    private BufferedImage createGradientImageForStick(MolBond bond, Rectangle2D bondShapeBounds, BondConfigurer configuration) {
        // Sizes are rounded up so the fractional edge of the bounds is still covered. Empty bounds
        // give a width or height of 0, which BufferedImage rejects.
        BufferedImage img = new BufferedImage((int) Math.ceil(bondShapeBounds.getWidth()), (int) Math.ceil(bondShapeBounds.getHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = img.createGraphics();
        // Moves the top-left corner of the bounds to pixel (0,0), so both fills below can use bond
        // coordinates directly.
        imageGraphics.transform(AffineTransform.getTranslateInstance(-bondShapeBounds.getMinX(), -bondShapeBounds.getMinY()));

        // The lengthwise color is filled first, and the transparent stops below are laid over it
        // across the bond's width.
        imageGraphics.setPaint(getWirePaint(bond, configuration));
        imageGraphics.fill(bondShapeBounds);

        Point2D[] endPoints =  configuration.getEndingPoints(bond);

        Point2D[] gp =  getGradientPoints(endPoints,
            getShapeWidth(configuration.getLineWidth(bond), configuration.getLineSpacing())
        );

        // Gradient points are spaced by the shape width along the bond. Rotating them 90 degrees
        // about the bond midpoint turns them across the bond. For example, ending points (0,0) and
        // (10,4) give the centre (5,2).
        AffineTransform gradientTransformation = AffineTransform.getRotateInstance(Math.PI / 2d, minX(endPoints) + Math.abs(xDif(endPoints)) / 2d, minY(endPoints) + Math.abs(yDif(endPoints)) / 2d);

        gradientTransformation = correctWithAlignment(gradientTransformation, bond, configuration.getLineWidth(bond), angle(endPoints), gp[1]);

        imageGraphics.setPaint(new LinearGradientPaint(
                gp[0], gp[1],
                getStickVerticalGradientSegmentation(configuration.getLineWidth(bond),configuration.getLineSpacing()),
                getStickVerticalGradientColors(), MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gradientTransformation));
        imageGraphics.fill(bondShapeBounds);

        return img;
    }

    /**
     * Gives possibility to override the transformation in special cases.
     *
     * @param gradientTransformation gradientTransformation to use
     * @param bond The bond for which to create the paint
     * @param lineWith line width of the bond
     * @param angle angle of rotation
     * @param gp1 gradient point
     * @return Affine transformation for gradient
     */
    protected AffineTransform correctWithAlignment(AffineTransform gradientTransformation, MolBond bond, double lineWith, double angle, Point2D gp1) {
        // By default the rotation is passed through unchanged.
        return gradientTransformation;
    }
    
    /**
     * Get stick gradient starting and ending points.
     * The first point is the starting and the second is the ending point of the gradient.
     *
     * @param endpoints End points of the bond
     * @param gradientLength Length of the gradient
     * @return starting and ending points of the gradient
     */
    protected Point2D[] getGradientPoints(Point2D[] endpoints, double gradientLength) {
        // Both points lie on the bond line, symmetric about its midpoint and gradientLength apart.
        // For example, bond length 10 and gradientLength 4 give offsets (10-4)/2=3 and (10+4)/2=7
        // from endpoints[0].
        double bondLength = endpoints[0].distance(endpoints[1]);

        Point2D[] gradientPoints = new Point2D[2];
        gradientPoints[0] = DrawingUtil.divideSegment(endpoints[0], endpoints[1], (bondLength - gradientLength) / 2d);
        gradientPoints[1] = DrawingUtil.divideSegment(endpoints[0], endpoints[1], (bondLength + gradientLength) / 2d);
        return gradientPoints;
    }    
    
    //***** Creation of stick gradient

    /**
     * Colors of the linear gradient when the stick representation with gradient support is used.
     * The first and the last colors are the transparent ones. The transparent colors are covering the areas around the bond ending points in case of transparency support.
     */
    protected abstract Color[] getStickVerticalGradientColors();

    /**
     * Segmentation of the vertical gradient of the bond for the rendering with gradient support.
     * It determines the parameter of every stop of the gradient. All the values are in [0,1].
     */
    protected abstract float[] getStickVerticalGradientSegmentation(float lineWidth, double lineSpacing);
    
    //***** Shape calculations based on the different bond definitions

    protected abstract double getShapeWidth(float lineWidth, double lineSpacing);

    protected abstract double getWireGradientLength(float lineWidth);

    private double minX(Point2D[] points){
        return Math.min(points[0].getX(), points[1].getX());
    }

    private double minY(Point2D[] points){
        return Math.min(points[0].getY(), points[1].getY());
    }

    private double xDif(Point2D[] points){
        return points[1].getX() - points[0].getX();
    }

    private double yDif(Point2D[] points){
        return points[1].getY() - points[0].getY();
    }

    /**
     * Radians in (-pi, pi], measured for the vector from points[0] to points[1].
     */
    private double angle(Point2D[] points){
        return Math.atan2(
            yDif(points),
            xDif(points));
    }

}
