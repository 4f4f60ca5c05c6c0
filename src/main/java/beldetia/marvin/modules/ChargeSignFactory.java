/*
 * Builds the outline of an atom charge label as a java.awt.geom.Area: the magnitude drawn as font
 * digits when it is 2 or more, followed by a plus or minus sign, optionally ringed by a circle.
 * The sign and circle shapes are built once inside a 1.1-unit square and scaled by the font size.
 * They are cloned on each use, so the transforms never alter the cached copies. The static
 * createChargeSign makes a one-use instance, and the result is shifted so its bounds start at the
 * origin.
 */
package beldetia.marvin.modules;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class ChargeSignFactory {

    /**
     * Unit sign shapes are scaled by font size × 0.666, so a 12-point font gives a factor of
     * 7.992.
     */
    private static final double FONT_SCALE_MODIFIER = 2 * 0.333;
    private static final double SIGN_SIZE = 0.7;
    private static final double MARGIN = 0.2;
    /**
     * Half the sign length, 0.35; both strokes run from 0 to 0.7 and cross at (0.35, 0.35).
     */
    private static final double CENTER = (SIGN_SIZE / 2.0);
    private static final Ellipse2D CIRCLE = new Ellipse2D.Double(0, 0, SIGN_SIZE + MARGIN, SIGN_SIZE + MARGIN);
    private static final Line2D VERTICAL_LINE = new Line2D.Double(CENTER, 0, CENTER, CENTER * 2);
    private static final Line2D HORIZONTAL_LINE = new Line2D.Double(0, CENTER, CENTER * 2, CENTER);
    /**
     * A frame of 0.7 + 2 × 0.2 = 1.1 that fixes the bounds of each cached sign, plus or minus
     * alike.
     */
    private static final Area EMPTY_AREA_WITH_MARGIN = createEmptyAreaWithMargin(SIGN_SIZE, SIGN_SIZE, MARGIN);
    /**
     * Static fields initialize in declaration order, so these caches are built after the constants
     * and EMPTY_AREA_WITH_MARGIN that they use.
     */
    private static Area CIRCLE_CACHE = createCircle();
    private static Area PLUS_CACHE = createChargeSignShape(true);
    private static Area MINUS_CACHE = createChargeSignShape(false);
    private final int charge;
    private final Font font;
    private final FontRenderContext context;
    private final boolean isCircled;

    private static Area createEmptyAreaWithMargin(double width, double height, double margin) {
        final Rectangle2D r = new Rectangle2D.Double(0, 0, width + margin * 2, height + margin * 2);
        // The rectangle's outline stroked at near-zero width adds almost nothing visible but makes
        // the area's bounds span the whole rectangle, acting as padding.
        BasicStroke stroke = new BasicStroke(0.000001f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        return new Area(stroke.createStrokedShape(r));
    }

    private static Area createCircle() {
        BasicStroke stroke = new BasicStroke((float) (1 / 20.0), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        Area outline = new Area(stroke.createStrokedShape(CIRCLE));
        AffineTransform t = AffineTransform.getTranslateInstance(0.1, 0.1);
        // A diameter of 0.9 shifted by 0.1 puts the ring's center at 0.55, the same center as the
        // sign inside the 1.1 frame.
        return new Area(t.createTransformedShape(outline));
    }

    private static Area createChargeSignShape(boolean plus) {
        Area sign = new Area();
        BasicStroke stroke = new BasicStroke(0.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        sign.add(new Area(stroke.createStrokedShape(HORIZONTAL_LINE)));
        if (plus) {
            sign.add(new Area(stroke.createStrokedShape(VERTICAL_LINE)));
        }
        Area area = (Area) EMPTY_AREA_WITH_MARGIN.clone();
        // Shifting by MARGIN makes the 0.7-long strokes span 0.2 to 0.9, centered at 0.55.
        AffineTransform t = AffineTransform.getTranslateInstance(0.2, 0.2);
        area.add(new Area(t.createTransformedShape(sign)));
        return area;
    }

    public static Area createChargeSign(int charge, Font font, FontRenderContext context, boolean circle) {
        return new ChargeSignFactory(charge, font, context, circle).createChargeShape();
    }

    private ChargeSignFactory(int charge, Font font, FontRenderContext frc, boolean circle) {
        this.charge = charge;
        this.font = font;
        this.context = frc;
        this.isCircled = circle;
    }

    private Area createChargeShape() {
        Area chargeArea = new Area();
        // A zero charge gives an empty area.
        if (charge == 0) {
            return chargeArea;
        }
        Area number = createChargeNumberShape();
        Area sign = getSignShape(charge > 0);
        if (isCircled) {
            // The circle is joined before scaling, so ring and sign scale together.
            sign.add(getCircle());
        }
        scaleIt(sign);
        chargeArea.add(number);
        // Moves the digits so their right edge is at x = 0 and their top at y = 0; the sign, whose
        // frame starts at the origin, is then added to their right.
        transformToMiddleRight(chargeArea);
        chargeArea.add(sign);
        // Shifts the combined shape so its bounds start at the origin; e.g. digits spanning −5 to
        // 0 in x end up at 0 to 5, with the sign after them.
        transformToUpperLeft(chargeArea);
        return chargeArea;
    }

    private Area createChargeNumberShape() {
        final int chargeValue = Math.abs(charge);
        // A magnitude of 1 is shown by the sign alone.
        if (chargeValue < 2) {
            return new Area();
        }

        final GlyphVector v = font.createGlyphVector(context, Integer.toString(chargeValue));
        Shape number = v.getOutline();
        final Rectangle2D b = number.getBounds2D();
        // The frame is half as wide as the digits and as high as them. Glyph outlines put their
        // baseline at y = 0 and extend into negative y. Shifting down by the height and right by
        // half the width therefore places the digits after a half-width gap.
        final Area numberArea = createEmptyAreaWithMargin(b.getWidth() / 2, b.getHeight(), 0);
        final AffineTransform t = AffineTransform.getTranslateInstance(b.getWidth() / 2, b.getHeight());
        numberArea.add(new Area(t.createTransformedShape(number)));
        return numberArea;
    }

    private Area getCircle() {
        // A clone is returned, since callers transform it and add to it.
        return (Area) CIRCLE_CACHE.clone();
    }

    private Area getSignShape(boolean plus) {
        Area cache = plus ? PLUS_CACHE : MINUS_CACHE;
        return (Area) cache.clone();
    }

    private void transformToMiddleRight(Area chargeArea) {
        Rectangle2D b = chargeArea.getBounds2D();
        chargeArea.transform(AffineTransform.getTranslateInstance(-b.getMaxX(), -b.getY()));
    }

    private void transformToUpperLeft(Area chargeArea) {
        Rectangle2D b = chargeArea.getBounds2D();
        chargeArea.transform(AffineTransform.getTranslateInstance(-b.getX(), -b.getY()));
    }

    private void scaleIt(Area sign) {
        double scale = font.getSize2D() * FONT_SCALE_MODIFIER;
        // Scaling is about the origin, where the frame's corner sits, so the scaled sign stays
        // anchored at (0, 0).
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        sign.transform(transform);
    }
}
