package beldetia.jchem.db;

/**
 * Constants used to indicate structure table types.
 */
public interface TableTypeConstants {
	
	/**
	 * Indexed by the TABLE_TYPE_* constants below, so the element order must stay molecules,
	 * reactions, any structures, Markush, query. Adding a table type means appending to every
	 * parallel array here.
	 */
	static int[] FP_DEFAULT_LENGTH_IN_INTS = new int[] { 
		TableType.MOLECULES.getDefaultFingerprintLengthInInts(),
		TableType.REACTIONS.getDefaultFingerprintLengthInInts(),
		TableType.ANY_STRUCTURES.getDefaultFingerprintLengthInInts(),
		TableType.MARKUSH_LIBRARIES.getDefaultFingerprintLengthInInts(),
		TableType.QUERY_STRUCTURES.getDefaultFingerprintLengthInInts(),
	};
	
	/**
	 * Parallel to FP_DEFAULT_LENGTH_IN_INTS: the entry at index TABLE_TYPE_REACTIONS (1) belongs
	 * to reactions, and so on.
	 */
	static int[] FP_DEFAULT_PATTERN_LENGTH = new int[] { 
		TableType.MOLECULES.getDefaultFingerprintPatternLength(),
		TableType.REACTIONS.getDefaultFingerprintPatternLength(),
		TableType.ANY_STRUCTURES.getDefaultFingerprintPatternLength(),
		TableType.MARKUSH_LIBRARIES.getDefaultFingerprintPatternLength(),
		TableType.QUERY_STRUCTURES.getDefaultFingerprintPatternLength(),
	};
	
	/**
	 * Same index order as the two arrays above. These arrays are not final, so an element written
	 * by any caller changes the default everywhere.
	 */
	static int[] FP_DEFAULT_BITS_PER_PATTERN = new int[] { 
		TableType.MOLECULES.getDefaultFingerprintBitsPerPattern(),
		TableType.REACTIONS.getDefaultFingerprintBitsPerPattern(),
		TableType.ANY_STRUCTURES.getDefaultFingerprintBitsPerPattern(),
		TableType.MARKUSH_LIBRARIES.getDefaultFingerprintBitsPerPattern(),
		TableType.QUERY_STRUCTURES.getDefaultFingerprintBitsPerPattern(),
	};
    
    /**
    * Identifies a table that contains molecules.
    */
    static final int TABLE_TYPE_MOLECULES = 0;

    /**
    * Identifies a table that contains reactions.
    */
    static final int TABLE_TYPE_REACTIONS = 1;

    /**
    * Identifies a table that contains combined structures (molecules /
    * reactions): that is, this table can contain both molecules and
    * reactions.
    */
    static final int TABLE_TYPE_ANY_STRUCTURES = 2;

    /**
     * Identifies a table that contains Markush structures.
     */
    static final int TABLE_TYPE_MARKUSH_LIBRARIES = 3;
    
    /**
    * Identifies a table that contains query structures.
    */
    static final int TABLE_TYPE_QUERY_STRUCTURES = 4;

	/**
    * Identifies the default table type: molecules.
    */
    static final int TABLE_TYPE_DEFAULT = TABLE_TYPE_MOLECULES;

    /**
     * Names of the different table types.
     */
    static final String[] TABLE_TYPE_NAMES = {
        TableType.MOLECULES.getName(), TableType.REACTIONS.getName(), TableType.ANY_STRUCTURES.getName(),
        TableType.MARKUSH_LIBRARIES.getName(), TableType.QUERY_STRUCTURES.getName()
    };

    /**
     * Brief descriptions of the table types.
     */
    static final String[] TABLE_TYPE_EXPLANATIONS = {
        TableType.MOLECULES.getDescription(), TableType.REACTIONS.getDescription(),
        TableType.ANY_STRUCTURES.getDescription(), TableType.MARKUSH_LIBRARIES.getDescription(),
        TableType.QUERY_STRUCTURES.getDescription()
    };

    /**
     * Error message.
     */
    static final String TABLE_TYPE_IS_NOT_SUPPORTED =
    "This table type is not allowed for MS Access";

    /*                                                                      */
    /*******************   MySQL specific constants   *********************/
    /*                                                                      */

    /**
    * Table type used by MySQL (not to confuse with jchem table types).
    * All jchem structure tables choose the table type automatically, the
    * choice depends on the type of structure tables (it can contain molecules
    * / reactions). This option is the default one.
    */
    static final int MYSQL_DEFAULT_TABLE_TYPE = 0;

    /**
    * Table type used by MySQL (not to confuse with jchem table types).
    * Forces the use of the InnoDB table type.
    */
    static final int MYSQL_FORCE_INNO_DB = 1;

    /**
    * Table type used by MySQL (not to confuse with jchem table types).
    * Forces the use of the MyISAM table type.
    */
    static final int MYSQL_FORCE_MYISAM = 2;

}
