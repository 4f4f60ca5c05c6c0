package beldetia.marvin.paint.internal.converters;

/**
 * Converts cc units to points: a cc unit is drawn 18 points long at the image scale 18.
 */
public class CCUnitToPtConverter extends UnitConverter {

    private static final CCUnitToPtConverter INSTANCE = new CCUnitToPtConverter();

    public static CCUnitToPtConverter getInstance() {
        return INSTANCE;
    }

    @Override
    protected double getFactor() {
        // Points per cc unit; 1.54 cc is 27.72 pt.
        return 18.0;
    }
}
