package beldetia.marvin.paint.internal.converters;

/**
 * Converts cc units to centimetres (72 points per inch, 2.54 cm per inch).
 */
public class CCUnitToCmConverter extends UnitConverter {

    private static final CCUnitToCmConverter INSTANCE = new CCUnitToCmConverter();

    public static CCUnitToCmConverter getInstance() {
        return INSTANCE;
    }

    @Override
    protected double getFactor() {
        // 18 points per cc unit over 72 points per inch, times 2.54: 1 cc is 0.635 cm.
        return 18.0 / 72.0 * 2.54;
    }
}
