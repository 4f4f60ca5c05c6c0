package beldetia.marvin.paint.internal.converters;

/**
 * Converts cc units to Angstrom: the coordinates are in Angstrom, so the factor is 1.
 */
public class CCUnitToAngstromConverter extends UnitConverter {

    /**
     * One shared instance, so a base set on it applies to every user.
     */
    private static final CCUnitToAngstromConverter INSTANCE = new CCUnitToAngstromConverter();

    public static CCUnitToAngstromConverter getInstance() {
        return INSTANCE;
    }

    @Override
    protected double getFactor() {
        return 1.0;
    }
}
