package beldetia.calculations.nmr;

/**
 * A line of a spectrum: its position (shift) and intensity.
 */
public class SpectrumLine {

    /** Lines closer than this in position and intensity are the same line. */
    private static final double TOLERANCE = 1e-6;

    private double position;
    private double intensity;

    public SpectrumLine(double position, double intensity) {
        this.position = position;
        this.intensity = intensity;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    /** Lines are equal when both their positions and their intensities agree within 1e-6. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpectrumLine)) {
            return false;
        }
        SpectrumLine l = (SpectrumLine) o;
        return Math.abs(position - l.position) < TOLERANCE && Math.abs(intensity - l.intensity) < TOLERANCE;
    }

    @Override
    public int hashCode() {
        // Both values are scaled to units of the tolerance before rounding. Position 7.26 gives
        // 7260000.
        return (int) Math.round(position / TOLERANCE) * 31 + (int) Math.round(intensity / TOLERANCE);
    }

    @Override
    public String toString() {
        // Example: 7.26 (1.0).
        return position + " (" + intensity + ")";
    }
}
