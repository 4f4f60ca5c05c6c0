package beldetia.marvin.space.monitor;

/** Angle at the second of three items, in degrees (0..180). */
public class AngleMonitor extends MeasurementMonitor {

    public AngleMonitor() {
        super(3);
    }

    @Override
    protected double measure(float[][] p) {
        float[] a = sub(p[0], p[1]);
        float[] b = sub(p[2], p[1]);
        double n = Math.sqrt(dot(a, a) * dot(b, b));
        // An arm of zero length has no direction, so the angle is reported as 0.
        if (n == 0)
            return 0;
        // Rounding can push the cosine slightly past plus or minus 1, where acos returns NaN, so
        // it is clamped first.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(a, b) / n))));
    }

    @Override
    protected String getUnit() {
        return "\u00b0";
    }
}
