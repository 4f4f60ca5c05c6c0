package beldetia.jchem.db;

import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.standardizer.Standardizer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object that contains meta-data information to be used during insert / update
 * structure records. This object can be reused and copied to other threads.
 */
public class UpdateHandlerMetaData implements Serializable {

    private static final long serialVersionUID = -6512295793385774884L;

    private static final Logger logger = Logger.getLogger(UpdateHandlerMetaData.class.getName());

    // collection type
    private final int tableType;
    private final StructureCollectionType collectionType;

    // duplication filtering
    private final boolean tautomerDuplicateFilteringEnabled;
    private final boolean duplicateFilteringOption;

    //standardization
    private final String standardizerConfig;
    /**
     * Transient because it is rebuilt on demand from standardizerConfig. After deserialization it
     * is null and getStandardizer recreates it.
     */
    private transient Standardizer standardizer;

    // fingerprints
    private final int numberOfStructuralFPColumns;
    private final int numberOfCombinedFPColumns;
    private final String structuralKeys;
    private final int numberOfEdges;
    private final int numberOfOnes;

    //chemterm
    private final String[] chemTermColumns;
    private final Map<String, String> chemTermForColumn;

    // compressedStructureField
    private final boolean compressedStructureFieldSupported;


    //column description
    private final List<String> insertDescriptorNames;
    private final List<String> updateDescriptorNames;
    private final Map<String, String> descriptorTypes;
    private final Map<String, String> descriptorSettings;

    /**
     * Constructs a meta data object. It contains the re-usable information
     * for inserting / updating records.
     * 
     * @param scmd The meta-data of a structure collection to prepare updates for.
     * @param inserting True if the object is used for inserting, false
     * for updating.
     * @param insertDescrpitorNames The descriptors used for inserting.
     * @param updateDescriptorNames The descriptors used for updating. Can be
     * <code>null</code>.
     * @param descriptorTypes Types for descriptors. The keys of the map should
     * be the descriptor names, and the values specify the types. Accepted values are <code>String</code>,
     * <code>Integer</code>, <code>INT</code>, <code>Double</code>, <code>DOUBLE</code>,
     * <code>Float</code>, <code>Binary</code> or <code>Blob</code> (
     * ignoring case), indicating the possible type for the specified descriptor. If a
     * type for a descriptor type is not specified, then the default type will be used,
     * that depend on storage mode and RDBMS type, <code>Double</code> for embedded
     * storages, <code>Float</code> for database storage. Note that when database storage
     * is used, then the chosen type will be limited by availability in RDBMS. This parameter
     * is irrelevant for <b>incremental updates</b>, the descriptors are taken from those
     * of the table.
     * @param descriptorSettings Settings for descriptors. The keys of the map should
     * be the descriptor names, and the values specify the settings. Settings
     * are used to determine whether a particular descriptor is incremental (<b>deprecated</b>, for
     * backward compatibility) or used for incremental updates. In the latter case, it also defines
     * the descriptor's default value (optional).
     * The syntax is
     * <pre>Logical_Expr  ::= [incremental] [; [default: value]]</pre>
     * Example settings:
     * <pre>
     *     <table border="1" width="100%">
     *         <tr><th align="center">settings</th><th>& nbsp;</th><th align="center">
     *         Interpretation</th></tr>
     *         <tr><td><nobr><code>incremental</code></nobr></td><td>&nbsp;&nbsp;</td>
     *         <td>&nbsp;The descriptors are used for incremental updates. Existing
     *         descriptors in the table will be used, but their values won't be affected
     *         if they are not among selected. If there is a new selected descriptor,
     *         it will be created.</td></tr>
     *         <tr><td><nobr><code>incremental; default: 0</code></nobr></td>
     *         <td>&nbsp;</td><td>&nbsp;This is the same as the previous
     *         one, but if the descriptor is recreated (e.g. obsolete algorithm), then
     *         it's default value will be set to 0.</td></tr>
     *         <tr><td><code>hash; default: common_hashing</code></td>
     *         <td>&nbsp;</td><td>&nbsp;Hash descriptor, that may represent a common hashing
     *         for different structures.</td></tr>
     *     </table>
     * </pre>
     * This parameter is irrelevant for <b>non-incremental updates</b>.
     * @throws PersistenceException Thrown when insertion is not possible.
     */

    public UpdateHandlerMetaData(StructureCollectionMetaData scmd,
                                 boolean inserting,
                                 List<String> insertDescrpitorNames,
                                 List<String> updateDescriptorNames,
                                 Map<String, String> descriptorTypes,
                                 Map<String, String> descriptorSettings)
            throws PersistenceException {

        // check for the right version
        scmd.checkCollectionVersion(inserting);

        // Read before the table type, which is derived from the collection type.
        collectionType = scmd.getCollectionType();

        this.tableType = collectionType.getTableTypeConstant();

        this.tautomerDuplicateFilteringEnabled = scmd.isTautomerDuplicateFilteringEnabled();

        this.duplicateFilteringOption = scmd.isDuplicateFiltering();

        this.standardizerConfig = scmd.getStandardizerConfig();

        //the standardizer instance is lazily instantiated
        standardizer = null;

        numberOfStructuralFPColumns = scmd.getNumberOfStructuralFPColumns();
        numberOfCombinedFPColumns = scmd.getNumberOfChemicalHashedFPColumns();
        structuralKeys = scmd.getStructuralKeys();
        numberOfEdges = scmd.getNumberOfEdges();
        numberOfOnes = scmd.getNumberOfOnes();

        // The expressions are copied into a map here so that later lookups need no access to the
        // collection meta-data.
        chemTermColumns = scmd.getChemTermColumns();
        chemTermForColumn = new HashMap<String, String>();
        // A zero-length column array leaves the map empty, and every lookup then returns null.
        for(int i = 0; i < chemTermColumns.length; i++) {
            chemTermForColumn.put(chemTermColumns[i], scmd.getChemTermForColumn(chemTermColumns[i]));
        }

        this.compressedStructureFieldSupported = scmd.isCompressedStructureFieldSupported();

        // The lists and maps are stored as given, without a copy. Later changes made by the caller
        // are visible through the getters.
        this.insertDescriptorNames = insertDescrpitorNames;
        this.updateDescriptorNames = updateDescriptorNames;
        this.descriptorSettings = descriptorSettings;

        this.descriptorTypes = descriptorTypes;
    }

    /**
     * Returns a standardizer that can be reused.
     *
     * @param standardizerConfig the config used for building the standardizer
     * @return the standardizer.
     * @throws PersistenceException Standardizer cannot be instantiated.
     */
    public static Standardizer createStandardizer(String standardizerConfig)
            throws PersistenceException {
        // The guard avoids building the concatenated string when FINEST logging is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("standardizerConfig from meta data: " + standardizerConfig);
        }

        Standardizer standardizer;
        String standardizerConfigString = standardizerConfig;

        // without a stored configuration the default one is used
        if (standardizerConfig == null) {

            // A null configuration falls back to the default configuration.
            standardizer = new Standardizer(PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG);

            // Used only for the log line below; the standardizer above is built from
            // PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG, not from this text.
            standardizerConfigString =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<StandardizerConfiguration Version =\"1.0\">\n" +
                    "\t<Actions>\n" +
                    "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
                    "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
                    "\t</Actions>\n" +
                    "</StandardizerConfiguration>";

        } else {

            standardizer = new Standardizer(standardizerConfig);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("standardizerConfig used: " + standardizerConfigString);
        }

        return standardizer;
    }

    /**
     * Gets the table type.
     *
     * @return the table type.
     */
    public int getTableType() {
        return tableType;
    }

    /**
     * Returns the collection type.
     *
     * @return the collection type.
     */
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    /**
     * Returns <code>true</code>, if tautomer duplicate filtering is enabled.
     *
     * @return <code>true</code>, if tautomer duplicate filtering is enabled.
     */
    public boolean isTautomerDuplicateFilteringEnabled() {
        return tautomerDuplicateFilteringEnabled;
    }

    /**
     * Returns <code>true</code>, if duplicate filtering is enabled.
     *
     * @return <code>true</code>, if duplicate filtering is enabled.
     */
    public boolean isDuplicateFilteringOption() {
        return  duplicateFilteringOption;
    }

    /**
     * Returns a standardizer to be reused.
     *
     * @return the standardizer.
     * @throws PersistenceException Standardizer cannot be instantiated.
     */
    public Standardizer getStandardizer() throws PersistenceException {
        // Lazy creation with no synchronization. Two threads sharing one instance may each build a
        // standardizer, and the last one assigned is kept.
        if (standardizer == null) {
            standardizer = createStandardizer(standardizerConfig);
        }
        return standardizer;
    }

    /**
     * Returns the number of structural fp columns, that are involved in
     * insert / update operations.
     *
     * @return the number of structural fp columns.
     */
    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    /**
     * Returns the number of combined fp columns (hybrid, reaction, chemical hashed),
     * that are involved in insert / update operations.
     *
     * @return the number of combined fp columns.
     */
    public int getNumberOfCombinedFPColumns() {
        return numberOfCombinedFPColumns;
    }

    /**
     * Returns <code>true</code> if this object is used for a query collection
     * (atom blocks are query atoms, there can be bond queries, too (not checked)).
     *
     * @return true if this object is used for a query collection (atom blocks
     * are query atoms, there can be bond queries, too (not checked)).
     */
    public boolean isQueryTable() {
        return getTableType() == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES;
    }

    /**
     * Returns <code>true</code> if the structure collection is a reaction table,
     * <code>false</code> otherwise.
     *
     * @return true if the structure collection is a reaction table,
     * <code>false</code> otherwise.
     */
    public boolean isReactionTable() {
        return getTableType() == TableTypeConstants.TABLE_TYPE_REACTIONS;
    }

    /**
     * Returns true, if the structure collection is markush table.
     *
     * @return true, if the structure collection is markush table.
     */
    public boolean isMarkushTable() {
        return getTableType() ==
               TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES;
    }

    /**
     * Returns the chemTerm columns.
     *
     * @return the chemTerm columns.
     */
    public String[] getChemTermColumns() {
        return chemTermColumns;
    }

    /**
     * Returns the chemTerm expression for a chemTerm column.
     *
     * @param columnName the name of the chemTerm column
     * @return the chemTerm expression, in case of column exists; otherwise null.
     * @throws PersistenceException not thrown by this implementation.
     */
    public String getChemTermForColumn(String columnName) throws PersistenceException {
        // Returns null for a column that is not a chemTerm column. The exception is never thrown
        // here.
        return chemTermForColumn.get(columnName);
    }

    /**
     * Returns true, if compressed structure-table is supported
     *
     * @return true, if compressed structure-table is supported
     */
    public boolean isCompressedStructureFieldSupported() {
        return compressedStructureFieldSupported;
    }

    /**
     * Returns the structural keys options used in the collection.
     *
     * @return the structural keys options used in the collection.
     */
    public String getStructuralKeys() {
        return structuralKeys;
    }

    /**
     * Returns the number of structural keys' edges.
     *
     * @return the number of structural keys' edges.
     */
    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    /**
     * Returns the number of structural keys' ones.
     *
     * @return the number of structural keys' ones.
     */
    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    public List<String> getInsertDescriptorNames() {
        return  insertDescriptorNames;
    }

    public List<String> getUpdateDescriptorNames() {
        return  updateDescriptorNames;
    }

    /**
     * Returns the descriptor types. The keys of the map are the descriptor names, the values are the
     * types.
     *
     * @return the descriptor types.
     */
    public Map<String, String> getDescriptorTypes() {
        return descriptorTypes;
    }

    /**
     * Returns the descriptor settings. The keys of the map are the descriptor names, the values are the
     * settings.
     *
     * @return the descriptor settings.
     */
    public Map<String, String> getDescriptorSettings() {
        return descriptorSettings;
    }

}
