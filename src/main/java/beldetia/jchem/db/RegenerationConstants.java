package beldetia.jchem.db;

/**
 * Constants of the table regeneration check ({@link RegenerationChecker}).
 */
public class RegenerationConstants {

    /**
     * The exact regeneration types: 0 full, 1 Chemical Terms columns, 2 the other calculated
     * "cd_" columns, 3 molecular descriptors.
     */
    public static final int[] GROUP_TYPE_ANY = {0, 1, 2, 3};

    /** The "cd_" columns that hold input data and are never regenerated. */
    public static final String[] EXCLUDED_CD_FIELDS = {"cd_id", "cd_structure", "cd_timestamp",
            "cd_pre_calculated"};

    /**
     * Only constants. The entries of GROUP_TYPE_ANY are in code order, so element i equals i.
     */
    private RegenerationConstants() {
    }
}
