/*
 * Represents the overlap of two atom spheres as one pseudo-atom: the constructor keeps references
 * to both atoms' coordinate arrays and radii, and update() recomputes their distance, an
 * equivalent radius and a centre, so it must be rerun whenever either atom moves. The equivalent
 * radius is that of a sphere whose volume equals the lens-shaped intersection, and integral() and
 * getDerivateDividedByDist() read the spline built from the two radii at the current distance.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.struc.MolGeom;

/**
 * Element function of two atoms.(Vdw radii of two Simple atoms)
 * 
 */
final class ElementFnPairSimple extends ElementFnSimple implements ElementFnPair {

    private double vdw1, vdw2;
    private double[] crd1, crd2;
    private double distSQ, dist;
    private CubicSpline intersection;

    public ElementFnPairSimple(ElementFnSimple g1, ElementFnSimple g2) {
        // A fresh array becomes crd, so writing the centre never touches either atom; the -1
        // radius is overwritten by update() before use.
        super(new double[3], -1);

        crd1 = g1.getCrd();
        crd2 = g2.getCrd();

        vdw1 = g1.getVdw();
        vdw2 = g2.getVdw();

        intersection = CubicSpline.create(vdw1, vdw2);

        update();
    }

    @Override
    public double getDistance() {
        return dist;
    }

    @Override
    public double getDerivateDividedByDist() {
        // Guards the division by a near-zero distance, returning 0 when the centres coincide.
        if (Math.abs(dist) < 1E-6) {
            return 0d;
        } else {
            return intersection.df(dist) / dist;
        }
    }

    @Override
    public double integral() {
        return intersection.f(dist);
    }

    @Override
    public void update() {
        distSQ = CoordinateCalculation.getDistSq(crd1, crd2);
        dist = Math.sqrt(distSQ);
        vdw = radiusForIntersection(dist, vdw1, vdw2);
        CoordinateCalculation.minusVec(crd1, crd2, crd);
        // The centre lies between the atoms, shifted from crd2 by the share vdw2/(vdw1+vdw2) of
        // the difference written by minusVec.
        double ratio = vdw2 / (vdw1 + vdw2);
        CoordinateCalculation.mul(crd, ratio);
        MolGeom.plusVec(crd, crd2, crd);
    }

    static double radiusForIntersection(double x, double c1, double c2) {
        // Inverts V = 4πr³/3, so a volume of 4π/3 gives radius 1.
        return Math.pow(3 * sphereIntersection(x, c1, c2) / (4 * Math.PI), 1.0 / 3);
    }

    static double sphereIntersection(double x, double radius1, double radius2) {
        // R:big sphere, r:small sphere, d:center to circle distance

        final double rmin = Math.min(radius1, radius2);
        final double rmax = Math.max(radius1, radius2);

        // small sphere complete inside
        if (x + rmin <= rmax) {
            return 4d * Math.PI * rmin * rmin * rmin / 3;
        }
        // no intersection
        else if (x > radius1 + radius2) {
            return 0d;
        }
        // normal case
        else {
            final double p1 = -x + rmax + rmin;
            final double p2 = rmax - rmin;
            // Equal radii 1 at distance 1 give p1 = 1, p2 = 0, so the volume is π·5/12.
            return Math.PI * p1 * p1 * (x * x - 3 * p2 * p2 + 2 * x * (rmax + rmin)) / (12d * x);
        }
    }
}
