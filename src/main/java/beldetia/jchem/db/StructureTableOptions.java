package beldetia.jchem.db;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.screen.StrucFPConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to store options for creating a new table in
 * the database, by storing integer constants and keys as
 * instance variables.
 * <br><br>
 * The <code>tableType</code> can be set via the constructor or the
 * {@link #setTableType(int) setTableType(int)} method.
 * Any of the constant values described in the
 * {@link beldetia.jchem.db.TableTypeConstants TableTypeConstants}
 * class can be given to the constructor as <code>tableType</code>.
 * <br><br>
 * To set the <code>name</code>, the
 * {@link #setName(String) setName(String)}
 * method can be used or via the constructor.
 * <br><br>
 * The rest of the values are accessible by their public getter and setter methods.
 * <br><br>
 * The default <code>cacheUpdaterType</code> is
 * the one returned by {@link CacheUpdaterType#getDefaultType() CacheUpdaterType.getDefaultType()}.
 *
 * @see StructureTableOptionsCartridge
 */
public class StructureTableOptions implements TableTypeConstants {

    private String name;
    private int fp_numberOfInts;
    private int fp_numberOfOnes;
    private int fp_numberOfEdges;
    private String standardizerConfig;
    private boolean absoluteStereo;
    private StrucFPConfig structuralKeyConfig;
    private Map<String, String> chemTermColsConfig;
    private int tableType;
    private boolean tautomerDuplicateChecking;
    private String extraColumnDefinitions;
    private int structureColumnType;
    private int mysqlTableType;
    private boolean duplicateFiltering;
    private CacheUpdaterType cacheUpdaterType;

    /**
     * Class constructor setting the fp_numberOfInts,
     * fp_numberOfOnes and fp_numberOfEdges to their
     * default values corresponding to the table type
     * given.
     * 
     * @param name the table name of structure table.
     * @param tableType the type of structure table (see {@link beldetia.jchem.db.TableTypeConstants TableTypeConstants})
     */
    public StructureTableOptions(String name,int tableType ) {
        super();
        // These fields get the type 0 defaults first so they hold valid values before tableType is
        // checked. Once the type passes the check below, they are overwritten with the defaults
        // for that type.
        fp_numberOfInts = FP_DEFAULT_LENGTH_IN_INTS[0];
        fp_numberOfOnes = FP_DEFAULT_BITS_PER_PATTERN[0];
        fp_numberOfEdges = FP_DEFAULT_PATTERN_LENGTH[0];
        absoluteStereo = true;
        // The map starts empty and mutable, so getChemTermColsConfig does not return null unless
        // setChemTermColsConfig was given null.
        chemTermColsConfig = new HashMap<String, String>();
        this.tableType = 0;
        this.structureColumnType = 0;
        this.mysqlTableType = 0;
        this.duplicateFiltering = false;
        this.cacheUpdaterType = CacheUpdaterType.getDefaultType();
        // A null name is rejected before any setter runs, so a failed construction never yields a
        // half-filled object.
        if (name == null) {
        	throw new IllegalArgumentException(
    		       "Table name can not be null.");
        } else if (tableType != TABLE_TYPE_ANY_STRUCTURES 
        		   && tableType != TABLE_TYPE_MARKUSH_LIBRARIES
        		   && tableType != TABLE_TYPE_MOLECULES
        		   && tableType != TABLE_TYPE_QUERY_STRUCTURES
        		   && tableType != TABLE_TYPE_REACTIONS) {
            // Only types 0 to 4 are accepted. The check must stay ahead of the lookups below,
            // which index the default arrays by tableType. Without it, an out-of-range type would
            // fail with ArrayIndexOutOfBoundsException instead of this message.
            throw new IllegalArgumentException(
                        "Invalid table type (" + tableType + ").");
        }
        setName(name);
        setTableType(tableType);
        // The defaults go through the validating setters, so each default must meet its setter's
        // range (at least 8 ints, at least 1 bit set, 2 to 10 edges), or construction throws.
        setFpNumberOfInts(FP_DEFAULT_LENGTH_IN_INTS[tableType]);
        setFpNumberOfOnes(FP_DEFAULT_BITS_PER_PATTERN[tableType]);
        setFpNumberOfBonds(FP_DEFAULT_PATTERN_LENGTH[tableType]);
    }
    /**
    * Class constructor setting only name
    *
    * @param name the table name of structure table.
    */
    public StructureTableOptions(String name) {
        // Type 0 gives the same fingerprint defaults as the initial field values.
        this(name, 0);
    }

    /**
     * Returns the name of the table. 
     * 
     * @return the name of this set of structures.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of integers in the structure fingerprint.
     * 
     * @return the number of int values in topological feature based 
     *         fingerprint for structure searches.
     */
    public int getFpNumberOfInts() {
        return fp_numberOfInts;
    }

    /**
     * Returns the number of 1s in the structure fingerprint.
     * 
     * @return the number of positive bits in topological feature based 
     *         fingerprint for structure searches.
     */
    public int getFpNumberOfOnes() {
        return fp_numberOfOnes;
    }

    /**
     * Returns the pattern length of the structure fingerprint.
     * 
     * @return the number of edges in any given subgraph to be searched 
     *         for in a structure.
     */
    public int getFpNumberOfEdges() {
        return fp_numberOfEdges;
    }

    /**
     * Returns the Standardizer configuration
     * to be used when standardizing structures before storing them in the table.
     * 
     * @return the configuration used during structure standardization.
     */
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    /**
     * Returns whether absolute stereochemistry used during search.
     * 
     * @return true if absolute stereo information defined 
     *         in the structures used during search.
     */
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    /**
     * Returns the configuration object used for structural key generation
     * in structure table.
     * 
     * @return StrucFPconfig object.
     */  
    public StrucFPConfig getStructuralKeyConfig() {
        return structuralKeyConfig;
    }

    /**
     * Returns structure field filter settings, mapping field names to term names.
     * 
     * @return Map of Strings; keys: structure table column names, values:
     *         assigned chemical terms
     */
    public Map<String, String> getChemTermColsConfig() {
        // This returns the stored map itself, so changes made through it change these options.
        return chemTermColsConfig;
    }

    /**
     * Returns the type of the table (see {@link beldetia.jchem.db.TableTypeConstants TableTypeConstants}).
     * 
     * @return the type of the table.
     */
    public int getTableType() {
        return tableType;
    }

    /**
     * Returns whether tautomer duplicates are checked during structure import.
     * 
     * @return true if tautomer duplicates are checked.
     */
    public boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    /**
     * Returns the additional column definitions of table.
     * 
     * @return extra column definitions of additional columns added to the structure table.
     */
    public String getExtraColumnDefinitions() {
        return extraColumnDefinitions;
    }

    /**
     * Returns the structure column type of this table
     * @return the structure column type
     */
    public int getStructureColumnType() {
        return structureColumnType;
    }

    /**
     * Returns the table type of MySQL table
     *
     * @return the table type of MySQL table
     */
    public int getMysqlTableType() {
        return mysqlTableType;
    }

    /**
     * Returns true if duplicate filtering has been turned on
     *
     * @return if duplicate filtering has been turned on
     */
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }
    
    /**
     * Returns the type of the cache updater.
     * 
     * @return the type of the cache updater
     */
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    /**
     * Sets the number of integers in the structure fingerprint to use.
     *
     * @param fp_numberOfInts number of int values in structure fingerprint
     */
    public void setFpNumberOfInts(int fp_numberOfInts) {
    	// Only a lower bound of 8 is enforced; there is no upper bound. A rejected value leaves
    	// the previous one in place.
    	if (fp_numberOfInts < 8) {
		    throw new IllegalArgumentException("fp_numberOfInts (" + fp_numberOfInts
		                                        + ") should be greater than or equal to 8.");
		}
        this.fp_numberOfInts = fp_numberOfInts;
    }


    /**
     * Sets the number of 1s in the structure fingerprint.
     *
     * @param fp_numberOfOnes number of positive bits in topological feature based
     *        fingerprint for structure searches
     */
    public void setFpNumberOfOnes(int fp_numberOfOnes) {
        // Zero and negative values are rejected and the previous value is kept.
        if (fp_numberOfOnes < 1) {
		    throw new IllegalArgumentException("fp_numberOfOnes (" + fp_numberOfOnes
		                                        + ") should be a positive number.");
		}
        this.fp_numberOfOnes = fp_numberOfOnes;
    }


    /**
     * Sets the pattern length of the structure fingerprint.
     *
     * @param fp_numberOfBonds number of edges in any given subgraph to be searched
     *        for in a structure
     */
    public void setFpNumberOfBonds(int fp_numberOfBonds) {
        // The range is inclusive: 2 and 10 are accepted. On failure the previous pattern length is
        // kept.
        if (fp_numberOfBonds < 2 || fp_numberOfBonds > 10) {
            throw new IllegalArgumentException("fp_numberOfEdges ("
                                               + fp_numberOfBonds + ") should be between 2 and 10.");
        } else {
            fp_numberOfEdges = fp_numberOfBonds;
        }
    }

    /**
     * Sets the Standardizer configuration
     * to be used when standardizing structures before storing them in the table.
     */
    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    /**
     * Sets whether absolute stereochemistry should be used during stereoisomer search.
     *
     * @param absoluteStereo if false, then relative stereo information used in structure
     *        matching; if true, absolute stereo information used
     */
    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    /**
    * sets the configuration object used for structural key generation
    * in structure table.
    */
    public void setStructuralKeyConfig(StrucFPConfig structuralKeyConfig) {
        this.structuralKeyConfig = structuralKeyConfig;
    }

    /**
     * Sets the structure type to its configuration mapping, stored in a Map of Strings,
     * mapping structure table column names to chemical terms
     * @param chemTermColsConfig the field name mapping.
     */
    public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
        // The map is stored as given, without a copy, and null is accepted.
        this.chemTermColsConfig = chemTermColsConfig;
    }

    /**
     * Sets whether tautomer detection is used in duplicate checking during
     * structure loading.
     *
     * @param tautomerDuplicateChecking if true, tautomer detection is used
     */
    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    /**
     * Adds DB specific extra columns defined in the statement to the structure table.
     *
     * @param extraColumnDefinitions DB specific extra column definitions,
     * for example "id NUMBER, description VARCHAR2(100)".
     */
    public void setExtraColumnDefinitions(String extraColumnDefinitions) {
        this.extraColumnDefinitions = extraColumnDefinitions;
    }
    /**
     * Sets the structure column type.
     *
     * @param structureColumnType the structure column type
     */
    public void setStructureColumnType(int structureColumnType) {
        this.structureColumnType = structureColumnType;
    }    
    
    
    /**
     * Sets the mysql table type
     *
     * @param mysqlTableType the mysql table type (0, 1 or 2)
     */
    public void setMysqlTableType(int mysqlTableType) {
        // Only 0, 1 and 2 are accepted; any other value throws and leaves the field unchanged.
        if(mysqlTableType != MYSQL_DEFAULT_TABLE_TYPE &&
           mysqlTableType != MYSQL_FORCE_INNO_DB &&
           mysqlTableType != MYSQL_FORCE_MYISAM)
        {
            throw new IllegalArgumentException("Invalid mysql table type ("
                                               + mysqlTableType + ").");
        }

        this.mysqlTableType = mysqlTableType;
    }

    /**
     * Sets duplicate filtering.
     *
     * @param duplicateFiltering duplicate filtering on/off
     */
    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }
    
    /**
     * Sets the type of the cache updater. 
     * 
     * @param cacheUpdaterType the type of the cache updater
     */
    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
        this.cacheUpdaterType = cacheUpdaterType;
    }

    
    /**
     * Sets the structure table name
     * 
     * @param name the structure table name
     */
    public void setName(String name) {
        // Unlike the constructor, this setter does not reject null.
        this.name = name;
    }

    /**
     * Sets the table type of the structure table.
     * 
     * @param tableType the type of the table, see {@link beldetia.jchem.db.TableTypeConstants TableTypeConstants}.
     */
    public void setTableType(int tableType) {
        // Unlike the constructor, this setter checks no range, and it does not recompute the
        // fingerprint settings for the new type.
        this.tableType = tableType;
    }

}
