package com.beldetia.chart.dataset;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Data source for a 1D array, interpolated (one dimensional)
 * Spline data
 */
@SuppressWarnings({"ForLoopWithMissingComponent"})
public class SplineDataSource extends AbstractFunction {
    /** the number of arguments */
    private int pointCount;

    /** index of last interval requested */
    private int lastInterval;

    /** x argument values */
    private double[] x;

    /** Y argument values */
    private double[] y;

    /** 1st coefficient of functional form */
    private double[] s1;

    /** 2nd coefficient of functional form */
    private double[] s2;

    /** 3rd coefficient of functional form */
    private double[] s3;

    /** indicates whether support points lie uniformly distributed on the x axis */
    boolean uniform;

    /** Support points */
    private Point2D[] controlPoints;

    /**
     * Creates function from support points, domain and range is dependent on the support points
     * @throws IllegalArgumentException if there is less than 3 support points given
     */
    public SplineDataSource(Point2D... controlPoints) throws IllegalArgumentException {
        // The area is computed from the support points before setPoints runs, because the
        // superclass constructor must come first; setPoints can later widen the range but not
        // narrow it.
        super(getArea(controlPoints));
        setPoints(controlPoints);
    }

    /**
     * Sets the support points of the spline function.
     * Resets the range of the spline contained by the lagests value in the point array
     * @param controlPoints the new support points
     * @throws IllegalArgumentException if the number of points is less than 3
     */
    public void setPoints(Point2D... controlPoints) {
        // The array is sorted in place, so the caller's array is reordered and then kept as
        // controlPoints. Points with equal x compare as 0 and stay next to each other, which makes
        // an interval width of zero.
        Arrays.sort(controlPoints, new Comparator<Point2D>() {
            @Override
            public int compare(Point2D point1, Point2D point2) {
                return (int) Math.signum(point1.getX() - point2.getX());
            }
        });
        this.controlPoints = controlPoints;
        uniform = true;
        lastInterval = 0;
        pointCount = controlPoints.length;
        // The check runs after sorting and after the fields are reset, so a rejected call has
        // already changed uniform, lastInterval and pointCount.
        if (pointCount < 3) {
            throw new IllegalArgumentException("Spline can be created from at least 3 points!");
        }
        x = new double[pointCount];
        y = new double[pointCount];
        s1 = new double[pointCount];
        s2 = new double[pointCount];
        s3 = new double[pointCount];
        for (int i = 0; i < controlPoints.length; i++) {
            x[i] = controlPoints[i].getX();
            y[i] = controlPoints[i].getY();
        }
        s1[0] = x[1] - x[0];
        s2[0] = (y[1] - y[0]) / s1[0];

        // This branch is never reached, because pointCount is at least 3 at this point.
        if (pointCount == 2) { //too few control points to calculate spline values
            s1[0] = s2[0];
            s2[0] = 0;
            s3[0] = 0;
            s1[1] = s1[0];
            s2[1] = 0;
            return;
        }

        s3[0] = 2 * s1[0];
        for (int i = 1; i < pointCount - 1; i++) {
            s1[i] = x[i + 1] - x[i];
            // The spacing counts as uniform when each width differs from the first by a relative
            // 1e-5 or less. For widths 1.0 and 1.00002 the difference is 2e-5, so uniform becomes
            // false.
            if (Math.abs(s1[i] - s1[0]) / s1[0] > 1e-5) {
                uniform = false;
            }
            s2[i] = (y[i + 1] - y[i]) / s1[i];
            s3[i] = 2 * (s1[i] + s1[i - 1]);
        }
        s3[pointCount - 1] = 2 * s1[pointCount - 2];

        // The end slope is estimated from the first divided differences. With four or more points,
        // a further correction term uses x[3].
        double fp1 = s2[0] - s1[0] * (s2[1] - s2[0]) / (s1[0] + s1[1]);
        if (pointCount > 3) {
            fp1 += s1[0] * (((s1[0] + s1[1]) * (s2[2] - s2[1]) / (s1[1] + s1[2])) - s2[1] + s2[0]) / (x[3] - x[0]);
        }

        // The slope at the right end mirrors fp1 and uses the last three or four points.
        double fpn = s2[pointCount - 2] + s1[pointCount - 2] * (s2[pointCount - 2] - s2[pointCount - 3]) / (s1[pointCount - 3] + s1[pointCount - 2]);
        if (pointCount > 3) {
            fpn += s1[pointCount - 2] * (s2[pointCount - 2] - s2[pointCount - 3] - (s1[pointCount - 3] + s1[pointCount - 2]) * (s2[pointCount - 3] - s2[pointCount - 4]) / (s1[pointCount - 3] + s1[pointCount - 4])) / (x[pointCount - 1] - x[pointCount - 4]);
        }

        // This builds the right-hand side of the tridiagonal system for the second-order
        // coefficients. s2 holds divided differences until this loop replaces them, so the order
        // of these steps matters.
        s2[pointCount - 1] = 3 * (fpn - s2[pointCount - 2]);
        for (int i = pointCount - 2; i > 0; i--) {
            s2[i] = 3 * (s2[i] - s2[i - 1]);
        }
        s2[0] = 3 * (s2[0] - fp1);

        // Forward elimination of the tridiagonal system: s3 is the diagonal and s1 the
        // off-diagonal. Any zero interval width gives a division by zero here and above.
        for (int k = 1; k < pointCount; k++) {
            double p = s1[k - 1] / s3[k - 1];
            s3[k] = s3[k] - p * s1[k - 1];
            s2[k] = s2[k] - p * s2[k - 1];
        }

        // Back substitution leaves s2[k] as the quadratic coefficient of interval k.
        s2[pointCount - 1] = s2[pointCount - 1]/s3[pointCount - 1];
        for (int k = pointCount - 2; k >= 0; k--) {
            s2[k] = (s2[k] - s1[k] * s2[k + 1]) / s3[k];
        }

        // h is set before the loop so it still holds the last interval width at the line after it.
        double h = x[1] - x[0];
        for (int i = 0; i < pointCount - 1; i++) {
            h = x[i + 1] - x[i];
            s3[i] = (s2[i + 1] - s2[i]) / (3 * h);
            s1[i] = (y[i + 1] - y[i]) / h - h * (s2[i] + h * s3[i]);
        }

        // The slope at the last point extrapolates the final cubic piece to its end. This value is
        // never used in getValueAt, because the last point evaluates on interval pointCount-2.
        s1[pointCount - 1] = s1[pointCount - 2] + h * (2 * s2[pointCount - 2] + h * 3 * s3[pointCount - 2]);

        setDomain(new Interval<Double>(x[0], x[pointCount - 1]));
        updateArea();
    }

    public Point2D[] getPoints() {
        return controlPoints;
    }

    /**
     * Updates the range Interval of the data source, containing the spline transformed support points.
     * Does not changes the current range if the calculated range is contained by that
     */
    private void updateArea() {
        // The x-span of the support points is sampled at 20 points, from the first x up to but not
        // including the last. With x from 0..10 the step is 0.5, so the last sample is 9.5. Peaks
        // between samples can be missed.
        double step = (x[pointCount - 1] - x[0]) / 20.0;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 20; i++) {
            double value = getValueAt(x[0] + i * step);
            if (minY > value) {
                minY = value;
            }
            if (maxY < value) {
                maxY = value;
            }
        }
        // Both ends get 10% headroom. maxY uses the span after minY has been lowered, so its
        // margin is about 11% of the original span.
        minY -= 0.1 * Math.abs(maxY - minY);
        maxY += 0.1 * Math.abs(maxY - minY);
        // The range only ever grows, never shrinks.
        if (minY < getRange().getMin() || maxY > getRange().getMax()) {
            setRange(new Interval<Double>(Math.min(getRange().getMin(), minY), Math.max(getRange().getMax(), maxY)));
        }
    }


    /**
     * Returns smallest Area that contains all support points
     * @param controlPoints given support points
     * @return calculated area
     */
    private static Area<Double> getArea(Point2D... controlPoints) {
        // With no points the result is an inverted area running from MAX_VALUE to -MAX_VALUE.
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        for (Point2D point : controlPoints) {
            if (xMin > point.getX()) {
                xMin = point.getX();
            }
            if (xMax < point.getX()) {
                xMax = point.getX();
            }
            if (yMin > point.getY()) {
                yMin = point.getY();
            }
            if (yMax < point.getY()) {
                yMax = point.getY();
            }
        }
        return new Area<Double>(new Interval<Double>(xMin, xMax), new Interval<Double>(yMin, yMax));
    }

    @Override
    public double getValueAt(double t) {
        // This check is never true after construction, since at least 3 points are required.
        if (pointCount <= 1) {
            throw new IllegalArgumentException("not enough points to compute value");
        }

        int interval = lastInterval;

        if (t < x[0]) {
            throw new IllegalArgumentException("requested point below Spline region");
        }
        if (t > x[pointCount - 1]) {
            throw new IllegalArgumentException("requested point above Spline region");
        }
        // A t between the second-to-last and the last x, or exactly on the last x, uses the last
        // interval.
        if (t > x[pointCount - 2]) {
            interval = pointCount - 2;
        } else if (t >= x[lastInterval]) {
            for (int j = lastInterval; j < pointCount; j++) {
                if (t >= x[j]) {
                    interval = j;
                } else {
                    break;
                }
            }
        } else {
            // Scanning backward steps down until x[j] <= t. Because t >= x[0] was checked,
            // interval never goes below 0.
            for (int j = lastInterval; j >= 0; j--) {
                if (t < x[j]) {
                    interval = j - 1;
                } else {
                    break;
                }
            }
        }
        lastInterval = interval;

        double dt = t - x[interval];
        // The cubic is evaluated in Horner form, relative to the start of the interval.
        return y[interval] + dt * (s1[interval] + dt * (s2[interval] + dt * s3[interval]));
    }
 }
