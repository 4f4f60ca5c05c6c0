package beldetia.jchem.base.storage.util;

/**
 *
 * Class for some concrete methods to be used for persistence classes.
 *
 */
public class PersistenceUtil {

    /**
     * Returns the name of the database table which contains the molecule descriptors for the defined structure table.
     * @param strucTableName the name of the structure table.
     * @param descriptorName the name of the descriptor.
     * @return name of the database table which contains the molecule descriptors for the defined structure table.
     */
    public static String getMdTableName(String strucTableName, String descriptorName) {
        // For example, table "S" and descriptor "CF" give "S_MD_CF". No quoting or case change is
        // applied.
        return strucTableName + "_MD_" + descriptorName;
    }

}
