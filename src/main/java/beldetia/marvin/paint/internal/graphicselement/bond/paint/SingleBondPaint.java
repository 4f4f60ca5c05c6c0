package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import java.awt.Color;

/**
 * The paint of a bond whose lines lie within one line width and spacing: the two atom colours
 * meet at the bond's midpoint with a short blend.
 */
public class SingleBondPaint extends AbstractBondPaint {

    @Override
    protected Color[] getStickVerticalGradientColors() {
        return new Color[]{STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT,
                STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT,
                STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT,
                STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT,
                STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT};
    }

    @Override
    protected float[] getStickVerticalGradientSegmentation(float lineWidth, double lineSpacing) {
        float r = SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO;
        // Five stops: transparent at both edges and the middle, semi-transparent at r in from each
        // edge.
        return new float[]{0f, r, 0.5f, 1f - r, 1f};
    }

    @Override
    protected double getShapeWidth(float lineWidth, double lineSpacing) {
        // A single line is exactly one line width wide. The spacing plays no part.
        return lineWidth;
    }

    @Override
    protected double getWireGradientLength(float lineWidth) {
        // The blend is never shorter than one pixel, even for hairline widths.
        return Math.max(lineWidth, 1.0);
    }
}
