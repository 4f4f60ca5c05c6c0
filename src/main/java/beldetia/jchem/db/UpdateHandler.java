package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.AdditionalColumn;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.StructureRepository;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * UpdateHandler is a class for updating data in a database table containing a molecule column. As the main functions,
 * it can insert or update rows in structure tables and can recalculate precalculated values of the table records.
 * </p>
 * 
 * <p>
 * For insert/update all rows must be handled separately. Duplicate filtering can also be done if it is turned on.
 * </p>
 *
 * <p>A record is inserted/updated by setting a structure
 * ({@link #setStructure(String)} or {@link #setStructure(byte[])}) and the rest of the fields through the
 * UpdateHandler API ({@link #setStructureNameField(String)}, {@link #setValueForAdditionalColumn(int, Object)},
 * {@link #setLoggingEnabled(boolean)}) and then calling {@link #execute()}.
 * In case of update, the structure with the given ID has to exist in the db table.
 * In case of failure, a {@link SQLException} is thrown to signal the failed update.
 * </p>
 *
 * <p>
 * The UpdateHandler can also recalculate the stored values of a table.
 * </p>
 *
 * <p>
 * ID based access or ROWID based access can be used in the table.
 * </p>
 */

public class UpdateHandler extends ErrorHandler implements TableTypeConstants {

	private static final Logger LOGGER = Logger.getLogger(UpdateHandler.class.getName());
	
    /** Constant for {@link #UpdateHandler(ConnectionHandler, int, String, String)} constructor */
    public static final int UPDATE = 0;

    /** Constant for {@link #UpdateHandler(ConnectionHandler, int, String, String)} constructor */
    public static final int INSERT = 1;

    /** Constant for {@link #UpdateHandler(ConnectionHandler, int, String, String)} constructor - inserts like INSERT */
    public static final int INSERT_WITH_ID = 2;

    /** For controlling duplicate filtering in {@link #setDuplicateFiltering(int)} */
    public static final int DUPLICATE_FILTERING_ON = 1;

    /** For controlling duplicate filtering in {@link #setDuplicateFiltering(int)} */
    public static final int DUPLICATE_FILTERING_OFF = 2;

    /** For controlling duplicate filtering in {@link #setDuplicateFiltering(int)} . 
     * In this case, the duplicate filtering default value of the table specified in the table options is taken.
     */
    public static final int DUPLICATE_FILTERING_TABLE_OPTION = 0;

    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;

    private int mode;

    /**
     * Wrapped connection
     */
    private ConnectionHandler conh;

    private String tableName;

    private Molecule mol = null;

    private byte[] structure;

    private boolean regenerateMode = false;

    private boolean cartridgeMode;

    private String indexedTable;

    private String indexedColumn;

    private UpdateHandlerMetaData updateHandlerMetaData;

    private StructureRecord currentStructureRecord;

    private StructureCollection structureCollection;

    private boolean duplicateFiltering = false;

    private boolean isDuplicateFilteringTO = true;

    private boolean doNotImport = false;

    private boolean loggingEnabled = true;

    private StructureRecordMaker structureRecordMaker;

    private DuplicateSearcher duplicateSearcher;

    private boolean batchAllowed;

	/**
     * Container object for insert/update row data
     */
    public static class RowData implements Serializable {
    	
    	private static final long serialVersionUID = -4040824446004135801L;
    			
        /**
         * Molecule source in byte array format.
         */
        public byte[] molString = null;
        /**
         * Fingerprint in an integer array format.
         */
        public int[] fingerprint = null;
        /**
         * Hash code of the molecule.
         */
        public int hashCode = 0;
        /**
         * Molecular weight of the molecule
         */
        public Double molWeight = null;
        /**
         * Molecular formula of the molecule
         */
        public String formula = null;
        /**
         * Sortable formula of the molecule
         */
        public String sortableFormula = null;
        /**
         * SMILES string generated from the molecule
         */
        public String smiles = null;

        /**
         * Transient molecule record, not serialized.
         */
        public transient MolRecord molRecord = null;
        
        /**
         * Report if the fingerprint was created without ring information.
         */
        public boolean noRingInfoInFP = false;
        
        /**
         * True if the reaction mapping was incomplete when stored.
         */
        public boolean reactionMappingIncomplete = false;
        
        private byte[] markushData = null;
        
        /**
         * Markush data of the molecule
         */
        public byte[] getMarkushData() {
            return markushData;
        }
        /**
         * Set Markush data
         */
        void setMarkushData(byte[] markushData) {
            this.markushData = markushData;
        }

        /**
         * The molecule if calculated.
         */
        public Molecule molecule = null;
        
        /**
         * Chemical Terms column values for the molecule.
         */
        public Map<String, Object> chemTermColValues = null;
        
        /**
         * Generic tautomer of this molecule.
         */
        public Molecule genericTautomer = null;
        
        /**
         * Flags of the molecule.
         */
        public String flags = "";
        
        /**
         * Molecular name of the molecule.
         */
        public String molName = "";
        
        private int tautomerHashCode = 0;
        
        public int getTautomerHashCode() {
            return tautomerHashCode;
        }
        /**
         * Set tautomerHashCode
         */
        void setTautomerHashCode(int tautomerHashCode) {
            this.tautomerHashCode = tautomerHashCode;
        }
        
        private int[] tautomerFragmentHashCode = null;
        
        public int[] getTautomerFragmentHashCode() {
            return tautomerFragmentHashCode;
        }
        
        /**
         * Set tautomerFragmentHashCode
         */
        void setTautomerFragmentHashCode(int[] tautomerFragmentHashCode) {
            this.tautomerFragmentHashCode = tautomerFragmentHashCode;
        }
        
        private byte[] screenDescriptor = null;
        
        private byte[][] descriptorData = null;

		public byte[][] getDescriptorData() {
			return descriptorData;
		}
		
		void setDescriptorData(byte[][] descriptorData) {
			this.descriptorData = descriptorData;
		}
        /**
         * Get the screen descriptor.
         */
		public byte[] getScreenDescriptor() {
			return screenDescriptor;
		}

		/**
		 * Set the screen descriptor.
		 */
		void setScreenDescriptor(byte[] screenDescriptor) {
			this.screenDescriptor = screenDescriptor;
		}
		
		@Override
		public String toString() {
			return String.format("RowData [molString=%s, fingerprint=%s, hashCode=%s, "
					+ "molWeight=%s, formula=%s, sortableFormula=%s, smiles=%s, molRecord=%s, "
					+ "noRingInfoInFP=%s, reactionMappingIncomplete=%s, markushData=%s, molecule=%s, "
					+ "chemTermColValues=%s, genericTautomer=%s, flags=%s, molName=%s, tautomerHashCode=%s, "
					+ "tautomerFragmentHashCode=%s, descriptorData=%s, screenDescriptor=%s]",
					Arrays.toString(molString), Arrays.toString(fingerprint), hashCode, molWeight, formula,
					sortableFormula, smiles, molRecord, noRingInfoInFP, reactionMappingIncomplete,
					Arrays.toString(markushData), molecule, chemTermColValues, genericTautomer, flags, 
					molName, tautomerHashCode, Arrays.toString(tautomerFragmentHashCode),
					Arrays.toString(descriptorData), Arrays.toString(screenDescriptor));
		}
    }
    
    public UpdateHandler() {
    }

    /**
     * Create a new UpdateHandler.
     * <p>
     * With the additionalColumns parameter it updates additional columns of the structure table.
     * It can be null, or a list of additional column names separated by commas, spaces or new lines.
     * (Column names are converted to upper case.)
     * </p>
     *
     * @param conh A Connection Handler object which contains a jdbc connection object to the database.
     * @param mode When set to UpdateHandler.UPDATE then existing records are updated.
     * When set to UpdateHandler.INSERT then new records are inserted.
     * @param tableName Structure table name.
     * @param additionalColumns Additional column list
     * @throws SQLException If the initialization fails.
     */
    public UpdateHandler(ConnectionHandler conh,int mode, String tableName,String additionalColumns)
            throws SQLException {
        this.mode = mode;
        this.conh = conh;
        this.tableName = tableName;
        try {
            initFields(additionalColumns,null);
        } catch (PersistenceException e) {
        	APIEvolutionSupport.throwSQLException(e);
        } catch (StructureRecordMakerException ste) {
        	APIEvolutionSupport.throwSQLException(ste);
		}
    }

    /**
     * Create a new UpdateHandler for a cartridge table.
     * <p>
     * With the additionalColumns parameter it updates additional columns of the structure table.
     * It can be null, or a list of additional column names separated by commas, spaces or new lines.
     * (Column names are converted to upper case.)
     * </p>
     * 
     * @param conh A Connection Handler object which contains a jdbc connection object to the database.
     * @param mode When set to UpdateHandler.UPDATE then existing records are updated.
     * When set to UpdateHandler.INSERT then new records are inserted.
     * @param tableName Structure table name.
     * @param additionalColumns Additional column list
     * @param indexedTable Cartridge table name
     * @param indexedColumn Cartridge table column name
     * @throws SQLException If the initialization fails.
     * @throws IllegalArgumentException If only one of indexedTable and indexedColumn is null.
     */
    public UpdateHandler(ConnectionHandler conh,int mode, String tableName,String additionalColumns,
            String indexedTable, String indexedColumn) throws SQLException {
        this(conh, mode, tableName, additionalColumns, null, indexedTable, indexedColumn, false);
    }

    /**
     * Not for public API !
     * @param conh
     * @param mode
     * @param tableName
     * @param additionalColumns
     * @param tempTableToWrite
     * @param indexedTable
     * @param indexedColumn
     * @param regenerateMode
     * @throws SQLException
     */
    UpdateHandler(ConnectionHandler conh,int mode, String tableName,String additionalColumns
            ,String tempTableToWrite ,String indexedTable
            , String indexedColumn, boolean regenerateMode) throws SQLException {
        this.mode = mode;
        this.conh = conh;
        this.tableName = tableName;
        this.regenerateMode = regenerateMode;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        this.cartridgeMode = checkCartridgeMode(indexedTable, indexedColumn);

        try {
            initFields(additionalColumns, tempTableToWrite);
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        } catch (StructureRecordMakerException ste) {
        	APIEvolutionSupport.throwSQLException(ste);
		}
    }

    /**
     * Both cartridge arguments must be given together or not at all; cartridge mode is on exactly
     * when they are both non-null.
     */
    private static boolean checkCartridgeMode(String indexedTable, String indexedColumn) {
        if ((indexedTable != null && indexedColumn == null)
                || (indexedTable == null && indexedColumn != null)) {
            throw new IllegalArgumentException("indexedTable=" + indexedTable + ", indexedColumn="
                    + indexedColumn + ". Both indexedTable and indexedColumn must either be null or not null.");
        }
        return indexedTable != null;
    }

    /**
     * Reinitialize this object. Useful for reusing this object when user wants to process another structure.
     *
     * @param conHandler A Connection Handler object which contains a jdbc connection object to the database.
     * @param mode When set to UpdateHandler.UPDATE then existing records are updated.
     * When set to UpdateHandler.INSERT then new records are inserted.
     * @param tableName Structure table name.
     * @param additionalColumns Additional column list
     * @throws SQLException
     */
    public void init(ConnectionHandler conHandler, int mode, String tableName,String additionalColumns)
            throws SQLException {
        this.mode = mode;
        this.conh = conHandler;
        this.tableName = tableName;

        try {
            if (duplicateSearcher != null) {
                duplicateSearcher.close();
                duplicateSearcher = null;
            }
            initFields(additionalColumns,null);
            // Expired cache registrations and logs are cleared only on re-initialisation, not when
            // constructing a new handler.
            CachePool.deleteExpiredCacheRegistrationsAndLogs("", conh);
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        } catch (StructureRecordMakerException srme) {
            APIEvolutionSupport.throwSQLException(srme);
        }
    }

    /**
     * Test if the given Molecule satisfies the constraints of the given
     * type of table. This works only for the graph structure of the molecule,
     * not for the additional data columns those are not present in the molecule itself.
     *
     * @param molecule The molecule
     * @param tableType The typeOfTable argument in {@link TableTypeConstants}.
     * @param isEmptyStructuresAllowed True if empty molecules and reactions are allowed
     * @return True if molecule satsifies the constraints, false else.
     */
    public static boolean isInsertable(Molecule molecule, int tableType, boolean isEmptyStructuresAllowed) {
        return UpdateHandlerUtil.testIfInsertable(molecule, tableType, null, isEmptyStructuresAllowed) == null;
    }
    
    /**
     * The structure collection must be created first: the table name is replaced by the
     * collection's own name, and the metadata and record maker are built from it. A null table
     * name fails here with IllegalArgumentException.
     */
    private void initFields(String additionalColumnsString, String tempTableToWrite)
    		throws SQLException, PersistenceException, StructureRecordMakerException {
    	
    	this.structureCollection = 
    		createStructureCollection(conh, tableName, indexedTable, indexedColumn, tempTableToWrite, regenerateMode);
        tableName = structureCollection.getName();
        try {
        	this.updateHandlerMetaData = createUpdateHandlerMetaData(structureCollection, cartridgeMode, 
        			(mode == UpdateHandler.INSERT || mode == UpdateHandler.INSERT_WITH_ID));
        } catch (IllegalArgumentException e) {
            LOGGER.throwing("UpdateHandler", "initFields", e);
            throw new SQLException(e);
        }
        // Only when the caller has not chosen a filtering mode explicitly does the table option
        // decide; an explicit setDuplicateFiltering call survives re-initialisation through init.
        if (this.isDuplicateFilteringTO) {
            this.duplicateFiltering = updateHandlerMetaData.isDuplicateFilteringOption();
        }

        // Column names may be separated by spaces, commas or new lines; repeated separators yield
        // no empty names, and a null or blank list means no additional columns. For example "mw,
        // logp\nname" gives MW, LOGP and NAME.
        StringTokenizer st = new StringTokenizer((additionalColumnsString == null ? "" : additionalColumnsString), " ,\n");
        List<AdditionalColumn> additionalColumns = new ArrayList<AdditionalColumn>();
        while (st.hasMoreTokens()) {
            AdditionalColumn addCol = PersistenceObjectFactory.createAdditionalColumn();
            addCol.setCollectionFieldType(PersistenceObjectFactory.createCollectionFieldType());
            addCol.getCollectionFieldType().setName(st.nextToken().toUpperCase());
            additionalColumns.add(addCol);
        }
        
        // Cartridge and regeneration modes share the same record-maker setting, as both write into
        // existing or externally indexed rows rather than plain new rows.
        structureRecordMaker = new StructureRecordMaker(
          		cartridgeMode || regenerateMode, additionalColumns, 
          		tableName, updateHandlerMetaData);
    }

    /**
     * Get the current molecule instance.
     * @return The current molecule instance, or null if not set.
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Sets ROWID for the row which will be considered in the next executed insert or update.
     * @param rowID ROWID of the structure.
     */
    public void setROWID(String rowID) {
        if(currentStructureRecord != null) {
            currentStructureRecord.setRowid(rowID);
        }
        structureRecordMaker.setRowid(rowID);
    }

    /**
     * Set the molecule source for insert/update using a String as an argument.
     * @param source Molecule source to insert/update.
     */
    public void setStructure(String source) {
        structure = ByteArrayConverterUtil.convertToByteArray(source);
        mol = null;
        currentStructureRecord = null;
    }

    /**
     * Set the molecule source for insert/update using a byte array as an argument.
     * @param source MolString to insert/update in byte array.
     */
    public void setStructure(byte[] source) {
        structure = source;
        mol = null;
        currentStructureRecord = null;
    }

    /**
     * Set the ID of the record to be updated in the next {@link #execute}.
     * @param id The current molecule ID
     */
    public void setID(int id) {
        if(currentStructureRecord != null) {
            currentStructureRecord.setId(new Long(id));
        }
        structureRecordMaker.setId(new Long(id));
    }
    
    /**
     * Ignore chemical term exceptions during record import.
     * @param ignore
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignore) {
    	this.currentStructureRecord = null;
    	structureRecordMaker.setIgnoreCTErrors(ignore);
    }

    /**
     * Set logging mode for the updates. Updates are logged by default.
     * This can be turned off by using this method. The default value is true.
     * @param value If true, the update modifications are logged, else not.
     */
    public void setLoggingEnabled(boolean value) {
        this.loggingEnabled = value;
    }

    /**
     * Returns the logging mode state.
     * @return The current logging mode.
     * @see #setLoggingEnabled
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Checks the result of a value expression and throws an exception if not supported.
     * NaN values are converted to null, molecules are exported to mrv format.
     * @param result
     * @return The checked value
     */
    public static Object checkChemTermColValue(Object result) {
        // Null and NaN results both become null, so NaN is never written to a numeric column.
        // Molecules are stored as MRV text; other arrays except byte[] are rejected with
        // IllegalArgumentException, while scalar non-array types pass unchanged.
        if (result == null) {
            return null;
        } else {
            boolean supportedResultType = true;
            if (result instanceof Float) {
                Float fltResult = (Float)result;
                if (Float.isNaN(fltResult.floatValue())) {
                    return null;
                }
            } else if (result instanceof Double) {
                Double dblResult = (Double)result;
                if (Double.isNaN(dblResult.doubleValue())) {
                    return null;
                }
            } else if (result instanceof Molecule) {
                try {
                    result = MolExporter.exportToFormat((Molecule)result, "mrv");
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            } else if (!(result instanceof byte[])) {
                if (result.getClass().isArray()) {
                    supportedResultType = false;
                }
            }
            if (!supportedResultType) {
                throw new IllegalArgumentException("Chemical Terms expression evaluates to an unsupported type: " + result.getClass().getName());
            }
        }
        return result;
    }

    /**
     * Set the name of the column in which the name of the molecule is stored.
     * If it is null, the name is not set.
     * @param nameField
     */
    public void setStructureNameField(String nameField) {
        // A null or empty name clears the name column; the cached record then has the null field
        // removed.
        if (nameField != null && nameField.length() != 0) {
            structureRecordMaker.setMolNameField(nameField);
            if (this.currentStructureRecord != null) {
            	this.currentStructureRecord.setValue(nameField, structureRecordMaker.getMolName(), true);
            }
        } else {
            structureRecordMaker.setMolNameField(null);
            if (this.currentStructureRecord != null) {
            	this.currentStructureRecord.removeValue(nameField);
            }
        }
    }

    /**
     * Get the name of the column in which the name of the molecule is stored.
     *
     * @return The upper case name of the column, or null if not set.
     */
    public String getStructureNameField() {
        String molNameField = structureRecordMaker.getMolNameField();
        if (molNameField == null) {
            return null;
        }
        return molNameField.toUpperCase();
    }

    /**
     * Set any kind of value to additional column with the given index.
     *
     * @param index Index of the additional column (1 is the first)
     * @param value Value to change in the database.
     * @param sqlType SQL type of the value object.
     * @throws SQLException
     */
    public void setValueForAdditionalColumn(int index, Object value, int sqlType) throws SQLException {
    	// Indices are 1-based here but 0-based in the record maker, so index 1 addresses the first
    	// listed additional column. The value and SQL type are stored on the column itself, so
    	// they persist for later rows until overwritten.
    	AdditionalColumn addCol = structureRecordMaker.getAdditionalColumn(index-1);;
		addCol.setValue(value);
		addCol.getCollectionFieldType().setStoreType(sqlType);
        if(currentStructureRecord != null) {
        	currentStructureRecord.setValue(addCol.getCollectionFieldType().getName(), value, sqlType, true);
        }
    }

    /**
     * Set any kind of value to additional column with the given index, with SQL type 0.
     *
     * @param index Index of the additional column (1 is the first)
     * @param value Value to change in the database.
     * @throws SQLException
     */
    public void setValueForAdditionalColumn(int index, Object value) throws SQLException {
    	setValueForAdditionalColumn(index, value, 0);
    }

    /**
     * Turns the option on or off for allowing empty reactions and molecules.
     * @param allowed true if empty structures are allowed
     */
    public void setEmptyStructuresAllowed(boolean allowed) {
    	currentStructureRecord = null;
    	structureRecordMaker.setEmptyStructuresAllowed(allowed);
    }

    /**
     * Turns the duplicate filtering mode of update on or off.
     * @param filtering The duplicate filtering option
     * @deprecated See {@link #setDuplicateFiltering(int)}
     */
    @Deprecated
    public void setDuplicateFiltering(boolean filtering) {
        duplicateFiltering = filtering;
        isDuplicateFilteringTO = false;
    }

    /**
     * Set the duplicate filtering mode of update. The default value for the filtering mode is the value of the
     * duplicate filtering option set in the table options. It can be reset to the default value by the
     * {@link #DUPLICATE_FILTERING_TABLE_OPTION} option value.
     * Filtered duplicate rows are not inserted to the table. If the duplicate structure is found
     * the compound id of the duplicate structure is returned with negative value.
     * @param duplicateFilteringOption Can be {@link #DUPLICATE_FILTERING_ON},
     * {@link #DUPLICATE_FILTERING_OFF} or {@link #DUPLICATE_FILTERING_TABLE_OPTION}.
     */
    public void setDuplicateFiltering(int duplicateFilteringOption) {
        // Unknown option values are ignored and leave the current mode unchanged.
        if (duplicateFilteringOption == DUPLICATE_FILTERING_OFF) {
            duplicateFiltering = false;
            isDuplicateFilteringTO = false;
        } else if (duplicateFilteringOption == DUPLICATE_FILTERING_ON) {
            duplicateFiltering = true;
            isDuplicateFilteringTO = false;
        } else if (duplicateFilteringOption == DUPLICATE_FILTERING_TABLE_OPTION) {
            isDuplicateFilteringTO = true;
            // Returning to the table option without a table name turns filtering off rather than
            // consulting metadata.
            duplicateFiltering = (tableName != null && !tableName.equals("")) ? updateHandlerMetaData.isDuplicateFilteringOption() : false;
        }
    }

    /**
     * Turns the set Chiral flag option on or off for the molecule.
     * @param setChiralFlag
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
    	this.currentStructureRecord = null;
    	structureRecordMaker.setSetChiralFlag(setChiralFlag);
    }

    /**
     * Get if set Chiral flag is on or off for the molecule.
     * @return Returns value of setChiralFlag option set by setSetChiralFlag
     */
    public boolean getSetChiralFlag() {
        return structureRecordMaker.isSetChiralFlag();
    }

    void setImportDisabled(boolean disabled){
        this.doNotImport = disabled;
    }

    /**
     * The searcher is created lazily on first use and reused for later rows; it is closed by
     * close() and by init. It receives mode == UPDATE so an update can tell its own row apart from a real
     * duplicate by ID.
     */
    private int searchDuplicateID(StructureRecord structureRecord) throws SQLException {
        LOGGER.finer("Searching for duplicates.");
        try {
        	if (duplicateSearcher == null) {
                if (cartridgeMode) {
                    duplicateSearcher = new DuplicateSearcher(conh, structureCollection, indexedTable, indexedColumn, mode == UPDATE);
                } else {
                    duplicateSearcher = new DuplicateSearcher(conh, structureCollection, mode == UPDATE);
                }
            }
            // The SMILES string is preferred as the search key; SMARTS is used only when no SMILES
            // was generated.
            return duplicateSearcher.searchDuplicateID(
                    this.mol,
                    structureRecordMaker.getGenericTautomer(),
                    structureRecord.getHash(),
                    (structureRecord.getSmiles()!=null ? structureRecord.getSmiles() : structureRecord.getSmarts()),
                    structureRecord.getId());
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.throwing("UpdateHandler", "searchDuplicateID", e);
            }
            throw new SQLException(e);
        }
    }
    
    /**
     * Execute the set values as an update or insert. See {@link #UPDATE} or {@link #INSERT} execution mode.
     * @throws SQLException If a database error occurs during the execution.
     */
    public void execute() throws SQLException {
    	execute(false);
    }
    
    void setBatchAllowed(boolean batchAllowed) {
    	this.batchAllowed = batchAllowed;
    }
    
    /**
     * Execute the set values as an update or insert. See {@link #UPDATE} or {@link #INSERT} execution mode.
     * @param returnLastId
     * @throws SQLException
     * @return The negative ID of the duplicate structure if one was found, the ID of the stored structure
     * if requested, 0 otherwise.
     */
    public int execute(boolean returnLastId) throws SQLException {
    	
    	try {
    		// The record is built once per structure and cached; any setter that changes how it is
    		// derived (structure, chiral flag, empty-structure or Chemical Terms options) sets it
    		// back to null so the next execute rebuilds it, while ID, ROWID, name and
    		// additional-column setters patch the cached record in place instead.
    		if (currentStructureRecord == null) {
    			 currentStructureRecord = structureCollection.getEmptyStructureRecord();
    	    	 MolRecord rd = new MolRecord(new InputData(this.structure), null);
    	    	 
    	    	if (mode == UPDATE) {
                     structureRecordMaker.updateRecord(rd, mol, currentStructureRecord);

                 } else {
                	 structureRecordMaker.insertRecord(rd, mol, currentStructureRecord);
                 }
                 
                 // After building, the structure bytes and molecule are replaced with what the
                 // maker produced, so getMolecule and the duplicate search both see the processed
                 // form rather than the raw input.
                 this.structure = currentStructureRecord.getStructureAsByteArray();
                 this.mol = structureRecordMaker.getMolecule();
    		}
    	} catch (PersistenceException e) {
    		APIEvolutionSupport.throwSQLException(e);
    	} catch (StructureRecordMakerException srme) {
    		APIEvolutionSupport.throwSQLException(srme);
    	}
    	
    	StructureFlagSet flags = currentStructureRecord.getFlags();
    	// A missing flag set or an incompletely mapped reaction forces the stored ID to be
    	// fetched, so the warning below can name the row and the caller receives its ID even if it
    	// did not ask for one.
    	if(flags == null || flags.isReactionMappingIncomplete())
    		returnLastId = true;
 
        // Identify duplicate structure
        boolean emptyStructure =
            (mol==null || mol.getAtomCount()==0);

        // Empty structures and regeneration runs never go through duplicate search; an empty
        // molecule (no atoms, or none parsed) would otherwise match other empty rows.
        if (duplicateFiltering && !emptyStructure && !regenerateMode) {
        	int id = searchDuplicateID(currentStructureRecord);
            // The searcher reports -1 for no match; any other value is an existing ID, returned
            // negated so callers can tell a skipped duplicate from a stored row. For example, a
            // duplicate of row 42 returns -42 and nothing is written.
            if (id != -1) {
            	return -id;
            }
        }
        int retValue = 0;
        if(LOGGER.isLoggable(Level.FINER)) {
        	LOGGER.log(Level.FINER, "No duplicates found or no duplicate searching. duplicateFiltering: {0}", duplicateFiltering);
        }
        
        // With import disabled the record is fully built and duplicate-checked but never written;
        // the cached record is also kept, so a later execute reuses it.
        if (doNotImport) {
        	return retValue;
        }
        
        try {
        	// Batching is switched off whenever duplicate filtering is on, since batched inserts
        	// would not yet be visible to the next duplicate search and two identical structures
        	// in one batch could both be stored.
        	if(duplicateFiltering && batchAllowed) {
        		//Setting batching off if duplicate search is required.
        		structureCollection.setBatchAllowed(false);
        	}else {
            	structureCollection.setBatchAllowed(batchAllowed);
        	}
        	
        	if (mode == UPDATE) {
        		StructureCollectionHandler.updateRecord(structureCollection, currentStructureRecord, isLoggingEnabled());
        	} else {
        		StructureCollectionHandler.insertRecord(structureCollection, currentStructureRecord, isLoggingEnabled(), returnLastId);
        	}
        } catch (PersistenceException e) {
        	APIEvolutionSupport.throwSQLException(e);
        }
        
        if(flags != null && flags.isReactionMappingIncomplete()) {
            LOGGER.warning("WARNING: Reaction with cd_id " + currentStructureRecord.getId() + " could not be fully mapped.");
        }
        
        if(returnLastId) {
        	// Only meaningful when the insert was asked to return the last ID or in update mode
        	// where the ID was set; otherwise the ID may not be filled in.
        	retValue = currentStructureRecord.getId().intValue();
        }
        // Clearing the record after a successful write means the next execute builds a fresh one;
        // if a write throws, the record is kept and a retry reuses it.
        currentStructureRecord = null;

        return retValue;
    }

    /**
     * Close the duplicate searcher and the structure collection.
     * @throws SQLException
     */
    public void close() throws SQLException {
    	// The searcher is closed before the collection it was built on. If closing the searcher
    	// throws, the collection is not closed.
    	if(duplicateSearcher != null) {
    		try {
				duplicateSearcher.close();
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
    	}
    	
    	if (structureCollection != null) {
    		try {
				structureCollection.close();
				
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
    	}
    }

    /**
     * Force any persistant update logs ( batch updates ) to be flushed to the database.
     * @throws SQLException
     */
    public void saveUpdateLogs() throws SQLException {
        try {
        	structureCollection.flush();
        	
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Delete(s) rows from a database. Logging is enabled.
     * @param conh SQL database connection.
     * @param tableName Structure table name.
     * @param where Where condition for the SQL delete statement.
     * @throws SQLException If SQL error occurs.
     */
    public static void deleteRows(ConnectionHandler conh, String tableName, String where)
        throws SQLException {
        deleteRows(conh, tableName, where, true);
    }

    /**
     * Delete(s) rows from a database.
     * @param conh SQL database connection.
     * @param tableName Structure table name.
     * @param where Where condition for the SQL delete statement.
     * @param enableLogging If true, the update modifications are logged, otherwise not.
     * @throws SQLException If SQL error occurs.
     */
    public static void deleteRows(ConnectionHandler conh,
            String tableName, String where, boolean enableLogging)
        throws SQLException {
        try {
        	StructureCollection structureCollection = createStructureCollection(conh, tableName);
        	try {
        		StructureCollectionHandler.deleteMultipleRecords(structureCollection, where, enableLogging);
        	} finally {
        		structureCollection.close();
        	}
        } catch (PersistenceException e) {
        	APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Delete row from a database. Logging is enabled.
     * @param conh SQL database connection.
     * @param tableName Structure table name.
     * @param cd_id The compound id which we delete from the table
     * @throws SQLException If SQL error occurs.
     */
    public static void deleteRow(ConnectionHandler conh, String tableName, int cd_id)
        throws SQLException {
        deleteRow(conh, tableName, cd_id, true);
    }

    /**
     * Delete row from a database.
     * @param conh SQL database connection.
     * @param tableName Structure table name.
     * @param cd_id The compound id which we delete from the table
     * @param enableLogging If true, the update modifications are logged, otherwise not.
     * @throws SQLException If SQL error occurs.
     */
    public static void deleteRow(ConnectionHandler conh,
            String tableName, int cd_id, boolean enableLogging)
        throws SQLException {
        try {
        	StructureCollection structureCollection = createStructureCollection(conh, tableName);
        	try {
        		StructureCollectionHandler.deleteRecord(structureCollection, cd_id, enableLogging);
        	} finally {
        		structureCollection.close();
        	}
        } catch (PersistenceException e) {
        	APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Get the structure tables of the database connection.
     * @param conh SQL database connection.
     * @return Names of the structure tables in the database.
     * @throws SQLException If SQL error occurs.
     */
    public static String[] getStructureTables(ConnectionHandler conh) throws SQLException {
        StructureRepository structureRepository = PersistenceObjectFactory.createStructureRepository(conh);
        try {
			return structureRepository.getAllCollectionNames();
		} catch (PersistenceException e) {
			return (String[]) APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Check if the given table is a structure table.
     * @param conh SQL database connection.
     * @param tableName Name of the table to check for.
     * @return True if the table is a structure table, False otherwise.
     * @throws SQLException If SQL error occurs.
     */
    public static boolean isStructureTable(ConnectionHandler conh, String tableName) throws SQLException {
        StructureRepository structureRepository = PersistenceObjectFactory.createStructureRepository(conh);
        try {
			return structureRepository.isCollectionExist(tableName);
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
		// Reached only if the exception helper returns instead of throwing.
		return false;
    }

    /**
     * Create a structure table.
     *
     * @param conh SQL database connection.
     * @param options The {@link StructureTableOptions} object to define the table details.
     * @throws SQLException If SQL error occurs.
     */
    public static void createStructureTable(ConnectionHandler conh, StructureTableOptions options)
        throws SQLException {
        if (options.getName() == null) {
            throw new IllegalArgumentException("Table name cannot be null.");
        }

        StructureRepository structureRepository = PersistenceObjectFactory.createStructureRepository(conh);
        try {
			structureRepository.createCollection(options);
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Drop the given structure table.
     * @param conh SQL database connection.
     * @param tableName Table name to drop.
     * @throws SQLException If SQL error occurs.
     */
    public static void dropStructureTable(ConnectionHandler conh, String tableName)
        throws SQLException {
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }

        StructureRepository structureRepository = PersistenceObjectFactory.createStructureRepository(conh);
        try {
			structureRepository.dropCollection(tableName);

		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Recalculates values of fields of records in a table.
     *
     * @param ch A Connection Handler object which contains a jdbc connection object to the database.
     * @param tableName the name of the table to update
     * @param changeStandardization true if the records needs to re-standardize
     * @param standardizerConfig Standardization name if <code>changeStandardization</code> is true
     * @param chemTermColCfg The config map of the Chemical Terms columns
     * @param tautomerDuplicateFiltering true if tautomer duplicate filter should work when trying to store the regenerated records
     * @param pw Optional writer to monitor the progress from.
     *
     * @return The result of the recalculation of the table.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig, Map<String, String> chemTermColCfg, 
            Boolean tautomerDuplicateFiltering,
            ProgressWriter pw) throws UpdateHandlerException {
        return recalculateTable(ch, tableName, changeStandardization, standardizerConfig, 
                chemTermColCfg, tautomerDuplicateFiltering, pw, 
                0);

    }

    /**
     * Recalculates values of fields of records in a table.
     *
     * @param ch A Connection Handler object which contains a jdbc connection object to the database.
     * @param tableName the name of the table to update
     * @param changeStandardization true if the records needs to re-standardize
     * @param standardizerConfig Standardization name if <code>changeStandardization</code> is true
     * @param chemTermColCfg The config map of the Chemical Terms columns
     * @param tautomerDuplicateFiltering true if tautomer duplicate filter should work when trying to store the regenerated records
     * @param pw Optional writer to monitor the progress from.
     * @param regenerationMode The regeneration mode.
     *
     * @return The result of the recalculation of the table.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig, Map<String, String> chemTermColCfg, 
            Boolean tautomerDuplicateFiltering,
            ProgressWriter pw, int regenerationMode) throws UpdateHandlerException {
        try {
            StructureCollection structureCollection = createStructureCollection(ch, tableName);
        	try {
        		return structureCollection.recalculateCollection(
        				changeStandardization, standardizerConfig, chemTermColCfg,
        				tautomerDuplicateFiltering, pw, regenerationMode);
        	} finally {
        		structureCollection.close();
        	}
        } catch (PersistenceException e) {
        	throw new UpdateHandlerException(e);
        }
    }

    /** Recalculate the given Chemical Terms columns of the given table.
     * @return True if the operation was completed normally, false if an error occurred.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName, String[] columns, ProgressWriter pw)
    throws UpdateHandlerException {
        return recalculateCTColumns(ch, tableName, columns, pw, 0);
    }

    /** Recalculate the given Chemical Terms columns of the given table.
     * @return True if the operation was completed normally, false if an error occurred.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName, String[] columns, 
            ProgressWriter pw, int regenerationMode)
    throws UpdateHandlerException {
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        // A thread count of 0 leaves the choice to the regenerator; DBMS type 4 is limited to one
        // thread.
        int dbms = DatabaseOptions.getDBMSType(ch);
        int threads = 0;
        // DBMS type 4 is regenerated on a single thread
        if (dbms == DatabaseOptions.ACCESS) {
        	threads = 1;
        }
        try {
            CTColumnRegenerator ctRegen = new CTColumnRegenerator(ch, tableName, columns, pw, threads, regenerationMode);
            ctRegen.run();
            // Errors during regeneration are reported through the return value, not as an
            // exception; only a failure to start or run throws.
            return !ctRegen.isWasError();
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new UpdateHandlerException(e);
        }
    }

    /** Recalculate the MD tables.
     *
     * @param ch The connection handler
     * @param tableName The table name to calculate for. If null, all tables are processed.
     * @param pw The optional progress writer used supervize the process
     * @return True if success, false if an error occurred.
     */
    public static boolean recalculateMDTables(ConnectionHandler ch,
            String tableName, ProgressWriter pw) throws UpdateHandlerException, SQLException {
        MDRegenerator mdRegen = new MDRegenerator(ch, pw);

        try {
	        if (tableName == null) {
	            mdRegen.run();
	        } else {
	            mdRegen.run(tableName);
	        }
	        return !mdRegen.wasError;
        } finally {
        	// The regenerator is closed even when run throws.
        	mdRegen.close();
        }
    }

    /** Recalculate the table without the Chemical Terms columns.
     *  @return The result of the recalculation of the table.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName,
                             boolean changeStandardization, String standardizerConfig,
                             Boolean tautomerDuplicateFiltering, ProgressWriter pw)
    throws UpdateHandlerException {
        // This overload uses regeneration mode 2, unlike recalculateTable and
        // recalculateCTColumns, which default to 0.
        return recalculateWithoutCTColumns(ch, tableName, changeStandardization, standardizerConfig,
                tautomerDuplicateFiltering, pw, 2);
    }

    /** Recalculate the table without the Chemical Terms columns.
     *  @return The result of the recalculation of the table.
     * 
     * @throws UpdateHandlerException If an error occurs
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName,
                             boolean changeStandardization, String standardizerConfig,
                             Boolean tautomerDuplicateFiltering, ProgressWriter pw, int regenerationMode)
    throws UpdateHandlerException {
        try {
            StructureCollection structureCollection = createStructureCollection(ch, tableName);
            try {
	            return structureCollection.recalculateCollection(
	            		changeStandardization, standardizerConfig, null,
	            		tautomerDuplicateFiltering, pw, regenerationMode);
            } finally {
            	structureCollection.close();
            }
        } catch (PersistenceException e) {
            throw new UpdateHandlerException(e);
        }
    }

    /**
     * Calculates the row values without storing them in the database.
     * Later the user can use setRowData() method to set the result to the system.
     * @param molString source mol structure in string format to be the new rows data.
     * @return the row data calculated for the given structure.
     */
    public RowData createRowData(String molString)
            throws UpdateHandlerException, MolFormatException {
        return createRowData(ByteArrayConverterUtil.convertToByteArray(molString));
    }

    /**
     * Calculates the row values without storing them in the database.
     * Later the user can use setRowData() method to set the result to the system.
     * @param molString source mol structure in byte array format to be the new rows data.
     * @return the row data calculated for the given structure.
     */
    public RowData createRowData(byte[] molString)
            throws UpdateHandlerException, MolFormatException {

        MolRecord mr = new MolRecord(new InputData(molString), null);

        // Holds only with assertions enabled; it checks that wrapping the bytes in a MolRecord
        // keeps them unchanged.
        assert Arrays.equals(molString, mr.getMolFile());

        return createRowData0(mr);
    }

    RowData createRowData0(MolRecord mr)
            throws UpdateHandlerException, MolFormatException {

    	// The computed record stays cached, so an execute right after setting no other structure
    	// stores exactly these values.
    	this.structure = mr.getMolFile();
    	
        try {
        	currentStructureRecord = structureCollection.getEmptyStructureRecord();
        	if (mode == UPDATE) {
                structureRecordMaker.updateRecord(mr, currentStructureRecord);

            } else {
           	 	structureRecordMaker.insertRecord(mr, currentStructureRecord);
            }
        	mol = structureRecordMaker.getMolecule();
        	
        	return RowDataCreator.convertToRowData(currentStructureRecord, structureRecordMaker, new InputData(this.structure));
        	
        } catch (PersistenceException e) {
            LOGGER.throwing("UpdateHandler", "createRowData", e);
            throw new UpdateHandlerException(e);
            
        } catch (StructureRecordMakerException srme) {
        	// When record building fails, the partial record carried by the exception is still
        	// converted, so the error can be reported together with whatever row data was
        	// computed.
        	try {
        		return (RowData)APIEvolutionSupport.throwUpdateHandlerRowDataException(srme, 
        				RowDataCreator.convertToRowData(srme.getStructureRecord(), structureRecordMaker, new InputData(this.structure)));
        	} catch (UnsupportedEncodingException e) {
        		throw new UpdateHandlerException(e);
        	}
        } catch (UnsupportedEncodingException e) {
        	throw new UpdateHandlerException(e);
        }
    }

    /**
     * Sets preprocessed row values for the next insert or update.
     * @param rowData
     * @throws SQLException
     */
    public void setRowData(RowData rowData) throws SQLException {
    	try {
    		// An already cached record is reused and overwritten from the row data, so values set
    		// earlier through the ID or column setters are kept unless the row data replaces them.
    		if (currentStructureRecord == null) {
       			 currentStructureRecord = structureCollection.getEmptyStructureRecord();
       		}
			if (mode == UPDATE) {
            	structureRecordMaker.updateRecordFromRowData(rowData, currentStructureRecord);
            } else {
            	structureRecordMaker.insertRecordFromRowData(rowData, currentStructureRecord);
            }
            
           this.structure = currentStructureRecord.getStructureAsByteArray();
           this.mol = structureRecordMaker.getMolecule();
    		
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		} catch (StructureRecordMakerException srme) {
			APIEvolutionSupport.throwSQLException(srme);
		}
    }
 
    /**
     * Sets whether Chemical Terms values are calculated.
     * @param isCalcNeeded If true, Chemical Terms values are calculated.
     */
    public void setChemTermCalc(boolean isCalcNeeded) {
    	this.currentStructureRecord = null;
    	this.structureRecordMaker.setChemTermCalcNeeded(isCalcNeeded);
    }

    /**
     * Reset the precalculated values of the table.
     * @param conh
     * @param tableName
     * @throws SQLException
     */
    static void resetPreCalculatedValues(ConnectionHandler conh, String tableName)
        throws SQLException {
        try {
			StructureCollection structureCollection = createStructureCollection(conh, tableName);
			try {
				structureCollection.resetPreCalculatedValues();
			} finally {
				structureCollection.close();
			}
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Set the precalculated flag of the given record to the given value.
     * @param conh
     * @param tableName
     * @throws SQLException
     */
    static void setPreCalculated(ConnectionHandler conh, String tableName, int cdId, boolean value)
        throws SQLException {
        try {
			StructureCollection structureCollection = createStructureCollection(conh, tableName);
			try {
				structureCollection.setPreCalculated(cdId, value);
			} finally {
				structureCollection.close();
			}
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
    }

    /**
     * Get number of rows with precalculated values in the given table.
     * @param conh
     * @return Number of rows with precalculated values.
     * @throws SQLException If problem occurs during communication with the database.
     */
    public static int getPrecalculatedRowNumber(ConnectionHandler conh, String tableName) throws SQLException{
        try {
			StructureCollection structureCollection = createStructureCollection(conh, tableName);
			try {
				return structureCollection.getPrecalculatedRowCount();
			} finally {
				structureCollection.close();
			}
		} catch (PersistenceException e) {
			APIEvolutionSupport.throwSQLException(e);
		}
		// Reached only if the exception helper returns instead of throwing; -1 then signals no
		// count.
		return -1;
    }

    private static StructureCollection createStructureCollection(
    		ConnectionHandler conh, String tableName, 
    		String indexedTable, String indexedColumn, 
    		String tempTableToWrite, boolean regenerateMode)
    throws PersistenceException {
        
        // Every collection created by this class requires a table name; a null name fails before
        // any database access.
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null.");
        }
        
        return PersistenceObjectFactory.createStructureCollection(conh, tableName, indexedTable, indexedColumn, tempTableToWrite, regenerateMode);
    }
    
    private static StructureCollection createStructureCollection(ConnectionHandler conh, String tableName)
    throws PersistenceException {
        return createStructureCollection(conh, tableName, null, null, null, false);
    }
    
    private static UpdateHandlerMetaData createUpdateHandlerMetaData(StructureCollection sc,
    		boolean cartridgeMode, boolean inserting) throws PersistenceException {
    	// Descriptor names are passed twice, with true and with false, and given to the metadata
    	// as separate lists.
    	return new UpdateHandlerMetaData(sc.getStructureCollectionMetaData(), inserting,
				sc.getDescriptorNames(true), sc.getDescriptorNames(false),
				sc.getDescriptorTypes(), sc.getDescriptorSettings());
    }

}
