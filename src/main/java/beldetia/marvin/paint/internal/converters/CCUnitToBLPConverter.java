package beldetia.marvin.paint.internal.converters;

/**
 * Converts cc units to per cent of the bond length; the base is the bond length in cc units.
 * Each caller gets its own instance, since the base belongs to one document style.
 */
public class CCUnitToBLPConverter extends UnitConverter {

    public CCUnitToBLPConverter() {
        // 1.54 is the base bond length in cc units, so 1.54 cc converts to 100 per cent.
        setBase(1.54);
    }

    public static CCUnitToBLPConverter getInstance() {
        // A new instance on every call, so setBase affects only the caller's converter.
        return new CCUnitToBLPConverter();
    }

    @Override
    protected double getFactor() {
        return 100.0;
    }
}
