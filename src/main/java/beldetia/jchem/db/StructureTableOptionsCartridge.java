package beldetia.jchem.db;

/**
 * A subclass of {@link StructureTableOptions} with some additional properties.
 * <br><br>
 * 
 * The default <code>Halt on bad format option</code> is 'n'.
 * <br>
 */
public class StructureTableOptionsCartridge extends StructureTableOptions {

    /**
     * Both constructors set duplicateExclusive to false, idxSubType to 0 and haltOnBadFormat to
     * "n". errorTableName stays null until it is set.
     */
    private boolean duplicateExclusive;
    private String haltOnBadFormat;
   	private int idxSubType;
	private String errorTableName;

    public boolean isDuplicateExclusive() {
        return duplicateExclusive;
    }

    /**
     * Sets whether duplicates should be detected at table level
     * like unique index at column level.
     */
    public void setDuplicateExclusive(boolean duplicateExclusive) {
        this.duplicateExclusive = duplicateExclusive;
    }

    public String getHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    /**
     * Sets whether the loading process should halt if illegal molecules are detected during importing.
     *
     * @param haltOnBadFormat the halt on bad format option; the default is "n".
     */
    public void setHaltOnBadFormat(String haltOnBadFormat) {
        this.haltOnBadFormat = haltOnBadFormat;
    }

    /**
     * Returns the index subtype.
     * @return the index subtype
     */
    public int getIdxSubType() {
        return idxSubType;
    }


    /**
     * Sets the index subtype.
     */
    public void setIdxSubType(int idxSubType) {
        this.idxSubType = idxSubType;
    }

    /**
     * Returns with the name of the table what will be created for keeping
     * the structures caused errors during import processing.
     *
     * @return the error table name
     */
    public String getErrorTableName() {
        return errorTableName;
    }

    /**
     * Sets the name of the table collecting structures which caused errors
     * during import processing.
     *
     * @param errorTableName is the name of the table where structures caused errors will be put
     */
    public void setErrorTableName(String errorTableName) {
        this.errorTableName = errorTableName;
    }

    /**
     * Constructor setting only name
     *
     * @param name the table name of structure table.
     */
    public StructureTableOptionsCartridge(String name) {
        super(name);
        // These defaults are assigned after the superclass has validated the name and type. They
        // must be kept the same as in the two-argument constructor.
        duplicateExclusive = false;
        idxSubType = 0;
        haltOnBadFormat = "n";
    }


    /**
     * Class constructor setting the fp_numberOfInts,
     * fp_numberOfOnes and fp_numberOfEdges to their
     * default values corresponding to the table type
     * given.
     *
     * @param name the table name of structure table.
     * @param tableType the type of structure table (see {@link beldetia.jchem.db.TableTypeConstants TableTypeConstants})
     */
    public StructureTableOptionsCartridge(String name, int tableType) {
        super(name, tableType);
        duplicateExclusive = false;
        idxSubType = 0;
        haltOnBadFormat = "n";
    }
}
