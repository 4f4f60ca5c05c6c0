/*
 * Describes the columns of a structure table as an ordered list of FieldInfo objects and maps each
 * column to a field of an import or export file, and also creates, describes and drops such tables
 * and their companion tables. The constructor reads column metadata and passes each column through
 * addElement to checkFixFields, which keeps direct references to the fixed columns that the import
 * and export mapping methods then compare against by identity. The static part builds DDL strings
 * for the structure table, its change-log table, the cache registration table, indexes and
 * auto-increment triggers, and records table settings in DatabaseProperties. createTable runs
 * these steps in a fixed order, and if a step fails after the table exists, it tries deleteTable
 * to undo the work. deleteTable removes the table and the objects around it.
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.TableVersion;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.StandardizerUtil;

import com.beldetia.version.VersionInfo;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold one table's column list plus a per-column value slot and other name (the matched
 * file field or a bracketed label). They are not shared between threads: only insertElementAt is
 * synchronized.
 */
public class TableInfo implements PersistenceConstants {

    private static final Log log = LogFactory.getLog(TableInfo.class);

    // For import parameters
    public static final int IMPORT = 0;
    // For export parameters
    public static final int EXPORT = 1;
    // For delete parameters
    public static final int DELETE = 2;
    // For regenerate parameters
    public static final int REGENERATE = 3;
    // For options
    public static final int OPTIONS = 4;
    
    /**
     * Width of the SMILES or SMARTS VARCHAR column in generated CREATE TABLE statements when the
     * DBMS is not MySQL or Access. The Oracle constant is used instead on Oracle.
     */
    public static final int DEFAULT_SMILES_LENGTH = 1000;
    public static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;

    // The maximum length of suffixes appended to generated trigger/table names
    public static final int MAX_SUFFIX_LENGTH = 4; 
    public static final int MAX_ORACLE_NAME_LENGTH = 30;
    
    public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;
    
    /**
     * Width of the update_info VARCHAR column in the change-log table built by
     * createCreateLogTableStatement.
     */
    public static final int UPDATE_INFO_LENGTH = 120;

    /**
     * Molfile-style text for a structure with zero atoms and zero bonds on its counts line, usable
     * where a structure value is required but none is given.
     */
    public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
    /**
     * Byte form of the same empty structure, produced once at class load by
     * ByteArrayConverterUtil.
     */
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES = 
    	ByteArrayConverterUtil.convertToByteArray(EMPTY_STRUCTURE_AS_STRING);
    
    /**
     * Each fixed-column reference below is set by checkFixFields and holds the last added field
     * that matched its predicate. clear() and selectFields do not reset them, so after a
     * reselection they can still point at fields no longer in the list.
     */
    private FieldInfo idField = null;
    private FieldInfo structureField = null;
    private FieldInfo smilesField = null;
    private FieldInfo formulaField = null;
    private FieldInfo sortableFormulaField = null;
    private FieldInfo molWeightField = null;
    private FieldInfo hashField = null;
    private FieldInfo flagsField = null;
    private FieldInfo dateField = null;
    /**
     * Has one key per CdTableField constant, filled with null in the constructor and replaced by
     * the matching FieldInfo when a column of that name is added.
     */
    private Map<CdTableField, FieldInfo> cdTableFields;
    
    /**
     * Incremented once on each clearValues call, so it counts how many times the values were
     * reset.
     */
    int counter = 0;
    /**
     * Columns in the order they were added: metadata order from the constructor, changed later by
     * selectFields, selectDefaults, insertElementAt and removeMolNameField.
     */
    Vector<FieldInfo> vector;
    String tableName;
    Properties settings;
    
    /**
     * Connection taken from the handler at construction time, kept for the instance's lifetime.
     */
    Connection con;


    /**
     * Constructs a table info class. Retrieves all columns of the table and builds FieldInfo objects
     * corresponding to the columns.
     */
    protected TableInfo(String tableName, Properties settings, ConnectionHandler conh) throws SQLException {
        // The constructor queries the table, so it throws SQLException if the table does not exist
        // or cannot be read.
        super();
        this.vector = new Vector<FieldInfo>(10);
        this.tableName = tableName;
        this.settings = settings;
        // Pre-filling makes every CdTableField a key of the map from the start, with a null value
        // until a column of that name is registered.
        cdTableFields = new HashMap<CdTableField, FieldInfo>();
        for (CdTableField cdTableField : CdTableField.values()) {
            cdTableFields.put(cdTableField, null);
        }
        con = conh.getConnection();
        Statement stmt = con.createStatement();
        try {
            // The condition 1=2 matches no row, so the query returns only the result set metadata
            // needed for the column names and types, without reading data.
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
            try {
                ResultSetMetaData rsmd = rs.getMetaData();

                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                // Column names whose values come from stored Chemical Terms expressions. They are
                // compared below against upper-cased metadata names, so the stored names are
                // expected in upper case, as saveChemTermColNamesAndExprs writes them.
                String[] ctBasedColNames = dbProps.getChemTermColumns(tableName);
                List<String> ctBasedColNameList = Arrays.asList(ctBasedColNames);
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    // Upper-casing makes the name match the Chemical Terms list and gives a single
                    // case to later lookups and to the settings keys built from getName().
                    String name = rsmd.getColumnName(i).toUpperCase();
                    int type = rsmd.getColumnType(i);
                    String typeName = rsmd.getColumnTypeName(i);
                    FieldInfo fi = new FieldInfo(name, type, typeName);
                    // addElement also runs checkFixFields, so fixed columns such as the ID or
                    // structure column are recognized as they are read.
                    addElement(fi);
                    if (ctBasedColNameList.contains(name)) {
                        fi.setChemTermBased(true);
                        String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                        // For expression-based columns the other name holds the expression itself.
                        // connectFieldsForImport skips these fields, so the expression is not
                        // overwritten by a file-field name.
                        fi.setOtherName(chemTermExpr);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }


    /**
     * Appending and registering go together so that a field in the list is also known as a fixed
     * column if it is one. Adding a second ID column, for example, makes it the one getIdField
     * returns.
     */
    public final void addElement(FieldInfo fieldInfo) {
        this.vector.addElement(fieldInfo);
        checkFixFields(fieldInfo);
    }


    /**
     * Same as connectFieldsForImport with name pairing on, so columns without a saved mapping are
     * matched to file fields of the same name, ignoring case.
     */
    public void autoConnectFieldsForImport(List<String> fileFields, Properties settings) {
        connectFieldsForImport(fileFields, settings, true);
    }


    /**
     * Sets each column's other name by precedence: expression-based columns are left alone, fixed
     * columns get a bracketed label, CdTableField columns get their own other name, then a saved
     * mapping from settings is used if the file has that field, then (when makePairsByName is set)
     * a file field with the same name ignoring case. A column that matches none keeps "[Not
     * connected]".
     */
    public void connectFieldsForImport(List<String> fileFields, Properties settings, boolean makePairsByName) {
        String otherFieldName;
        FieldInfo fieldInfo;
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            fieldInfo = eTable.nextElement();
            if (fieldInfo.isChemTermBased()) {
                continue;
            }
            String capTableField = fieldInfo.getName().toUpperCase();
            // Default label, replaced by any later rule that matches, so a column that no rule
            // matches is shown as not connected.
            fieldInfo.setOtherName("[Not connected]");

            // Identity comparison with the references set by checkFixFields. A column that was
            // recognized under an earlier field list therefore still needs to be that same object.
            if (fieldInfo == getStructureField()) {
                fieldInfo.setOtherName("[Structure]");
                continue;
            } else if (fieldInfo == getSmilesField()) {
                fieldInfo.setOtherName("[Smiles]");
                continue;
            } else if (fieldInfo == getFormulaField()) {
                fieldInfo.setOtherName("[Formula]");
                continue;
            } else if (fieldInfo == getSortableFormulaField()) {
                fieldInfo.setOtherName("[Sortable formula]");
                continue;
            } else if (fieldInfo == getMolWeightField()) {
                fieldInfo.setOtherName("[Molweight]");
                continue;
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
                continue;
            } else if (fieldInfo.isHash()) {
                fieldInfo.setOtherName("[Hash code]");
                continue;
            } else if (fieldInfo.isFlags()) {
                fieldInfo.setOtherName("[Flags]");
                continue;
            } else if (fieldInfo.isDate()) {
                fieldInfo.setOtherName("[Timestamp]");
                continue;
            } else if (fieldInfo.isPrecalculated()) {
                fieldInfo.setOtherName("[Is precalculated]");
                continue;
            }
            
            boolean found = false;
            // The loop does not stop at a match, so if two constants shared a field name the later
            // constant's other name would be kept. The comparison uses the lower-cased column
            // name.
            for (CdTableField cdTableField : CdTableField.values()) {
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    fieldInfo.setOtherName(cdTableField.getOtherFieldName());
                    found = true;
                }
            }
            if (found) {
                continue;
            }

            boolean lookForPairs = makePairsByName;
            // The ID column gets an auto-increment label and is never paired by name, but a saved
            // mapping in settings can still replace that label.
            if (fieldInfo == getIdField()) {
                fieldInfo.setOtherName("[Auto incrementing]");
                lookForPairs = false;
            }

            // Trying to match setting.
            String fromSettings = settings.getProperty("import.ConnectFields.Field." + fieldInfo.getName());
            // A saved mapping to a field that the current file lacks is ignored, and the column
            // falls through to name pairing.
            if (fromSettings != null && fileFields.contains(fromSettings)) {
                fieldInfo.setOtherName(fromSettings);
                continue;
            }
            // Now we try to find fields with the same name.
            if (lookForPairs) {
                Iterator<String> iterFields = fileFields.iterator();
                while (iterFields.hasNext()) {
                    otherFieldName = iterFields.next();
                    String capFileField = otherFieldName.toUpperCase();
                    // So capitalization for the name comparison will be ok
                    if (capTableField.equals(capFileField)) {
                        fieldInfo.setOtherName(otherFieldName);
                        break;
                    }
                }
            }
        }
    }


    /**
     * For export every column is written under its own name, except the structure and fingerprint
     * columns, which get bracketed labels. Unlike import, no fixed-column references are consulted
     * here; the field's own predicates decide.
     */
    public void autoConnectFieldsForExport() {
        FieldInfo fieldInfo;

        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            fieldInfo = eTable.nextElement();
            if (fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
            } else if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else {
                fieldInfo.setOtherName(fieldInfo.getName());
            }
        }
    }


    /**
     * Remove all but the selected fields from the table info. The same field
     * may be selected more than once. The following fields are NOT removed:
     * <ul>
     * <li>cd_structure</li>
     * </ul>
     */
    public void selectFields(List<String> flist) {
        // The current fields are copied first because clear() empties the list that is about to be
        // rebuilt.
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();
        while (fenum.hasMoreElements()) {
            FieldInfo fi = fenum.nextElement();
            fields.add(fi);
        }
        clear();
        for (FieldInfo fi : fields) {
            String fieldName = fi.getName().toUpperCase();
            boolean needed = false;
            // Names are compared in upper case on both sides, so "cd_id" selects CD_ID. The inner
            // loop stops at the first hit, so listing a name twice still keeps the field only
            // once.
            for (String aFlist : flist) {
                String selectedName = aFlist.toUpperCase();
                if (selectedName.equals(fieldName)) {
                    needed = true;
                    break;
                }
            }
            // cd_structure is kept whether or not it was listed, so a structure column is always
            // present after selection.
            if ("CD_STRUCTURE".equals(fieldName)) {
                needed = true;
            }
            if (needed) {
                // Fields are re-added in their original table order, not in the order of the
                // selection list, and addElement re-registers them as fixed columns.
                addElement(fi);
            }
        }
    }


    public void selectFields(String fieldList) {
        List<String> flist = new ArrayList<String>();
        // StringTokenizer with no delimiter argument splits on spaces, tabs, newlines, carriage
        // returns and form feeds. For example "cd_id  name\tmw" gives three names, and an empty
        // string selects only cd_structure.
        StringTokenizer st = new StringTokenizer(fieldList);
        while (st.hasMoreTokens()) {
            flist.add(st.nextToken());
        }
        selectFields(flist);
    }


    public void selectDefaults(int format) {
        // Keeps user columns (names not starting with cd_) plus the ID and structure columns. For
        // SMILES or SMARTS output only the structure column stays. Example: with cd_id,
        // cd_structure, cd_formula and name, a SMILES format keeps cd_structure, and other formats
        // keep cd_id, cd_structure and name.
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();
        while (fenum.hasMoreElements()) {
            fields.add(fenum.nextElement());
        }
        clear();
        for (FieldInfo field : fields) {
            FieldInfo fi = field;
            String name = fi.getName().toLowerCase();
            // The prefix test uses the lower-cased name, so CD_FORMULA is dropped just as
            // cd_formula would be.
            if ((!name.startsWith("cd_")) || fi.isId() || fi.isStructure()) {
                if ((format != Transfer.SMILES && format != Transfer.SMARTS) || fi.isStructure()) {
                    addElement(fi);
                }
            }
        }
    }


    /**
     * Registers the given field if it is one of the fixed JChem columns
     * (ID, structure, SMILES, formula, sortable formula, molweight, hash,
     * flags, timestamp or one of the {@link CdTableField} columns).
     */
    public void checkFixFields(FieldInfo fieldInfo) {
        // The branches form an else-if chain, so a field matching several predicates is registered
        // only under the first one. The CdTableField names are checked only for fields that match
        // none of the fixed predicates.
        if (fieldInfo.isId()) {
            idField = fieldInfo;
        } else if (fieldInfo.isStructure()) {
            structureField = fieldInfo;
        } else if (fieldInfo.isSmiles()) {
            smilesField = fieldInfo;
        } else if (fieldInfo.isFormula()) {
            formulaField = fieldInfo;
        } else if (fieldInfo.isSortableFormula()) {
            sortableFormulaField = fieldInfo;
        } else if (fieldInfo.isMolWeight()) {
            molWeightField = fieldInfo;
        } else if (fieldInfo.isHash()) {
            hashField = fieldInfo;
        } else if (fieldInfo.isFlags()) {
            flagsField = fieldInfo;
        } else if (fieldInfo.isDate()) {
            dateField = fieldInfo;
        } else {
            for (CdTableField cdTableField : CdTableField.values()) {
                // The column name is lower-cased before comparison, so CdTableField field names
                // are expected in lower case.
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    cdTableFields.put(cdTableField, fieldInfo);
                }
            }
        }
    }


    public void clearValues() {
        // Resets the value of every field to null, for example between rows, and bumps the
        // counter.
        counter++;
        FieldInfo fieldInfo;
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            fieldInfo = eTable.nextElement();
            fieldInfo.setValue(null);
        }
    }


    public Enumeration<FieldInfo> elements() {
        // Returns a live Vector enumeration in list order. Structural changes made during
        // iteration are not isolated from it.
        return vector.elements();
    }


    public FieldInfo fieldAt(int index) {
        // Index is zero-based in list order. An index outside the list throws
        // ArrayIndexOutOfBoundsException from Vector.
        return vector.elementAt(index);
    }


    /**
     * Select the field with the given name.
     */
    public FieldInfo getFieldByName(String name) {
        FieldInfo fieldInfo;
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            fieldInfo = e.nextElement();
            // Match ignores case and returns the first column with that name, or null if none
            // matches.
            if (fieldInfo.getName().equalsIgnoreCase(name)) {
                return fieldInfo;
            }
        }
        return null;
    }


    /**
     * Select the field with the other name.
     */
    public FieldInfo getFieldByOtherName(String name) {
        FieldInfo fieldInfo = null;
        Enumeration<FieldInfo> e = elements();
        while (e.hasMoreElements()) {
            fieldInfo = e.nextElement();
            // Unlike getFieldByName, this match is case-sensitive. It expects every field to have
            // a non-null other name, as the connect methods guarantee.
            if (fieldInfo.getOtherName().equals(name)) {
                return fieldInfo;
            }
        }
        return null;
    }


    /**
     * Get and remove molecule name field from the table info.
     */
    public String removeMolNameField() {
        // The position is tracked by hand because removal goes through Vector.remove(int). The
        // method returns right after removing, so the enumeration is never advanced past the
        // change.
        int i = 0;
        FieldInfo fieldInfo;
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            fieldInfo = e.nextElement();
            if (fieldInfo.isMolName()) {
                // Only the first molecule-name field is removed, and its column name is returned.
                // The method returns null and leaves the list unchanged if there is none.
                vector.remove(i);
                return fieldInfo.getName();
            }
            i++;
        }
        return null;
    }


    /**
     * Inserts an element at the given position.
     */
    public final synchronized void insertElementAt(FieldInfo fieldInfo, int index) {
        // Later fields shift up one position. The inserted field is also registered as a fixed
        // column if it is one.
        vector.insertElementAt(fieldInfo, index);
        checkFixFields(fieldInfo);
    }


    /**
     * Saves field mappings to the property settings.
     */
    public void save(Properties settings) {
        // Writes keys in the form connectFieldsForImport reads back. Structure and fingerprint
        // columns are skipped because their labels are always assigned by kind. Every other field
        // must have a non-null other name, since Properties rejects null values.
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (!fieldInfo.isStructure() && !fieldInfo.isFingerprint()) {
                settings.put("import.ConnectFields.Field." + fieldInfo.getName(), fieldInfo.getOtherName());
            }
        }
    }


    public int size() {
        // Number of fields currently in the list, which after selectFields may be fewer than the
        // table's columns.
        return this.vector.size();
    }

    public void clear() {
        // Only the list is emptied: fixed-column references and the CdTableField map keep their
        // previous entries.
        this.vector.clear();
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    public FieldInfo getSmilesField() {
        return smilesField;
    }


    public FieldInfo getFormulaField() {
        return formulaField;
    }


    public FieldInfo getSortableFormulaField() {
        return sortableFormulaField;
    }


    public FieldInfo getMolWeightField() {
        return molWeightField;
    }


    public FieldInfo getHashField() {
        return hashField;
    }


    public FieldInfo getFlagsField() {
        return flagsField;
    }


    public FieldInfo getDateField() {
        return dateField;
    }


    /**
     * Saves the fingerprint properties of the table.
     */
    public static void save(
            DatabaseProperties prop,
            String tableName,
            int numberOfBits,
            int numberOfOnes,
            int numberOfEdges,
            int structuralKeyColumnCount,
            String structuralKeys
    ) throws SQLException {
        // Each value is stored under a fingerprint.* key of the table's properties.
        // saveCreationProperties passes the bit count as integers times 32, so 16 integers are
        // stored as 512.
        prop.setTableProperty(tableName, "fingerprint.numberOfBits", Integer.toString(numberOfBits));
        prop.setTableProperty(tableName, "fingerprint.numberOfOnes", Integer.toString(numberOfOnes));
        prop.setTableProperty(tableName, "fingerprint.numberOfEdges", Integer.toString(numberOfEdges));
        prop.setTableProperty(tableName, "fingerprint.numberOfStrucFPCols", Integer.toString(structuralKeyColumnCount));
        prop.setTableProperty(tableName, "fingerprint.structuralKeys", structuralKeys);
    }


    public static TableInfo getTableInfo(ConnectionHandler conh, Properties settings, String table) throws SQLException {
        // Factory wrapper around the protected constructor. It reads the table's columns at once.
        return new TableInfo(table, settings, conh);
    }


    /**
     * Returns whether stored structures must be absolute stereo
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table) throws SQLException {
        // Uses the properties of a regular table rather than an index table.
        return isAbsoluteStereo(conh, table, false);
    }
    
    
    /**
     * Returns whether stored structures must be absolute stereo
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table, boolean indexTable) throws SQLException {
        // if no value is stored, the table is absolute stereo
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        // A missing property counts as absolute stereo. Any stored value other than "true"
        // (ignoring case) means false.
        String value = dbProp.getTableProperty(table, "absoluteStereo");
        return value == null || value.equalsIgnoreCase("true");
    }
    

    public static String getAutoIncrementIntDefinition(
            int dbmsType,
            DatabaseOptions dbOptions,
            TypeConverter tc,
            String tableName) {
        // Builds the column type and constraints for an integer primary key that auto-increments.
        // Example on PostgreSQL without a constraint name: "serial " + " NOT NULL " + "PRIMARY
        // KEY" gives "serial  NOT NULL PRIMARY KEY".
        StringBuffer sb = new StringBuffer();
        String idType = null;
        if (dbmsType == DatabaseOptions.POSTGRESQL) {
            idType = "serial";
        } else {
            idType = tc.getLocalTypeByCode(Types.INTEGER);
        }
        sb.append(idType + " ");
        // The DBMS's auto-increment keyword is added only when it is not trigger-based and the
        // DBMS is not PostgreSQL. PostgreSQL's serial type already auto-increments, and
        // trigger-based DBMSs get their sequence from createTriggerIfNeeded.
        if (dbOptions.isAutoIncrementProperty && (!dbOptions.isAutoIncrementByTrigger)
                && (dbmsType != DatabaseOptions.POSTGRESQL)) {
            sb.append(dbOptions.autoIncrementPropertyName + " ");
        }
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        if (constraintNeeded) {
            // Some DBMSs need a named constraint for the primary key. The name is built from the
            // table name, for example Costraint_MOLS_PK for table MOLS.
            sb.append("CONSTRAINT Costraint_" + tableName + "_PK ");
        }
        sb.append(" NOT NULL ");
        sb.append("PRIMARY KEY");
        return sb.toString();
    }

    /**
     * Creates and registration table for the cache updater.
     */
    public static void createCacheRegistrationTable(ConnectionHandler conh, String registrationTableName) throws SQLException {
        // Builds and runs one CREATE TABLE with cache_id VARCHAR(32) as primary key,
        // registration_time VARCHAR(30) and is_protected BIT, all NOT NULL. Any SQL error
        // propagates to the caller.
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        StringBuffer sb = new StringBuffer("CREATE ");
        // HSQLDB CACHED tables keep their rows on disk instead of fully in memory.
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");   
        } 
        Random randomNumGenerator = new Random();        
        // The primary key constraint gets a random numeric part, for example cache_12345_pk,
        // instead of one derived from the table name.
        String pkName = "cache_"+Math.abs(randomNumGenerator.nextInt())+"_pk";
        sb.append("TABLE ").
           append(registrationTableName).append(" (\n");
        sb.append("cache_id").append(" ").
           append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(32).append(") NOT NULL,\n");
        sb.append("registration_time").append(" ").
           append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(30) NOT NULL,\n");
        sb.append("is_protected").append(" ").
            append(tc.getLocalTypeByCode(Types.BIT));
        // Access does not receive a DEFAULT clause, so there the bit column has no default value.
        if (dbmsType != DatabaseOptions.ACCESS) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");
        
        sb.append(" CONSTRAINT ").append(pkName).append(" PRIMARY KEY (").append("cache_id").append("))\n");
        // On MySQL the table is forced to the InnoDB engine whatever the server default is.
        if (dbmsType == DatabaseOptions.MYSQL) {
           sb.append(" ENGINE=INNODB;");
        }
        executeSql(con, sb.toString());
    }
    
    /**
     * Creates the cache registration table, registering its name in the
     * database properties if it is not registered yet.
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh) throws SQLException {
        // The registration table name is read from the properties, and a new name is registered
        // first if none is stored. The table is created only if it does not exist yet, so repeated
        // calls are harmless.
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        String regTableName = dbProp.getCacheRegistrationTableName();
        if (regTableName == null) {
            regTableName = dbProp.setCacheRegistrationTableName();
        }
        if (!TableUtil.isTableExists(conh.getConnection(), regTableName)) {
            createCacheRegistrationTable(conh, regTableName);       
        }
    }

    /**
     * Create the creation statement for the given table options.
     */
    public static String createCreateTableStatement(ConnectionHandler conh, StructureTableOptions options, 
            DatabaseOptions dbOptions) throws SQLException {
        // Builds the full CREATE TABLE text in column order: cd_id, cd_structure, optional
        // cd_markush, the SMILES/SMARTS column, formula, sortable formula, molweight, hash, flags,
        // timestamp, precalculated flag, the CdTableField columns, then cd_fp1..cd_fpN and
        // optional extra columns, followed by DBMS-specific storage clauses.
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // Sortable formula width is 500 on Oracle and 255 elsewhere.
        int sortableFormulaLength = 255;
        if (dbmsType == DatabaseOptions.ORACLE) {
            sortableFormulaLength = 500;
        }
        StringBuffer sb = new StringBuffer("CREATE ");
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");   
        } 
        sb.append("TABLE ").append(options.getName()).append("(\n");
        sb.append("\t").append("cd_id").append(" ");
        sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, options.getName()));
        sb.append(",\n");
        // A structure column type of 0 means unset and becomes the per-DBMS default. Any other
        // type than BLOB, CLOB or LONGVARBINARY is rejected here.
        int structureColumnType = getRealStructureColumnType(options, dbmsType);
        if (!(structureColumnType == Types.BLOB 
        	|| structureColumnType == Types.CLOB 
        	|| structureColumnType == Types.LONGVARBINARY)) {
        	throw new IllegalArgumentException("Unsupported SQL type: " + structureColumnType);
        }
        // DB2 needs an explicit LOB size, so the column is declared with (1M). Other DBMSs get no
        // size suffix.
        String size = (dbmsType == DatabaseOptions.DB2) ? "(1M)" : "";
        String type = tc.getLocalTypeByCode(structureColumnType);
		sb.append("\t").append("cd_structure").append(" ").append(type).append(size)
		      .append(" NOT NULL,\n");
        // Only Markush library tables get the extra cd_markush BLOB column. getExtensionString
        // adds Oracle storage settings for it as well.
        if (options.getTableType() == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES) {
            type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\t").append("cd_markush").append(" ").append(type).append(",\n");
        }
        // Query-structure tables store SMARTS, all other table types SMILES. MySQL uses TEXT and
        // Access uses MEMO; the others use a VARCHAR of DEFAULT_SMILES_LENGTH, or
        // DEFAULT_ORACLE_SMILES_LENGTH on Oracle.
        String moleculeFieldName = (options.getTableType() == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES) ? "cd_smarts" : "cd_smiles";
        if (dbmsType == DatabaseOptions.MYSQL) {
            sb.append("\t").append(moleculeFieldName).append(" TEXT");
        } else if (dbmsType == DatabaseOptions.ACCESS) {
            sb.append("\t").append(moleculeFieldName).append(" MEMO");
        } else {
            sb.append("\t").append(moleculeFieldName).append(" ").
                    append(tc.getLocalTypeByCode(Types.VARCHAR)).
                    append("(");
            if(dbmsType==DatabaseOptions.ORACLE){
                sb.append(DEFAULT_ORACLE_SMILES_LENGTH);
            }else{
                sb.append(DEFAULT_SMILES_LENGTH);
            }
            sb.append(")");
        }
        sb.append(",\n");
        sb.append("\t").append("cd_formula").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR)).
                append("(").append(100).append(")");
        sb.append(",\n");
        sb.append("\t").append("cd_sortable_formula").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(
                sortableFormulaLength).append(")");
        sb.append(",\n");
        sb.append("\t").append("cd_molweight").append(" ").
                append(tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");
        sb.append("\t").append("cd_hash").append(" ").
                append(tc.getLocalTypeByCode(Types.INTEGER)).append(" NOT NULL,\n");
        sb.append("\t").append("cd_flags").append(" ").
                append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(").
                append("20)");
        sb.append(",\n");
        sb.append("\t").append("cd_timestamp").append(" ").
                append(tc.getLocalTypeByCode(Types.TIMESTAMP)).append(" NOT NULL,\n");
        sb.append("\t").append("cd_pre_calculated").append(" ").
            append(tc.getLocalTypeByCode(Types.BIT));
        if (dbmsType != DatabaseOptions.ACCESS) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");
        
        // Each CdTableField adds its own column definition followed by ",\n", so the text just
        // before the fingerprint columns already ends with a separator.
        for (CdTableField cdTableField : CdTableField.values()) {
            CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
            sb.append("\t").append(cdTableFieldHandler.getCreateTableScript(tc, dbmsType)).append(",\n");
        }
        
        // All three fingerprint settings must be positive. Otherwise no statement is returned and
        // IllegalArgumentException is thrown.
        if (options.getFpNumberOfInts() > 0 && options.getFpNumberOfEdges() > 0 && options.getFpNumberOfOnes() > 0) {
            int fpCount = options.getFpNumberOfInts();
            if (options.getStructuralKeyConfig() != null) {
                // Structural key integers are stored after the plain fingerprint integers.
                // Example: 16 fingerprint integers plus a key config needing 4 give columns cd_fp1
                // to cd_fp20.
                fpCount += options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
            }
            for (int i = 1; i <= fpCount; i++) {
                // The first fingerprint column needs no comma because the preceding CdTableField
                // loop already ended with one. Each later column is preceded by ",\n".
                if (i > 1) {
                    sb.append(",\n");
                }
                sb.append("\t").append("cd_fp").append(i).append(" ").
                        append(tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
            }
            
            String extraCols = options.getExtraColumnDefinitions();
            if (extraCols != null) {
                extraCols = extraCols.trim();
                if (extraCols.length() > 0) {
                    // Extra column text is trimmed and gets a leading comma only if it lacks one.
                    // For example "name VARCHAR(50)" becomes ",name VARCHAR(50)". Blank text adds
                    // nothing.
                    if (!extraCols.startsWith(",")) {
                        sb.append(',');
                    }
                    sb.append(extraCols);
                }
            }
            
            sb.append("\n)\n");
            
            // Storage clauses follow the closing parenthesis, for example a MySQL ENGINE clause or
            // Oracle LOB storage settings.
            sb.append(getExtensionString(dbmsType, options));
        } else {
            throw new IllegalArgumentException(
                    "fp_number options must be greater than 0 in StructureTableOptions");
        }
        return sb.toString();
    }

    /**
     * Create the extension string based on the given DBMS type and options.
     */
    private static String getExtensionString(int dbmsType, StructureTableOptions options) {
        // Returns an empty string unless the DBMS is MySQL with a non-default table type, or
        // Oracle.
        StringBuffer sb = new StringBuffer();
        if (dbmsType == DatabaseOptions.MYSQL && options.getMysqlTableType() != TableTypeConstants.MYSQL_DEFAULT_TABLE_TYPE) {
            sb.append("ENGINE=");
            // Only InnoDB and MyISAM are accepted. Any other non-default type throws
            // IllegalStateException, so a bad option fails before any SQL is run.
            switch (options.getMysqlTableType()) {
                case TableTypeConstants.MYSQL_FORCE_INNO_DB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_FORCE_MYISAM:
                    sb.append("MyISAM;");
                    break;
                default:
                    throw new IllegalStateException("MySQL table type "
                            + options.getMysqlTableType()
                            + " is not supported");
            }
        } else if (dbmsType == DatabaseOptions.ORACLE) {
            int structureColumnType = getRealStructureColumnType(options, dbmsType);
            // On Oracle the structure column gets LOB storage settings when its resolved type is
            // CLOB or BLOB. LONGVARBINARY gets none.
            if (structureColumnType == Types.CLOB || structureColumnType == Types.BLOB) {
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(structureColumnType, "cd_structure"));
            }
            if (options.getTableType() == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES) {
                // The Markush column is passed the structure column's resolved type, not the BLOB
                // type it was declared with.
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(structureColumnType, "cd_markush"));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the change-log table: update_id as auto-incrementing primary key, update_info
     * VARCHAR(120) and cache_id VARCHAR(32), both NOT NULL, with an optional MySQL engine clause.
     */
    private static String createCreateLogTableStatement(String tableName, DatabaseOptions dbOptions,
            Connection con, int mysqlTableType) throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);

        StringBuffer sb = new StringBuffer("CREATE ");
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        sb.append(new StringBuilder().append("TABLE ").append(tableName).
                append(" (").append("update_id").append(" ").toString());
        if (dbmsType == DatabaseOptions.ACCESS) {
            // Access uses its own counter type for the key instead of the generic auto-increment
            // definition.
            sb.append("counter NOT NULL PRIMARY KEY");
        } else {
            sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, tableName));
        }
        sb.append(",").append(" update_info ").
                append(tc.getLocalTypeByCode(Types.VARCHAR)).
                append("(").append(UPDATE_INFO_LENGTH).append(")").
                append(" NOT NULL,");

        sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR)).
                append("(").append(32).append(")").append(" NOT NULL)\n");
        // The MySQL engine choice mirrors getExtensionString: InnoDB or MyISAM are accepted and
        // any other non-default type throws IllegalStateException.
        if ((dbmsType) == DatabaseOptions.MYSQL && (mysqlTableType != TableTypeConstants.MYSQL_DEFAULT_TABLE_TYPE)) {
            sb.append(" ENGINE=");
            switch (mysqlTableType) {
                case TableTypeConstants.MYSQL_FORCE_INNO_DB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_FORCE_MYISAM:
                    sb.append("MyISAM;");
                    break;
                default:
                    throw new IllegalStateException("MySQL table type "
                            + mysqlTableType
                            + " is not supported");
            }
        }
        return sb.toString();
    }

    private static int getRealStructureColumnType(StructureTableOptions options, int dbmsType) {
        // Zero means no type was chosen. Oracle then defaults to BLOB and every other DBMS to
        // LONGVARBINARY. A non-zero value is returned unchanged, without validation.
        int structureColumnType = options.getStructureColumnType();
        if (structureColumnType == 0) {
            if (dbmsType == DatabaseOptions.ORACLE) {
                structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
        }
        return structureColumnType;
    }


    /**
     * Create the creation statement of the index on the 
     * given table's specified field.
     */
    public static String createCreateIndexOnHashStatement(Connection con, 
            String tableName, String fieldName, String indexNamePostFix) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // Index name is the index prefix, an underscore and the postfix. Example on PostgreSQL:
        // table s.mols, field cd_hash, postfix hx gives "CREATE INDEX mols_hx ON s.mols
        // (cd_hash)".
        sb.append("CREATE INDEX " + getIndexNamePrefix(con, tableName) + "_" +
                indexNamePostFix + " ON " + tableName +
                " (" + fieldName + ")");
        return sb.toString();
    }


    /**
     * Create the index name on table name.
     */
    private static String getIndexNamePrefix(Connection con, String tableName) throws SQLException {
        // Looks up the DBMS type from the connection and delegates to the int-based overload.
        int dbmsType = DatabaseOptions.getDBMSType(con);
        return getIndexNamePrefix(dbmsType, tableName);
    }


    /**
     * Create the index name on table name on the given dbms type.
     */
    public static String getIndexNamePrefix(int dbmsType, String tableName) {
        // PostgreSQL and SQL Server drop the schema part up to the first dot, so s.mols gives
        // mols. Other DBMSs, and names without a dot, keep the full table name.
        if (dbmsType == DatabaseOptions.POSTGRESQL || dbmsType == DatabaseOptions.MSSQLSERVER) { // pg or sqlserver
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
              return tableName.substring(dotPos + 1);
            }
        }
        return tableName;
    }


    public static String createCreateIndexOnSortableFormulaStatement(Connection con, String tableName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // Index name ends in _fx. For example, table MOLS gives index MOLS_fx on
        // cd_sortable_formula.
        sb.append(new StringBuilder().append("CREATE INDEX ").
                append(getIndexNamePrefix(con, tableName)).
                append("_fx ON ").append(tableName).append(" (").
                append("cd_sortable_formula").append(")").toString());
        return sb.toString();
    }


    public static String createCreateIndexOnPreCalculatedStatement(Connection con, String tableName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // Index name ends in _px, on the precalculated flag column.
        sb.append(new StringBuilder().append("CREATE INDEX ").
                append(getIndexNamePrefix(con, tableName)).
                append("_px ON ").append(tableName).append(" (").
                append("cd_pre_calculated").append(")").toString());
        return sb.toString();
    }


    /**
     * Creates the statement creating the index on the cache_id column of the log table.
     */
    public static String createCreateIndexOnCacheIdStatement(Connection con, String tableName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // The index name is derived from the main table name with suffix _cx, but the index is
        // created on the log table (name plus _UL). For table MOLS that is MOLS_cx on MOLS_UL
        // (cache_id).
        sb.append(new StringBuilder().append("CREATE INDEX ").
                append(getIndexNamePrefix(con, tableName)).
                append("_cx ON ").append(getLogTableName(tableName)).append(" (").
                append("cache_id").append(")").toString());
        return sb.toString();
    }


    /**
     * Runs one statement through executeUpdate and always closes the Statement. At trace level a
     * Throwable is logged so the log shows the call path that issued the SQL.
     */
    protected static void executeSql(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            if(log.isDebugEnabled()){
                log.debug("Execute SQL command:\n" + sql);
                if(log.isTraceEnabled()){
                    log.trace("Stack trace:", new Throwable("This is not an exception."));
                }
            }
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Breaks string into sql ";;" separated commands
     * and these commands will be executed
     * from left to right, while {TABLE} will be replaced
     * by tableName, and {COLUMN} will be replaced by colName.
     * 
     * @param con Database connection
     * @param sqls String containing sql commands
     * @param tableName The table name
     * @param colName The name of the column
     */
    public static void decipherAndExecute(Connection con, String sqls, String tableName,
            String colName) throws SQLException {
        // Uses 1 as the {START_VALUE} substitution.
        decipherAndExecute(con, sqls, tableName, colName, 1); // 1: default value for
                                                              // a starting value
                                                              // for generator
    }


    /**
     * Breaks string into sql ";;" separated commands
     * and these commands will be executed
     * from left to right, while {TABLE} will be replaced
     * by tableName, {COLUMN} will be replaced by colName,
     * and {START_VALUE} will be replaced by startValue.
     * The first exception thrown is rethrown after all commands were tried.
     */
    public static void decipherAndExecute(Connection con, String sqls, String tableName,
            String colName, int startValue)
                    throws SQLException {
        // Null or blank input runs nothing and throws nothing.
        if (sqls != null && !sqls.trim().equals("")) {
            // Placeholders are replaced everywhere in the text before splitting. For example "DROP
            // TRIGGER {TABLE}_TR;;DROP SEQUENCE {TABLE}_SQ" with table T becomes two statements on
            // T_TR and T_SQ.
            sqls = sqls.replace("{TABLE}", tableName);
            sqls = sqls.replace("{START_VALUE}", Integer.toString(startValue));
            sqls = sqls.replace("{COLUMN}", colName);

            String query = ";;";
            int beginIndex = 0;
            SQLException firstThrownException = null;
            do {
                // Splitting example: for "A;;B" the first pass runs "A" and moves to index 3, and
                // the second runs "B". A trailing separator, as in "A;;", moves past the end, so
                // no empty statement follows. Two separators in a row pass an empty segment to the
                // driver.
                int endIndex = sqls.indexOf(query, beginIndex);
                if (endIndex == -1) {
                    endIndex = sqls.length();
                }
                String sql = sqls.substring(beginIndex, endIndex);
                try {
                    // A failing statement does not stop the rest. Only the first SQLException is
                    // kept, and later ones are logged at debug level.
                    executeSql(con, sql);
                } catch (SQLException sqle) {
                    // Executing further ddl-s, but we throw the first exception...
                    if (firstThrownException == null) {
                        firstThrownException = sqle;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Further exception thrown", sqle);
                        }
                    }
                }
                beginIndex = endIndex + query.length();
            } while (beginIndex < sqls.length());
            // Every statement has been tried before the first error, if any, is rethrown.
            if (firstThrownException != null) {
                throw firstThrownException;
            }
        }
    }

    /**
     * Gets the table name with schema. If no schema, it returns the given table name.
     * @return table name with schema
     */
    public static String getTableNameWithSchema(Connection con, String tableName) throws SQLException {
        try {
            // The schema-qualified name comes from the persistence layer's physical configuration.
            // A PersistenceException is handed to APIEvolutionSupport.throwSQLException, and the
            // RuntimeException after it gives the compiler a terminating statement.
            return PersistenceObjectFactory.createCollectionPhysicalConfiguration(con, tableName).getNameWithSchema();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Gets the table name without schema.
     * @param tableName with schema name
     * @return table name without schema 
     */
    public static String getTableNameWithoutSchema(String tableName) {
        // Drops everything up to the first dot. With no dot, indexOf returns -1 and substring(0)
        // returns the name unchanged. Example: "s.mols" gives "mols", and "a.b.c" gives "b.c".
        return tableName.substring(tableName.indexOf(".") + 1);
    }
    
    /**
     * This method saves creation properties table.
     */
    static void saveCreationProperties(ConnectionHandler conh,
            StructureTableOptions options) throws SQLException {
        Connection con = conh.getConnection();
        // Properties are keyed by the schema-qualified name, so later lookups must use the same
        // form.
        String tableName = getTableNameWithSchema(con, options.getName());
        
        // Cartridge options mean an index table, whose properties live in the index-table property
        // store and carry extra cartridge settings.
        boolean indexTable = options instanceof StructureTableOptionsCartridge;
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        
        // The creation time and validity timestamp are set before the other properties are
        // written.
        setTableCreationTimestamp(conh, tableName, indexTable);
        resetTableValidityTimestamp(prop, tableName);
        
        prop.setTableProperty(tableName, "JChemVersion", VersionInfo.getVersion());
        prop.setTableProperty(tableName, "tableType", String.valueOf(options.getTableType()));
        prop.setTableProperty(tableName, "standardizerConfig", options.getStandardizerConfig());
        prop.setTableProperty(tableName, "absoluteStereo", String.valueOf(options.isAbsoluteStereo()));
        prop.setTableProperty(tableName, "tautomerDuplicateFiltering", 
                              String.valueOf(options.isTautomerDuplicateChecking()));
        prop.setTableProperty(tableName, "duplicateFiltering", 
                              String.valueOf(options.isDuplicateFiltering()));
        if (options.getCacheUpdaterType() != null) {
            prop.setTableProperty(tableName, "cacheUpdaterType", 
                                  String.valueOf(options.getCacheUpdaterType().name()));
        }
        if (indexTable) {
            StructureTableOptionsCartridge optionsCartridge = (StructureTableOptionsCartridge)options;
            prop.setTableProperty(tableName, "exclusiveDuplicateFiltering", 
                                  String.valueOf(optionsCartridge.isDuplicateExclusive()));            
            prop.setTableProperty(tableName, "indexErrorHandling", 
                                  String.valueOf(optionsCartridge.getHaltOnBadFormat()));
            prop.setTableProperty(tableName, "idxSubType", String.valueOf(optionsCartridge.getIdxSubType()));
            prop.setTableProperty(tableName, "errorTableName", 
                                  optionsCartridge.getErrorTableName());
        }

        // Expression columns are validated here and can throw IllegalArgumentException after the
        // earlier properties were already written.
        saveChemTermColNamesAndExprs(conh, prop, tableName, options.getChemTermColsConfig());

        String version = RegenerationChecker.
                deduceTableVersion(tableName, prop, 2).
                toString();
        prop.setTableProperty(tableName, "version", version);
        String ctVersion = RegenerationChecker.
                deduceTableVersion(tableName, prop, 1).
                toString();
        prop.setTableProperty(tableName, "ctVersion", ctVersion);
        String mdVersion = RegenerationChecker.
                deduceTableVersion(tableName, prop, 3).
                toString();
        prop.setTableProperty(tableName, "mdVersion", mdVersion);

        // Removes every update.<table>.* property row with a LIKE pattern. For table S.MOLS the
        // pattern is 'update.S.MOLS.%'. The name goes into the SQL text unescaped.
        String sql = new StringBuilder().append("DELETE FROM ").
                append(conh.getPropertyTable()).append(" WHERE ").
                append("prop_name").append(" LIKE 'update.").
                append(tableName).append(".%'").toString();
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

        // Without a structural key config, zero key columns and a null config string are saved.
        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;
        if (options.getStructuralKeyConfig() != null) {
            structuralKeyColumnCount = options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
            structuralKeyConfig = options.getStructuralKeyConfig().getConfig();
        }
        // The fingerprint size is stored in bits: each integer column holds 32 bits, so 16
        // integers are saved as 512.
        TableInfo.save(prop,
                tableName,
                options.getFpNumberOfInts() * 32,
                options.getFpNumberOfOnes(),
                options.getFpNumberOfEdges(),
                structuralKeyColumnCount,
                structuralKeyConfig);
    }
    
    /**
     * Checks if all necessary property is set for the collection.
     * @param indexTable Whether it is a filetable or a table
     * @param tableName Table name
     * @return Whether all property exists
     * @throws SQLException If the check fails.
     */
    public static boolean checkRequiredGeneralProperties(ConnectionHandler conh, 
                                                      boolean indexTable,
                                                      String tableName) throws SQLException
    {
        // Returns false at the first missing property. Index tables also need
        // exclusiveDuplicateFiltering. switchOffAllProtections, which
        // ensureRequiredGeneralProperties writes, is not checked.
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        if (dbProp.getTableProperty(tableName, "tableType") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "absoluteStereo") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "tautomerDuplicateFiltering") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "duplicateFiltering") == null) {
            return false;
        }
        if (indexTable && 
            dbProp.getTableProperty(tableName, "exclusiveDuplicateFiltering") == null) 
        {
            return false;
        }
        return true;
    }
    
     /**
     * Ensure that required properties exists. Sets default values for those 
     * properties which are not found. 
     * @param indexTable Whether it is a filetable or a table.
     * @param tableName Table name.
     * @throws SQLException If some DB error occurs.
     */
    public static void ensureRequiredGeneralProperties(ConnectionHandler conh, 
                                                      boolean indexTable,
                                                      String tableName) throws SQLException
    {
        // Writes defaults only for missing properties: tableType "2", absoluteStereo "true", and
        // "false" for the duplicate filtering and protection switches. Index tables also get
        // exclusiveDuplicateFiltering. Existing values are never overwritten.
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        ensureTableProperty(dbProp, tableName, "tableType", 
                            String.valueOf(2));
        ensureTableProperty(dbProp, tableName, "absoluteStereo", 
                            String.valueOf(true));
        ensureTableProperty(dbProp, tableName, "tautomerDuplicateFiltering", 
                            String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "duplicateFiltering",
                            String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "switchOffAllProtections",
                            String.valueOf(false));
        if (indexTable) {
            ensureTableProperty(dbProp, tableName, "exclusiveDuplicateFiltering", 
                                String.valueOf(false));
        }
    }
    
    /**
     * Ensure that the given property exists. Sets the default value in case the 
     * given property does not exist
     * 
     * @throws SQLException if something happen at the database level
     */
    private static void ensureTableProperty(DatabaseProperties dbProp, 
                                            String tableName,
                                            String propName, 
                                            String defaultValue) 
            throws SQLException 
    {
        // A property counts as missing only when the lookup returns null. An empty stored value is
        // kept.
        if (dbProp.getTableProperty(tableName, propName) == null) {
            if (log.isDebugEnabled()) {
                log.debug(propName + " property is missing for table " + tableName + ". " +
                          "It is set to default value: " + defaultValue);
            }
            dbProp.setTableProperty(tableName, propName, defaultValue);
        }
    }
    
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh, 
                                                     DatabaseProperties prop,
                                                     String tableName,
                                                     Map<String, String> chemTermColsCfg)
                                                             throws SQLException 
    {
        String colName = null;
        String expression = null;
        // A null or empty map stores nothing and runs no SQL.
        if (chemTermColsCfg == null || chemTermColsCfg.isEmpty()) {
            return;
        }
        Iterator<String> iter = chemTermColsCfg.keySet().iterator();
        try {
            Evaluator evaluator = new Evaluator();
            MolContext context = new MolContext();
            // Each expression is test-evaluated against a one-carbon molecule built from the
            // SMILES "C". An expression that cannot be evaluated on it is rejected before anything
            // is stored.
            context.setMolecule(new MolHandler("C").getMolecule());
            while(iter.hasNext()) {
                colName = iter.next();
                expression = chemTermColsCfg.get(colName);

                // Testing if such a column exists.
                String sql = "SELECT " + colName + " FROM " + tableName;
                Statement stmt = conh.getConnection().createStatement();
                try {
                    ResultSet rs = stmt.executeQuery(sql);
                    rs.close();
                } catch (SQLException sqlE) {
                    throw new IllegalArgumentException(
                            "Column '" + colName + "' " +
                            "(to hold values for the Chemical Terms expression " + expression + ")" +
                            " does not seem to exist."
                            );
                } finally {
                    stmt.close();
                }

                // Reserved column names are rejected only after the existence check, so a reserved
                // name that does exist still fails here.
                if (FieldInfo.isReservedColumnName(colName)) {
                    throw new IllegalArgumentException(colName + " " +
                            "is name of a JChem table column " +
                            "reserved for internal use by JChem");
                }
                ChemJEP jep = evaluator.compile(expression, MolContext.class);
                UpdateHandler.checkChemTermColValue(jep.evaluate(context));                
                // The column name is stored in upper case, matching the upper-cased metadata names
                // the constructor compares against. Columns handled before a failure stay stored.
                prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
            }
        } catch (ParseException pe) { 
            // A null column name means the ParseException happened before the first column was
            // read, so it is reported as an evaluator setup error rather than a bad expression.
            if (colName == null) {
                throw new RuntimeException("Error creating Evaluator instance: " +
                        pe.getMessage(), pe);
            }
            throw new IllegalArgumentException(
                    "Error while testing Chemical Terms '" + expression + "' " +
                    "for column '" + colName + "': " + pe.getMessage(), 
                    pe);
        } catch (MolFormatException mfe) {
            throw new RuntimeException(mfe.getMessage());
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Error with Chemical Terms " +
                    "evaluation for column " + colName + ": " + iae.getMessage(), iae);
        }
    }
    
    
    public static void createLogTable(Connection con, DatabaseOptions dbOptions, String tableName, int mysqlTableType) throws
            SQLException {
        // The name is trimmed, so a name with surrounding spaces gives the same log table, for
        // example " MOLS " gives MOLS_UL.
        String tName = tableName.trim();
        String logTableName = getLogTableName(tName);
        String sqlCreateLogTable = createCreateLogTableStatement(logTableName, dbOptions, con, mysqlTableType);
        executeSql(con, sqlCreateLogTable);
        
    	// On Firebird the log table's update_id gets its generator through the trigger path, as
    	// the main table's cd_id does.
    	if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.INTERBASE) { // firebird
            createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
        }

        // The cache_id index is created on the log table right after the table itself.
        executeSql(con, createCreateIndexOnCacheIdStatement(con, tName));

        if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.ORACLE) {
            // On Oracle a separate sequence named after the table with suffix _USQ is also
            // created.
            String sql = OracleColumnSettings.INSTANCE.createSequenceString(getLogSequenceName(tName), "2");
            Statement stmt = con.createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
        }
    }
    
    /**
     * Creates a table and some additional tables (trigger etc.) if necessary.
     *   
     * @param conh Connection handler
     * @param options Options for the table creation
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options) throws SQLException {
        // Uses the generated CREATE TABLE text.
        createTable(conh, options, null);        
    }

    /**
     * Creates a table and some additional tables (trigger etc.) if necessary.
     * 
     * @param conh Connection handler
     * @param options Options for the table creation
     * @param customCreateTableDDL Customized CREATE TABLE DDL if needed.
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options, 
            String customCreateTableDDL) throws SQLException {

        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        Connection con = conh.getConnection();
        // The autocommit mode is saved because the index and property steps below switch
        // autocommit on, and the finally block restores it.
        boolean isAutoCommit = con.getAutoCommit();
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        // The trimmed name is written back into the options, so every later step, including saved
        // properties, sees the trimmed name.
        options.setName(options.getName().trim());
        checkArguments(options, dbmsType);
        String tableName = options.getName();
        // Oracle names, not counting the schema part, may have at most 25 characters. For example
        // a 26-character name is rejected before any SQL runs. Other DBMSs are not length-checked
        // here.
        int maxOracleTableNameLength = 25; 
        if ((dbmsType != DatabaseOptions.ORACLE && dbmsType != DatabaseOptions.COMPOSITE) || 
                getTableNameWithoutSchema(tableName).length() <= maxOracleTableNameLength) 
        {
            String createTableSQL;
            if (customCreateTableDDL == null) {
                createTableSQL = TableInfo.createCreateTableStatement(conh, options, dbOptions);    
            } else {
                createTableSQL = customCreateTableDDL;
            }
            try {
                executeSql(con, createTableSQL);
            } catch (SQLException e) {
                // On PostgreSQL a failed statement aborts the open transaction, so with manual
                // commit the connection is rolled back before the error is rethrown.
                if ((dbmsType == DatabaseOptions.POSTGRESQL) && (!isAutoCommit)) {
                    con.rollback();
                }
                throw e;
            }
            
            try {
                // The cache updater type resolved for the options creates its own companion
                // objects, such as a log table. A PersistenceException is converted to
                // SQLException. These failures happen before the cleanup block, so the new main
                // table is not dropped for them.
                CacheUpdaterType.getTypeOnMaster(options.getCacheUpdaterType()).
                        createTableScript(
                        con, dbOptions, options.getName(), options.getMysqlTableType());
            } catch (PersistenceException e) {
                if ((dbmsType == DatabaseOptions.POSTGRESQL) && (!isAutoCommit)) {
                    con.rollback();
                }
                APIEvolutionSupport.throwSQLException(e);
            }
            createCacheRegistrationTableWithProperty(conh);
            
            try {
                // Autocommit is switched on so each index and trigger statement is committed on
                // its own.
                con.setAutoCommit(true);
                String sqlCreateIndexOnHash = TableInfo.createCreateIndexOnHashStatement(conh.getConnection(),
                        tableName, "cd_hash", "hx");
                executeSql(con, sqlCreateIndexOnHash);
                String sqlCreateIndexOnSortableFormula = TableInfo.
                        createCreateIndexOnSortableFormulaStatement(conh.getConnection(), tableName);
                executeSql(con, sqlCreateIndexOnSortableFormula);
                String sqlCreateIndexOnPreCalculated = TableInfo.
                        createCreateIndexOnPreCalculatedStatement(conh.getConnection(), tableName);
                executeSql(con, sqlCreateIndexOnPreCalculated);
                for (CdTableField cdTableField : CdTableField.values()) {
                    CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
                    String sqlCreateIndexOnField = cdTableFieldHandler.getCreateIndexScript(tableName, dbmsType);
                    if (sqlCreateIndexOnField != null) {
                        executeSql(con, sqlCreateIndexOnField);
                    }
                }
    
                // Any auto-increment trigger or sequence for cd_id is created only after the
                // indexes.
                createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");
                saveCreationProperties(conh, options);
                
                if (options.getTableType() == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES) {
                    MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tableName);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                try {
                    deleteTable(conh, tableName);
                } catch (Exception ignoredEx) {
                    // the delete is only a clean-up attempt
                }
                throw new RuntimeException(ex);
            } finally {
            	// Restores manual commit only if it was off before. If autocommit was already on,
            	// nothing needs restoring.
            	if (!isAutoCommit) {
                    con.setAutoCommit(isAutoCommit);
                }
            }
        } else {
            throw new IllegalArgumentException("Table name '" + tableName + "' is too long. The maximum allowed length is " + 
                maxOracleTableNameLength + ".");
        }        
    }


    /**
     * Check the given arguments if it is possible
     * to create a table with the given dbms system and using the given options.
     */
    private static void checkArguments(StructureTableOptions options, int dbmsType) {
        // Rules checked before any DDL: Access cannot hold Markush tables, composite databases are
        // refused, and reaction tables need a positive fingerprint length that is a multiple of 16
        // integers.
        if (dbmsType == DatabaseOptions.ACCESS && options.getTableType() == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES) {
            throw new IllegalArgumentException(
                    "Markush table type is not allowed for Access dbms system");
        }
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support table creation for Composite Databases.");
        }
        // Example: 16 or 32 integers pass, while 24 or 0 throw IllegalArgumentException.
        if (options.getTableType() == TableTypeConstants.TABLE_TYPE_REACTIONS &&
                (options.getFpNumberOfInts() <= 0 ||
                 (options.getFpNumberOfInts() % 16 != 0))) {
            throw new IllegalArgumentException("Fingerprint length must be multiple of 16 integers (512 bits).");
        }
    }


    /**
     * Create trigger if needed.
     */
    public static void createTriggerIfNeeded(
            Connection con,
            DatabaseOptions dbOptions,
            String tableName,
            String column)
            throws SQLException {
        // Does nothing unless the DBMS options say auto-increment is done by a trigger.
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            try {
                int dbmsType = DatabaseOptions.getDBMSType(con);
                String sql;
                if (dbmsType == DatabaseOptions.ORACLE) {
                    sql = DatabaseOptions.ORACLE_TRIGGER_CREATION;
                }
                else if (dbmsType == DatabaseOptions.INTERBASE) {
                    // On Firebird only a generator is created. For table MOLS and column cd_id
                    // this becomes CREATE GENERATOR GEN_MOLS_cd_id.
                    sql = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
                }
                else {
                    sql = dbOptions.autoIncrementTriggerCreation;
                }
                // Placeholders are filled and ";;"-separated parts run in order, with the first
                // error rethrown after all parts ran.
                decipherAndExecute(con, sql, tableName, column);
            }
            catch (SQLException e) {
                System.err.println("Auto-increment trigger creation failed");
                throw e;
            }
        }
    }


    /**
     * Delete the given table.
     */
    public static void deleteTable(ConnectionHandler conh, String tableName) throws SQLException {
        // Drops in order: descriptor tables, auto-increment trigger objects, cache updater objects
        // such as the log table, then the main table and its properties, and on PostgreSQL the
        // cd_id sequence. Failures in the first three steps are only collected in errorText and
        // logged at debug level.
        Connection con = conh.getConnection();
        String tableNameWithSchema = getTableNameWithSchema(con, tableName);
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException(
                    "JChem does not support drop table for Composite Databases.");
        }

        boolean isAutoCommit = con.getAutoCommit(); 
        StringBuilder errorText = new StringBuilder();
        try {
            // Autocommit is switched on so each drop takes effect even if a later step fails.
            con.setAutoCommit(true);

            try {
                // Clean up descriptor tables
                MDTableHandler mdth = new MDTableHandler(conh, tableNameWithSchema);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable(con, mdTables[x]);
                }
            } catch (SQLException e) {
                errorText.append("Descriptor table cleanup failed for table " + tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Error while deleting descriptor tables for table " + 
                            tableNameWithSchema, e);
                }
            }
            
            try {
                cleanupTrigger(conh, tableNameWithSchema, "cd_id");
            } catch (Exception e) {
                errorText.append("Trigger cleanup failed for table " + tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Trigger cleanup failed for table " + tableNameWithSchema, e);
                }
            }
            
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            CacheUpdaterType cacheUpdaterType;
            try {
                // If the stored cache updater type cannot be read or resolved, the default type's
                // drop script is used.
                cacheUpdaterType = CacheUpdaterType.
                        getTypeOnMaster(dbProps.getCacheUpdaterType(tableNameWithSchema));
            } catch (Exception e) {
                // Fall back to the default cache updater type
                cacheUpdaterType = CacheUpdaterType.
                        getTypeOnMaster(CacheUpdaterType.getDefaultType());
            }
            try {
                cacheUpdaterType.dropTableScript(
                        conh, con, tableNameWithSchema);
            } catch (Exception e) {
                errorText.append("Log table cleanup failed for table " + tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Log table cleanup failed for table " + tableNameWithSchema, e);
                }
            }
            
            // Let a SQL exception propagate after this point, but first clean up 
            // sequence in case of postgres
            try {
                // Errors from here on propagate. If dropping the table fails, its properties are
                // kept.
                DBUtil.dropTable(con, tableNameWithSchema);
                dbProps.deleteTableProperties(tableNameWithSchema);
            } finally {
                // The PostgreSQL serial sequence is dropped even when the table drop failed, and
                // its own error is ignored. For s.mols the name is s.mols_cd_id_seq.
                if (dbmsType == DatabaseOptions.POSTGRESQL) {
                    try {
                        Statement s = con.createStatement();
                        try {
                            s.executeUpdate("drop sequence if exists " + tableNameWithSchema
                                    + "_" + "cd_id" + "_seq");
                        } finally {
                            s.close();
                        }
                    } catch (SQLException se) {
                        ;
                    }
                }
            }
        } finally {
            // Restores manual commit only if it was off before. The collected cleanup errors are
            // written to the log only at debug level.
            if (!isAutoCommit) {
                con.setAutoCommit(isAutoCommit);
            }
            if (log.isDebugEnabled() && errorText.length() > 0) {
                log.debug(new String(errorText));
            }
        }
    }


    /**
     * Gets the JChem version of the table.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @return The string describing the JChem version.
     *         It returns an empty string if the information is not in the database.
    */
    public static String getJChemVersion(ConnectionHandler ch, String tableName) throws SQLException {
        // Reads the regular table property store, not the index-table store.
        DatabaseProperties dp = new DatabaseProperties(ch, false);
        String version = dp.getTableProperty(tableName, "JChemVersion");
        if (version == null) {
            version = "";
        }
        return version;
    }


    /**
     * Gets the table version of the table (version for the fingerprint).
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @return The table version as an int.
     *         It returns -1 if the information is not in the database.
    */
    public static int getTableVersion(ConnectionHandler ch, String tableName) throws SQLException {
        return getTableVersion(ch, tableName, false);
    }


    /**
     * Gets the table version of the table (version for the fingerprint).
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @return The table version as an int.
     *         It returns -1 if the information is not in the database.
    */
    public static int getTableVersion(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        // A missing version property gives -1. Otherwise the stored string is parsed by
        // TableVersion into an int.
        String versionString = dp.getTableProperty(tableName, "version");
        int version = 0;
        if (versionString == null) {
            version = -1;
        } else {
            version = new TableVersion(versionString).toInt();
        }
        return version;
    }
    
    /**
     * Returns the validityTimestamp of the structures in this table.
     *
     * @param dbProp DatabaseProperties.
     * @param tableName Name of the table.
     * @return The validity timestamp of the structures in the table.
     */
    public static String getTableValidityTimestamp(DatabaseProperties dbProp, 
    		String tableName) throws SQLException {
    	try {
            // Read through the collection metadata object. A PersistenceException becomes
            // SQLException, and the cast only satisfies the declared return type.
            return createCollectionMetaData(dbProp, tableName).getValidityTimestamp();
        } catch (PersistenceException e) {
            return (String)APIEvolutionSupport.throwSQLException(e);
        }
    }
    
    /**
     * Reset the validityTimestamp of the table. 
     *
     * @param dbProp DatabaseProperties.
     * @param tableName Name of the table.
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProp, 
    		String tableName) throws SQLException {
    	try {
            // Sets a new validity timestamp through the collection metadata object.
            createCollectionMetaData(dbProp, tableName).updateValidityTimestamp();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
    }
    
    /**
     * Set the creationTime of the table. 
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @param indexTable whether the table in question is an index table
     */
    public static void setTableCreationTimestamp(
            ConnectionHandler ch, 
            String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        // The time is stored as Timestamp.toString() text, in the form yyyy-mm-dd hh:mm:ss.f...,
        // from the local clock.
        String timeString = new Timestamp(System.currentTimeMillis()).toString();
        dp.setTableProperty(tableName, "creationTime", timeString);
    }

    
    /**
     * Check if two property value of timestamp (validityTimestamp etc.) are in sync.
     * 
     * @param s1 property value 1
     * @param s2 property value 2
     */
    public static boolean isEqualTimeStamp(String s1, String s2) {
    	// Comparison is delegated to PersistenceSupport.checkTimeStamp, so the rules for two
    	// timestamps being equal live there.
    	return PersistenceSupport.checkTimeStamp(s1, s2);
    }

    /**
     * Returns the standardizer configuration of an existing table. If the table
     * does not exist in the database, it returns null.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @return The standardizer configuration of the table, or null.
     */
    public static String getStandardizerConfig(ConnectionHandler ch, String tableName) throws SQLException {
        // Uses the regular table property store.
        return getStandardizerConfig(ch, tableName, false);
    }
    
    /**
     * Returns the standardizer configuration of an existing table. If the table
     * does not exist in the database, it returns null.
     *
     * @param dbProps DatabaseProperties
     * @param tableName Name of the table.
     * @return The standardizer configuration of the table, or null.
     */
    public static String getStandardizerConfig(
    		DatabaseProperties dbProps, String tableName) throws SQLException {
        // Reads the raw property directly and returns null when it is absent. The
        // ConnectionHandler overloads go through the collection metadata object instead.
        return dbProps.getTableProperty(tableName, "standardizerConfig");
    }
    
    /**
     * Returns the standardizer configuration of an existing table. If the table
     * does not exist in the database, it returns null.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @param indexTable whether the table is an index table
     * @return The standardizer configuration of the table, or null.
     */
    public static String getStandardizerConfig(ConnectionHandler ch, String tableName, boolean indexTable) throws SQLException {
    	try {
    		return createCollectionMetaData(ch, tableName, indexTable).getStandardizerConfig();
    	} catch (PersistenceException e) {
            return (String)APIEvolutionSupport.throwSQLException(e);
    	}
    }
    
    private static StructureCollectionMetaData createCollectionMetaData(
    			ConnectionHandler ch, String tableName, boolean indexTable) 
    				throws SQLException {
    	try {
    		// Wraps the persistence factory, converting a PersistenceException to SQLException.
    		// The cast on the helper's return value only satisfies the declared return type.
    		return PersistenceObjectFactory.createStructureCollectionMetaData(ch, indexTable, tableName);
    	} catch (PersistenceException e) {
    		return (StructureCollectionMetaData)APIEvolutionSupport.throwSQLException(e);
    	}
    }
    
    private static StructureCollectionMetaData createCollectionMetaData(
    		DatabaseProperties dbProps, String tableName) throws SQLException {
    	try {
    		// Same conversion as the ConnectionHandler variant, but built from an existing
    		// DatabaseProperties instance.
    		return PersistenceObjectFactory.createStructureCollectionMetaData(dbProps, tableName);
    	} catch (PersistenceException e) {
    		return (StructureCollectionMetaData)APIEvolutionSupport.throwSQLException(e);
    	}
    }

    /**
     * Returns the Standardizer of an existing table. If the table
     * does not exist in the database, it returns a default standardizer.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @return The standardizer of the table, or the default standardizer.
     */
    public static Standardizer getStandardizer(ConnectionHandler ch, String tableName) throws SQLException {
        return getStandardizer(ch, tableName, false);
    }
    
    /**
     * Returns the Standardizer of an existing table. If the table
     * does not exist in the database, it returns a default standardizer.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @param indexTable whether the table is an index table
     * @return The standardizer of the table, or the default standardizer.
     */
    public static Standardizer getStandardizer(ConnectionHandler ch, String tableName, 
    		boolean indexTable) throws SQLException {
        String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        
        Standardizer standardizer;
        // No stored config means the inherited DEFAULT_STANDARDIZER_CONFIG is used. Either way the
        // standardizer is checked by StandardizerUtil before it is returned.
        if (standardizerConfig == null) {
        	standardizer = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
        } else {
        	standardizer = new Standardizer(standardizerConfig);
        }
        StandardizerUtil.checkStandardizer(standardizer);
        return standardizer;
    }
    
    /**
     * Returns the Standardizer of an existing table. If the table
     * does not exist in the database, it returns a default standardizer.
     * 
     * @param dbProp DatabaseProperties
     * @param tableName Name of the table.
     * @return The standardizer of the table, or the default standardizer.
     */
    public static Standardizer getStandardizer(DatabaseProperties dbProp, String tableName) 
    		throws SQLException {
        // Builds a one-element array and returns its only standardizer.
        return getStandardizers(dbProp, tableName, 1)[0];
    }
    
    /**
     * Returns the Standardizers of an existing table. If the table
     * does not exist in the database, it returns a default standardizer.
     *
     * @param dbProp DatabaseProperties
     * @param tableName Name of the table.
     * @param count Count of standardizers to return.
     * @return The standardizers of the table, or the default standardizer.
     */
    public static Standardizer[] getStandardizers(DatabaseProperties dbProp, String tableName, int count) throws SQLException {
    	// Each element is built separately from the config string. A count of 0 gives an empty
    	// array, but the property is still read. This path does not call
    	// StandardizerUtil.checkStandardizer.
    	Standardizer[] standardizers = new Standardizer[count];
        String standardizerConfig = getStandardizerConfig(dbProp, tableName);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        for (int x=0; x<count; x++) {
	        if (standardizerConfig != null) {
	        	standardizers[x] = new Standardizer(standardizerConfig);
	        } else {
	        	standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
	        }
        }
        return standardizers;
    }
    
    /**
     * Returns the Standardizers of an existing table. If the table
     * does not exist in the database, it returns a default standardizer.
     *
     * @param ch Connection handler
     * @param tableName Name of the table.
     * @param indexTable whether the table is an index table.
     * @param count Count of standardizers to return.
     * @return The standardizers of the table, or the default standardizer.
     */
    public static Standardizer[] getStandardizers(ConnectionHandler ch, String tableName, boolean indexTable, int count) throws SQLException {
    	Standardizer[] standardizers = new Standardizer[count];
    	// A count of 0 returns an empty array without touching the database.
    	if (count == 0) {
    		return standardizers;
    	}
    	Standardizer standardizer = getStandardizer(ch, tableName, indexTable);
    	standardizers[0] = standardizer;
    	for (int i = 1; i < count; i++) {
    		// The first standardizer is checked once. The rest are built from it through the
    		// Standardizer constructor that takes another Standardizer.
    		standardizers[i] = new Standardizer(standardizer);
    	}
    	return standardizers;
    }

    public static void cleanupTrigger(ConnectionHandler conh, String tableName, String columnName) throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        
        // Undoes createTriggerIfNeeded under the same condition, so a table created without
        // trigger-based auto-increment has nothing to clean here.
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            int dbmsType = DatabaseOptions.getDBMSType(con);
            String sql;
            if (dbmsType == DatabaseOptions.ORACLE) {
                // On Oracle two statements, split by ";;", drop the trigger {TABLE}_TR and the
                // sequence {TABLE}_SQ. For table MOLS these are MOLS_TR and MOLS_SQ.
                sql = "DROP TRIGGER {TABLE}_TR;;\n" +
                      "DROP SEQUENCE {TABLE}_SQ\n";
            }
            else if (dbmsType == DatabaseOptions.INTERBASE) {
                // On Firebird the generator is removed by deleting its row from the RDB$GENERATORS
                // system table, with the name built as in createTriggerIfNeeded.
                sql = "DELETE FROM RDB$GENERATORS\n" +
                      " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
            }
            else {
                sql = dbOptions.autoIncrementTriggerCleanup;
            }
            decipherAndExecute(con, sql, tableName, columnName);
        }
    }


    /**
     * Check if a table contains the given column.
     * 
     * @param tName Name of the table.
     * @param colName Name of the column.
     * @return true if the column exists in the table, false otherwise.
     */
    public static boolean containsColumn(ConnectionHandler conh,
            String tName,
            String colName)
            throws SQLException {
        Connection con = conh.getConnection();
        // Reads only the metadata (1=2 matches no row) and compares column names ignoring case. A
        // missing table throws SQLException instead of returning false.
        String sql = "SELECT * from " + tName + " where 1=2";
        boolean found = false;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                for (int x = 0; x < count; x++) {
                    String name = rsmd.getColumnName(x + 1);
                    if (name.equalsIgnoreCase(colName)) {
                        found = true;
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return found;
    }


    /**
     * Check if a table contains the specified column and the type of the column equals
     * to the specified type.
     */
    public static boolean containsColumn(ConnectionHandler conh,
            String tName,
            String colName,
            String sqlTypeName)
            throws SQLException {
        Connection con = conh.getConnection();
        String sql = "SELECT * from " + tName + " where 1=2";
        boolean found = false;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                for (int x = 0; x < count; x++) {
                    String name = rsmd.getColumnName(x + 1);
                    String typeName = rsmd.getColumnTypeName(x + 1);
                    // Both the column name and the DBMS-specific type name are compared ignoring
                    // case. For example, a column of type VARCHAR2 matches "varchar2" but not
                    // "VARCHAR".
                    if (name.equalsIgnoreCase(colName) && 
                        sqlTypeName.equalsIgnoreCase(typeName)) 
                    {
                        found = true;
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return found;
    }


    /**
     * Check if there is an log table for the given table.
     * 
     * @param tName Name of the table.
     * @return true if the log table exists, false otherwise.
     */
    public static boolean hasLogTable(ConnectionHandler conh,
            String tName)
            throws SQLException {
        Connection con = conh.getConnection();
        // Any SQLException from the probe query counts as no log table, so a connection error also
        // returns false.
        String sql = "SELECT * from " + getLogTableName(tName) + " where 1=2";
        Statement stmt = con.createStatement();
        boolean success = true;
        try {
            stmt.executeQuery(sql);
        } catch (SQLException e) {
            success = false;
        }
        stmt.close();
        return success;
    }


    /**
     * Get the column names of the log table. 
     * If the given table has no log table, it returns null.
     * 
     * @param tableName Name of the table.
     * @return a List with the column names of the log table, or null.
     */
    public static List<String> getLogTableColumns(ConnectionHandler conh, String tableName)
            throws SQLException {
        // Column names are returned in lower case and in metadata order. Any SQLException,
        // including a missing log table, gives null instead of an empty list.
        List<String> columns = new ArrayList<String>();
        String sql = "SELECT * from " + getLogTableName(tableName) + " where 1=2";
        try {
            Statement stmt = conh.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
                        columns.add(rsmd.getColumnName(i).toLowerCase());
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
            return columns;
        } catch (SQLException e) {
            return null;
        }

    }


    /**
     * Get log table name.
     * 
     * @return The name of the change log table for the given table.
     */
    public static String getLogTableName(String tableName) {
        // The log table name is the given name plus _UL, schema included, so S.MOLS gives
        // S.MOLS_UL.
        return tableName + "_UL";
    }


    public static String getLogSequenceName(String tableName) {
        // The Oracle log sequence name is the given name plus _USQ, as created in createLogTable.
        return tableName + "_USQ";
    }

    /**
     * Returns whether the given ScreenTable type requires an exact
     * or must fragment query equality for structure searches.
     * 
     * @param tableType the ScreenTable type
     * @return true if exact match query is needed, else false
     */
    public static boolean hasOnlyMustFragmentForScreen(int tableType) {
        // Only query-structure and any-structure tables qualify.
        return tableType == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES || tableType == TableTypeConstants.TABLE_TYPE_ANY_STRUCTURES;
    }
    
    /**
     * Returns whether the fingerprint is used in the hash code calculation
     * for the given table type.
     * 
     * @param tableType the ScreenTable type
     * @return true if the fingerprint is used, else false
     */
    public static boolean isFPusedinHashCode(int tableType) {
        // Markush library and reaction tables leave the fingerprint out of the hash code. Every
        // other table type uses it.
        boolean notUsed = tableType == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES || tableType == TableTypeConstants.TABLE_TYPE_REACTIONS;
        return !notUsed;
    }
    
    public static String getPgSchemaName(Connection connection, String tableName) throws SQLException {
        try {
            // Delegates to the persistence layer's physical configuration, with the same exception
            // conversion as getTableNameWithSchema.
            return PersistenceObjectFactory.
                    createCollectionPhysicalConfiguration(connection, tableName).getPgSchemaName();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns one map per column of the row-th row, with keys "name" and "value". row is 1-based:
     * the LIMIT/OFFSET forms pass row-1 as the offset, so row 3 skips two rows.
     */
    public static List<Map<String, String>> getRowDataForUi(ConnectionHandler conh, String tableName, int row) throws SQLException {
        List<Map<String, String>> rowData = new ArrayList<Map<String, String>>();
        int rdbms = DatabaseOptions.getDBMSType(conh);
        String ss;
        switch (rdbms) {
            case DatabaseOptions.ORACLE:
                ss = "SELECT * FROM " + tableName + " WHERE rownum = " + row;
                break;
            case DatabaseOptions.MSSQLSERVER:
                ss = "select * from ("
                        + "select ROW_NUMBER() OVER (ORDER BY db_name()) rownum,* from "
                        + tableName + ") as t where rownum=" + row;
                break;
            case DatabaseOptions.MYSQL:
            case DatabaseOptions.POSTGRESQL:
                ss = "SELECT * FROM " + tableName + " LIMIT 1 OFFSET " + (row -1);
                break;
            case DatabaseOptions.DERBY:
                ss = "SELECT * FROM (SELECT " + tableName + ".*,ROW_NUMBER() OVER() AS rownum FROM "
                        + tableName + " ) AS tmp WHERE rownum = " + row;
                break;
            default:
                // The default branch passes row-1 as the offset of "LIMIT offset, count", shifted
                // like the OFFSET form above.
                ss = "SELECT * FROM " + tableName + " LIMIT " + (row - 1) + ", 1";
                break;
        }
        Statement st = conh.getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery(ss);
            try {
                boolean success = rs.next();
                if (!success) {
                    // If the query returns no row, an SQLException naming the requested row is
                    // thrown.
                    throw new SQLException("No such row: " + row);
                }
                ResultSetMetaData rsmd = rs.getMetaData();
                int cols = rsmd.getColumnCount();
                for (int i = 1; i <= cols; i++) {
                    Map<String, String> column = new HashMap<String, String>();
                    column.put("name", rsmd.getColumnName(i));
                    Object obj = rs.getObject(i);
                    if (obj == null) {
                        // A SQL NULL is shown as the four-character string "null", the same text a
                        // string column holding "null" would show.
                        column.put("value", "null");
                    } else if (obj instanceof Blob) {
                        // BLOBs are previewed: up to 100 bytes are shown whole, while longer ones
                        // show their first 97 bytes plus "...". For example a 250-byte BLOB shows
                        // 97 bytes and "...", and a 60-byte one shows all 60. Bytes are decoded
                        // with the platform default charset.
                        long length = ((Blob) obj).length();
                        column.put("value", new String(((Blob) obj).getBytes(1, length > 100 ? 97 : (int) length))
				   + (length > 100 ? "..." : ""));
                    } else {
                        column.put("value", obj.toString());
                    }
                    rowData.add(column);
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
        return rowData;
    }

}
