/*
 * Computes the two screen points where a bond line starts and ends, pulling each end back from its
 * atom so the line does not run into the atom's ball or label. getEndPoints starts from the two
 * atoms' graphical locations. In ball-and-stick style it clips each end at a circle scaled from
 * the atom's covalent radius. Otherwise it clips only ends whose label is visible, asking the
 * subclass hook getIntersectionDistance how far the label reaches. Both paths then push the
 * clipped point further along the bond by a gap, which subclasses may resize through
 * transformSpareSpaceToBond.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public abstract class AbstractEndPointCalculator implements EndpointCalculator {

    @Override
    public Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer) {
        Point2D from = configurer.getGraphicalLocation(bond.getAtom1());
        Point2D to = configurer.getGraphicalLocation(bond.getAtom2());

        // capWidth is half the line width, and the gap is four times that; for example, a line
        // width of 2 gives a cap of 1 and a gap of 4.
        double capWidth = configurer.getLineWidth(bond) / 2f;
        double gapBetweenAtomAndBond = capWidth * 4;
        
        if (configurer.getRenderingStyle().equals(RenderingStyle.BALLSTICK)) {
            from = cutBondWithBall(
                    configurer,
                    from, to,
                    MolAtom.covalentRadiusOf(bond.getAtom1().getAtno(), 1) * configurer.getBallRadius(),
                    gapBetweenAtomAndBond);
            // This call swaps the arguments so the atom-2 end is clipped toward atom 1. It sees
            // the already clipped from, which still lies on the same line, so the direction used
            // is unchanged.
            to = cutBondWithBall(
                    configurer,
                    to, from,
                    MolAtom.covalentRadiusOf(bond.getAtom2().getAtno(), 1) * configurer.getBallRadius(),
                    gapBetweenAtomAndBond);
        } else {
            boolean label1Visible = configurer.isLabel1Visible(bond);
            boolean label2Visible = configurer.isLabel2Visible(bond);
            //calculating end point when at least one end want to be visible
            if (label1Visible||label2Visible) {
                // Multicenter atoms are skipped, so their end stays at the atom location even when
                // the label is visible.
                if (label1Visible && bond.getAtom1().getAtno() != MolAtom.MULTICENTER) {
                    from = calculateBondPoint(configurer, bond, bond.getAtom1(), from, to, gapBetweenAtomAndBond);
                }
                if (label2Visible && bond.getAtom2().getAtno() != MolAtom.MULTICENTER) {
                    to = calculateBondPoint(configurer, bond, bond.getAtom2(), to, from, gapBetweenAtomAndBond);
                }                
            } 
        }
        return new Point2D[]{from, to};
    }

    /**
     * Builds a circle of the scaled radius around from and takes the point that
     * BondGeometry.getFurthestIntersectionPointFromLineP1 returns for the bond line, then adds the
     * gap. When that returns null, from is returned unchanged and no gap is added.
     */
    private Point2D cutBondWithBall(BondConfigurer config, Point2D from, Point2D to, double covalentRadius, double spareSpace) {
        double radius = config.scaleToGraphicalLength(covalentRadius);

        Ellipse2D ring = new Ellipse2D.Double(from.getX() - radius, from.getY() - radius, 2 * radius, 2 * radius);
        Point2D intersection = BondGeometry.getFurthestIntersectionPointFromLineP1(
                ring,
                new Line2D.Double(from, to),
                config.getDefaultFlattnesForPath());

        if (intersection == null) {
            return from;
        }
        
        // The angle points from this atom toward the other end, so the gap moves the point inward
        // along the bond, away from the ball.
        double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        return addSpareSpace(spareSpace, angle, intersection);
    }

    /**
     * Returns the distance from {@code from}, along the line towards {@code to},
     * at which the bond leaves the label of the given atom.
     */
    abstract double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double angle);

    /**
     * Default hook that keeps the gap as given. Subclasses override it to change the gap at one
     * particular end of a bond.
     */
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer config) {
        return spareSpace;
    }

    /**
     * The label edge is found as a distance along the bond from the atom centre. That distance is
     * turned back into a point on the same direction, and then the possibly resized gap is added
     * beyond it.
     */
    private Point2D calculateBondPoint(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double spareSpace) {
        double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        double distance = getIntersectionDistance(config, bond, atom, from, to, angle);
        Point2D endPointCandidate = new Point2D.Double(
                from.getX() + distance * Math.cos(angle),
                from.getY() + distance * Math.sin(angle));

        return addSpareSpace(transformSpareSpaceToBond(spareSpace, bond, atom, config), angle, endPointCandidate);
    }

    /**
     * Casts two lines parallel to the bond, offset by half the line width to either side, and
     * keeps the larger hit distance so both edges of a thick line clear the label. For example, a
     * width of 4 tests offsets of +2 and -2.
     */
    double getBiggerIntersectionDistanceFromSides(Point2D from, Point2D to, Area patch, double angle, double flatness, double width) {
        double dist1 = getIntersectionDistance(width / 2, patch, from, to, angle, flatness);
        double dist2 = getIntersectionDistance(-width / 2, patch, from, to, angle, flatness);
        return Math.max(dist1, dist2);
    }

    double getIntersectionDistance(double distanceFromLineCenter, Area patch, Point2D from, Point2D to, double angle, double flatness) {
        // Adding π/2 to the angle gives the perpendicular direction; an offset of 0 leaves the
        // original bond line, and a negative offset shifts to the other side.
        double xCorrection = Math.cos(angle + Math.PI / 2) * distanceFromLineCenter;
        double yCorrection = Math.sin(angle + Math.PI / 2) * distanceFromLineCenter;
        Point2D modifiedFrom = new Point2D.Double(from.getX() + xCorrection, from.getY() + yCorrection);
        Point2D modifiedTo = new Point2D.Double(to.getX() + xCorrection, to.getY() + yCorrection);

        Line2D line = new Line2D.Double(modifiedFrom, modifiedTo);
        Point2D intersection = BondGeometry.getFurthestIntersectionPointFromLineP1(patch, line, flatness);

        if (intersection != null) {
            // The distance is measured from the shifted start, which lies on the shifted line, so
            // it equals the distance along the bond direction.
            return intersection.distance(modifiedFrom);
        }

        // A line that misses the patch gives 0, so that side does not shorten the bond.
        return 0;
    }

    /**
     * Moves the point spareSpace units along angle; with angle 0 and spareSpace 4, (10, 5) becomes
     * (14, 5).
     */
    private Point2D addSpareSpace(double spareSpace, double angle, Point2D intersection) {
        double intersectx = intersection.getX() + spareSpace * Math.cos(angle);
        double intersecty = intersection.getY() + spareSpace * Math.sin(angle);

        return new Point2D.Double(intersectx, intersecty);
    }
}
