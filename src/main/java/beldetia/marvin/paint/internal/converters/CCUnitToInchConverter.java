package beldetia.marvin.paint.internal.converters;

/**
 * Converts cc units to inches (72 points per inch).
 */
public class CCUnitToInchConverter extends UnitConverter {

    private static final CCUnitToInchConverter INSTANCE = new CCUnitToInchConverter();

    public static CCUnitToInchConverter getInstance() {
        return INSTANCE;
    }

    @Override
    protected double getFactor() {
        // 18 points per cc unit over 72 points per inch: 1 cc is 0.25 inch.
        return 18.0 / 72.0;
    }
}
