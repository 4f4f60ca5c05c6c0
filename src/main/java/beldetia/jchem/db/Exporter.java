package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * A class for exporting records from a table into an OutputStream.
 * Use after instantiation:
 * <ul>
 * <li>{@link #setConnectionHandler(ConnectionHandler)}
 * <li>{@link #setTableName(String)}
 * <li>{@link #setFieldList(String)} (optional)
 * <li>{@link #setConditions(String)} (optional)
 * <li>{@link #setOutputStream(OutputStream)}
 * <li>{@link #setFormat(int)}
 * <li>{@link #setDefaults(boolean)} (optional)
 * <li>{@link #setSelectStatement(String)} (optional)
 * </ul>
 * This class is capable of writing the whole set of records, or a single record
 * at a time.
 * If the former is desired, use {@link #writeAll() writeAll()} method, the
 * latter is accomplished by calls to {@link #writeNext() writeNext()}.
 */
public class Exporter implements Transfer {

    private static final Logger logger = 
                                        Logger.getLogger(Exporter.class.getName());
    /** Name of table from which the data is selected. */
    private String tname = null;
    /** List of fields to export. */
    private String fieldList = null;
    /** Condition string through which data is filtered. */
    private String conditions = null;
    /** The stream to which output will be directed. */
    private OutputStream os = null;
    /** Determines the format of output. */
    private int format = 0;
    /** Use default field list. */
    private boolean defaults = false;
    /** JDBC connection properties. */
    Properties props = new Properties();
    /** Handles data fetches and output. */
    SQLToFileHandler handler = null;
    /**
     * Additional table information that is retrieved from the database.
     */
    TableInfo tableFields = null;
    /** Connection handler that specifies connection to DB. */
    ConnectionHandler conh = null;
    /** The system's line separator. */
    @SuppressWarnings("unused")
    String sysEol = System.getProperty("line.separator");
    /** True if this Exporter has been initialized. */
    boolean initialized = false;

    /** Array containing cd_ids to be exported */
    private int[] idList = null;
    
    /** The custom select statement to be used to export */
    private String customSelect = null;

    private String[] outputFieldNames = null;

    private Map<String,String> outputFieldConversion = null;

    /**
     * Constructor. Creates a basic Exporter instance.
     */
    public Exporter() {
    }

    /**
     * Specifies the connection handler through which the database is accessed.
     * 
     * @param conh the connection handler
     */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Returns the current connection handler.
     * 
     * @return the current connection handler
     */
    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /**
     * Specifies the name of the table from which the data will be selected.
     * 
     * @param tname name of table
     */
    public void setTableName(String tname) {
        this.tname = tname;
    }

    /**
     * Returns the name of the current table.
     * 
     * @return the name of the current table
     */
    public String getTableName() {
        return tname;
    }

    /**
     * Specifies the list of fields that will be exported.
     * 
     * @param fieldList list of fields
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * Returns the current field list.
     * 
     * @return the current field list
     */
    public String getFieldList() {
        return fieldList;
    }

    /**
     * Specifies the WHERE clause of the SELECT statement that specifies a
     * subset of the database to be exported. The WHERE clause must not begin
     * with the "WHERE"-keyword.
     * 
     * @param conditions WHERE clause
     */
    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    /**
     * Returns the current condition string.
     * 
     * @return the current condition string
     */
    public String getConditions() {
        return conditions;
    }

    /**
     * Sets the list of IDs to be exported.
     * 
     * @param list the list of IDs to be exported
     */
    public void setIDList(int[] list) {
        this.idList = list;
    }

    /**
     * Returns the current list of IDs.
     * 
     * @return the current list of IDs
     */
    public int[] getIDList() {
        return idList;
    }

    /**
     * Sets the OutputStream to which output will be sent.
     * 
     * @param os the OutputStream
     */
    public void setOutputStream(OutputStream os) {
        this.os = os;
    }

    /**
     * Returns the OutputStream to which the current output is directed.
     * 
     * @return the OutputStream to which the current output is directed
     */
    public OutputStream getOutputStream() {
        return os;
    }

    /**
     * Determines the file format of the output written by this exporter.
     * 
     * @param format the file format of the output written by this exporter
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Returns the file format of the output written by this exporter.
     * 
     * @return the file format of the output written by this exporter
     */
    public int getFormat() {
        return format;
    }

    /**
     * Sets whether or not to select the default fields when no field list
     * is given.
     * 
     * @param b true if the default fields are to be selected
     */
    public void setDefaults(boolean b) {
        defaults = b;
    }

    /**
     * Determines whether the default fields will be selected.
     * 
     * @return true if the default fields will be selected
     */
    public boolean isDefaults() {
        return defaults;
    }

    /**
     * Sets the entire select statement. Overrides fieldList, unconditionally.
     * 
     * @param sql the select statement
     */
    public void setSelectStatement(String sql) {
        customSelect = sql;
    }

    /**
     * Splits on whitespace. For example "a b  c" gives three names, and an empty string gives an
     * empty array. Null is not accepted.
     */
    public void setOutputFieldNames(String fieldNames) {
        StringTokenizer st = new StringTokenizer(fieldNames);
        int count = st.countTokens();
        outputFieldNames = new String[count];
        for (int x = 0; x < count; x++) {
            outputFieldNames[x] = st.nextToken();
        }
    }

    public String[] getOutputFieldNames() {
        return outputFieldNames;
    }

    /**
     * Keys are lower-cased and values are kept as given. For example "CD_ID:id||x" maps cd_id to
     * id. Empty entries and entries without exactly one colon are dropped silently. Null clears
     * the mapping.
     */
    public void setOutputFieldConversion(String fieldNameConversion) {
        if (fieldNameConversion == null) {
            outputFieldConversion = null;
        } else {
            // entries are "field:newName" pairs separated by '|'
            outputFieldConversion = new HashMap<String,String>();
            String[] fieldArr = fieldNameConversion.split("[|]");
            for (String fieldConversion: fieldArr) {
                if (!fieldConversion.equals("")) {
                    String[] fieldConversionArr = fieldConversion.split(":");
                    if (fieldConversionArr.length == 2) {
                        outputFieldConversion.put(fieldConversionArr[0].toLowerCase(), fieldConversionArr[1]);
                    }
                }
            }
        }
    }

    public Map<String, String> getOutputFieldConversion() {
        return outputFieldConversion;
    }

    /**
     * Writes the next molecule into the output.
     * 
     * @return true if a molecule has been written, false if everything 
     * has been written out
     * @throws TransferException on unexpected error
     */
    public boolean writeNext() throws TransferException {
        // The first call initializes the exporter, so any setter called afterwards has no effect
        // on this export.
        if (!initialized) {
            init();
        }
        boolean wrote = false;
        try {
            wrote = handler.writeNext();
            // The handler is closed as soon as it reports no more records, so another call after
            // that goes to a closed handler.
            if (!wrote) {
                handler.close();
            }
        } catch (Exception e) {
            logger.throwing("Exporter", "writeNext", e);
            throw new TransferException("Unexpected error during DB export: " + e.getMessage(), e);
        }
        return wrote;
    }

    /**
     * Initializes the Exporter and exports all the molecules into the output,
     * then returns the number of molecules that have been written.
     * 
     * @return number of molecules written
     * @throws TransferException on unexpected error
     */
    public int writeAll() throws TransferException {
        // writeNext already initializes when needed, so this check only makes sure that init
        // errors are raised before counting starts.
        if (!initialized) {
            init();
        }
        int counter = 0;
        while (writeNext()) {
            counter++;
        }
        return counter;
    }

    /**
     * Initializes the exporter, loads the fields that will be written into the
     * output.
     * 
     * @throws TransferException on unexpected error
     */
    private void init() throws TransferException {
        try {
            // The flag is set before validation, so a failed init is never retried. Later calls go
            // on with a null handler.
            initialized = true;
            // Each check overwrites the error before it, so only the last failing check is
            // reported.
            String error = null;
            if (conh == null) {
                error = "ConectionHandler not specified.";
            }
            if (tname == null && customSelect == null) {
                error = "Name of table not specified.";
            }
            if (os == null) {
                error = "OutputStream not specified.";
            }
            if (format == -1) {
                error = "Format not specified.";
            }
            if (error != null) {
                throw new TransferException(error);
            }

            // An empty condition stands for no WHERE filter.
            if (conditions == null) {
                conditions = "";
            }

            tableFields = null;

            // Field metadata is only loaded for table exports. With a custom select, tableFields
            // stays null and the statement decides the columns.
            if (customSelect == null) {
                // Replaces the stored name with its schema-qualified form, so getTableName returns
                // the qualified name after init.
                tname = TableInfo.getTableNameWithSchema(conh.getConnection(),
                                                         tname);
                tableFields = TableInfo.getTableInfo(conh, props, tname);
                tableFields.autoConnectFieldsForExport();
                if (fieldList != null) {
                    tableFields.selectFields(fieldList);
                }
                // Default fields are picked for the chosen format only when no explicit list was
                // set.
                if (fieldList == null && defaults == true) {
                    tableFields.selectDefaults(format);
                }
            }

            handler = new SQLToFileHandler(conh, tname, os, tableFields, format,
                                            conditions, idList, customSelect,
                                            outputFieldNames, outputFieldConversion);
        } catch (Exception e) {
            logger.throwing("Exporter", "init", e);
            throw new TransferException("Unexpected error during DB export init: " + e.getMessage(), e);
        }
    }
}
