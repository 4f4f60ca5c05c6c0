package beldetia.calculations.nmr.hose;

import beldetia.calculations.nmr.Shift;

/**
 * Result of a HOSE code shift prediction: the shift (mean of the hits), the radius of the largest
 * sphere whose HOSE code had hits (0: no hit), and the number and range of the hits.
 */
public class HoseShiftPredictionResult {

    private final Shift shift;
    private final int radius;
    private final int numberOfHits;
    /**
     * Smallest and largest shift among the hits; their spread around the mean shows how far the
     * hits agree.
     */
    private final double minimalHit;
    private final double maximalHit;

    /**
     * Values are stored as given. A radius of 0 marks a prediction without hits.
     */
    public HoseShiftPredictionResult(Shift shift, int radius, int numberOfHits, double minimalHit, double maximalHit) {
        this.shift = shift;
        this.radius = radius;
        this.numberOfHits = numberOfHits;
        this.minimalHit = minimalHit;
        this.maximalHit = maximalHit;
    }

    /** @return the predicted shift, NaN if there was no hit */
    public Shift getShift() {
        return shift;
    }

    /** @return the number of spheres of the matching HOSE code, 0 if none matched */
    public int getRadius() {
        return radius;
    }

    public int getNumberOfHits() {
        return numberOfHits;
    }

    public double getMinimalHit() {
        return minimalHit;
    }

    public double getMaximalHit() {
        return maximalHit;
    }
}
