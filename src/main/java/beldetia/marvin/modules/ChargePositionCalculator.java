/*
 * Places an atom's charge sign beside its label along a direction angle. The angle is the atom's
 * stored charge angle or, failing that, the first of three fixed candidates that no ligand bond
 * crowds. A point on the label and a point on the sign are each found by casting a 1000-unit ray
 * from the shape's bounds center, at the angle or its reverse, and taking where it crosses an
 * ellipse fitted into the bounds. getPositionedChargeArea then translates the sign so that its
 * point facing the atom lands on the label's point. It also caches the sign's center and radius
 * for getChargePosition and getRadius.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.GeometryUtils;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class ChargePositionCalculator {

    /**
     * Candidate angles in radians, tried in declaration order by calculateDefaultAngle; positive
     * angles point toward smaller y, as set up in getRelativeEndPoint.
     */
    public static final double DEFAULT_ANGLE = Math.PI / 6;
    public static final double SECOND_DEFAULT_ANGLE = 1.308996938995747;
    public static final double THIRD_DEFAULT_ANGLE = Math.PI / 4;
    private ChargeContext context;
    /**
     * Point on the label's boundary ellipse where the sign attaches; set in init and set again by
     * every getPositionedChargeArea call.
     */
    private DPoint3 joinPosition;
    private DPoint3 chargePosition;
    private double radius;
    private MolAtom atom;
    private double defaultAngle;

    public ChargePositionCalculator(ChargeContext context) {
        this.context = context;
        this.atom = context.getAtom();
        // defaultAngle must be set before init, because init reads getAngle, which falls back to
        // it when the atom has no stored charge angle.
        this.defaultAngle = calculateDefaultAngle();
        init();
    }

    private void init() {
        double angle = getAngle();
        joinPosition = getIntersectionOfAreaAtAngle(context.getAtomLabelArea(), angle);
    }

    public double getAngle() {
        return atom.isChargeAngleSet() ? atom.getChargeAngle() : defaultAngle;
    }

    /**
     * A candidate is rejected when any ligand bond lies within π/24 of it; e.g. a ligand at π/6 +
     * 0.1 rejects π/6, since 0.1 < π/24 ≈ 0.131.
     */
    private double calculateDefaultAngle() {
        double angle = DEFAULT_ANGLE;
        if (hasInterferingLigand(angle)) {
            angle = SECOND_DEFAULT_ANGLE;
            if (hasInterferingLigand(angle)) {
                angle = THIRD_DEFAULT_ANGLE;
                if (hasInterferingLigand(angle)) {
                    // every candidate collides with a ligand, fall back to the first one
                    angle = DEFAULT_ANGLE;
                }
            }
        }
        return angle;
    }

    public DPoint3 getChargePosition() {
        // Computed lazily on the first call; when the atom has no charge, getPositionedChargeArea
        // leaves the field unset, so this returns null.
        if (chargePosition == null) {
            getPositionedChargeArea();
        }
        return chargePosition;
    }

    public double getRadius() {
        // Called only to trigger the lazy computation that also fills radius; radius stays 0 when
        // the atom has no charge.
        getChargePosition();
        return radius;
    }

    DPoint3 getJoinPosition() {
        // Returns a copy, so callers cannot move the stored join point.
        return joinPosition.clone();
    }

    public Area getPositionedChargeArea() {
        if (!atom.hasCharge()) {
            return new Area();
        }
        // Recomputed on each call so that a charge angle set on the atom after construction takes
        // effect.
        this.joinPosition = getIntersectionOfAreaAtAngle(context.getAtomLabelArea(), getAngle());
        AffineTransform transform = createChargeTransform();
        Area chargeArea = context.getChargeSignArea();
        Area transformedArea = chargeArea.createTransformedArea(transform);
        // Position and radius come from the placed area, so they always reflect the latest call.
        calculateChargePosition(transformedArea);
        calculateRadius(transformedArea);
        return transformedArea;
    }

    private void calculateChargePosition(Area chargeArea) {
        this.chargePosition = new DPoint3(chargeArea.getBounds2D().getCenterX(), chargeArea.getBounds2D().getCenterY(), 0.0);
    }

    private void calculateRadius(Area chargeArea) {
        Rectangle2D r = chargeArea.getBounds2D();
        // Half of the shorter side; e.g. bounds 8 wide and 10 high give radius 4.
        radius = (r.getWidth() < r.getHeight()) ? (r.getWidth() / 2.0) : (r.getHeight() / 2.0);
    }

    private AffineTransform createChargeTransform() {
        double angle = getAngle();
        // The opposite direction, kept within ±π: π/6 gives −5π/6 and −π/3 gives 2π/3. It finds
        // the point of the sign that faces back toward the atom.
        double reverse = (angle >= 0) ? (angle - Math.PI) : (angle + Math.PI);
        DPoint3 p = getIntersectionOfAreaAtAngle(context.getChargeSignArea(), reverse);
        // The net translation is joinPosition − p, which moves point p of the sign onto the join
        // point on the label.
        final AffineTransform tr = AffineTransform.getTranslateInstance(-p.x, -p.y);
        tr.translate(joinPosition.x, joinPosition.y);
        return tr;
    }

    private DPoint3 getIntersectionOfAreaAtAngle(Shape shape, double angle) {
        Line2D.Double line = createLineOfAngle(shape, angle);
        // The first reported crossing is taken as the boundary point.
        List<Point2D> intersections = GeometryUtils.intersection(getBoundingEllipse(shape), line);
        if (intersections.isEmpty()) {
        	// possibly the line intersects too many times or the circle 
        	// has zero size because it has zero area margin around
            return new DPoint3(line.x1, line.y1, 0);
        }
        Point2D one = intersections.get(0);
        return new DPoint3(one.getX(), one.getY(), 0.0);
    }

    private Shape getBoundingEllipse(Shape shape) {
        Rectangle2D rect = shape.getBounds2D();
        double margin = context.getAtomMargin();
        // Width and height shrink by the atom margin while the top-left corner stays fixed, so the
        // margin comes off the right and bottom only; a margin equal to the size leaves a
        // zero-size ellipse.
        return new Ellipse2D.Double(rect.getX(),
                rect.getY(),
                rect.getWidth() - margin,
                rect.getHeight() - margin);
    }

    private Line2D.Double createLineOfAngle(Shape shape, double angle) {
        Rectangle2D r = shape.getBounds2D();
        // The ray starts at the bounds center and runs along the vector from getRelativeEndPoint.
        DPoint3 start = new DPoint3(r.getCenterX(), r.getCenterY(), 0.0);
        DPoint3 end = start.clone();
        end.add(getRelativeEndPoint(angle));
        return new Line2D.Double(start.toPoint2D(), end.toPoint2D());
    }

    /**
     *
     * @param angle to calculate endpoint for
     * @return a vector for a relative endpoint
     */
    private DPoint3 getRelativeEndPoint(double angle) {
        // x is ±1 and y is the matching slope, negated so that positive angles give negative y;
        // e.g. π/6 gives (1, −0.577), scaled to (1000, −577), and −2π/3 falls in quadrant 3,
        // giving (−1, 1.732).
        double x = 1.0;
        double y;
        switch (getQuadrant(angle)) {
            case 1:
                y = -Math.tan(angle);
                break;
            case 2:
                y = -Math.tan(Math.PI - angle);
                x = -1.0;
                break;
            case 3:
                y = Math.tan(Math.PI + angle);
                x = -1.0;
                break;
            default:
                y = Math.tan(-angle);
                break;
        }
        // Slopes smaller than 1e-7 in size are snapped to 0, so angles this close to horizontal
        // give an exactly horizontal ray.
        if (Math.abs(y) < 1e-7) {
            y = 0.0;
        }
        DPoint3 p = new DPoint3(x, y, 0);
        p.scale(1000.0);
        return p;
    }

    /**
     *
     * @param angle in radian
     * @return the quadrant (1-4) the angle points to
     */
    private static int getQuadrant(double angle) {
        // 0 and π/2 count as quadrant 1 and −π/2 as quadrant 3; any angle above π/2 gives 2.
        if (angle >= 0.0) {
            return angle <= Math.PI / 2.0 ? 1 : 2;
        }
        return angle <= -Math.PI / 2.0 ? 3 : 4;
    }

    private boolean hasInterferingLigand(double chargeAngle) {
        DPoint3 atomLoc = atom.getLocation();
        for (MolAtom ligand : atom.getLigands()) {
            DPoint3 loc = ligand.getLocation();
            // The ligand's offset from the atom, turned by atan2 into a direction in (−π, π].
            loc.subtract(atomLoc);
            double angle = Math.atan2(loc.y, loc.x);
            if (Math.abs(chargeAngle - angle) < (Math.PI / 24.0)) {
                return true;
            }
        }
        return false;
    }
}
