package beldetia.marvin.paint.internal.converters;

/**
 * Converts lengths from molecule (cc) units, the Angstrom of the coordinates, to a display unit
 * and back. The conversion is linear: the value times a factor, divided by the base when the unit
 * is relative to a base length.
 */
public abstract class UnitConverter {

    private double base = 1.0;

    /** @return how many display units one cc unit is, for a base of 1 */
    protected abstract double getFactor();

    /** @return the length in the display unit */
    public double convert(double ccLength) {
        // With factor 100 and base 1.54 (per cent of bond length), 0.77 cc gives 50. A zero base
        // gives infinity or NaN.
        return ccLength * getFactor() / base;
    }

    /** @return the length in cc units */
    public double invert(double length) {
        // The exact inverse of convert: 50 gives 0.77 cc with the same factor and base.
        return length * base / getFactor();
    }

    /** Sets the base length (in cc units) of a relative unit. */
    public void setBase(double base) {
        this.base = base;
    }

    public double getBase() {
        return base;
    }
}
