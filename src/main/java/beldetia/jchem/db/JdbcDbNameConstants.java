package beldetia.jchem.db;

/**
 * Names of the database kinds, for messages.
 */
public class JdbcDbNameConstants {

    /** Indexed by the DBMS type codes of {@link DatabaseConstants} (0 is unknown). */
    public static final String[] DBMSNAMES = DatabaseConstants.DBMS_TYPE_NAMES;

    /**
     * DBMSNAMES is the same array object as DatabaseConstants', so writing an element changes
     * both.
     */
    private JdbcDbNameConstants() {
    }
}
