package beldetia.marvin.space.monitor;

/** Distance of two items, in Ångström. */
public class DistanceMonitor extends MeasurementMonitor {

    public DistanceMonitor() {
        super(2);
    }

    @Override
    protected double measure(float[][] p) {
        float[] d = sub(p[1], p[0]);
        return Math.sqrt(dot(d, d));
    }

    @Override
    protected String getUnit() {
        // The leading space separates the number from Å. The degree unit has no space.
        return " \u00c5";
    }
}
