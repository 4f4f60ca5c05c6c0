package beldetia.jchem.db;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.util.Compression;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/** 
 * Importer imports structures from a File or InputStream object 
 * into a structure table.
 */
public class Importer extends Thread implements Transfer {

    private static final Logger logger = Logger.getLogger(Importer.class.getName());

    /**
     * Maximum line number for checking file format with a stream.
     */
    private static final int LINE_LIMIT = 2000000000;

    private FileToSQLHandler handler = null;
    private int format;
    private BufferedInputStream bis;
    private DatabaseOptions dbOptions;
    private TableInfo tableInfo;
    private FileInfo fileInfo;

    //Parameters:
    private ConnectionHandler conh = null;
    private Object input = null;
    private String tablename = null;
    private String connections = null;

    private int recordsToCheck = 500;
    private ProgressWriter pwriter = null;
    private boolean haltOnError = false;
    private int duplicateFilteringOption = 0;
    private boolean emptyAllowed = true;
    private boolean setChiralFlag = false;
    private boolean initialized = false;
    private int skip = 0;

    //Results:
    private boolean finished = false;
    private int structCount = 0;
    private int importedNumber = 0;
    private int duplicates = 0;
    private int empties = 0;
    /**
     * Volatile because run writes these on the import thread while other threads read them.
     */
    private volatile String errorMessage = "";
    private volatile Throwable errorCause = null;

    // stuff connected to duplicate/non-duplicate exercise
    boolean printDuplicates = false;
    boolean printNonDuplicates = false;
    PrintStream os = System.out;
    boolean doNotImport = false;

    boolean storeDuplicates = false;
    boolean storeImported = false;
    
    private String nameFieldInDB = "";
    private PrintStream infoStream = null;

    /**
     * Sets the ConnectionHandler, which must be set.
     * @param conh ConnectionHandler which will be used.
     */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Returns the used ConnectionHandler.
     * @return the used ConnectionHandler. 
     */
    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /**
     * Sets the input file in arbitrary child class of File.
     * @param inputFile input file to the importer. This file may be
     * in compressed format.
     */
    public void setInput(File inputFile) {
        this.input = inputFile;
    }

    /**
     * Sets a general InputStream as input of the importer.
     * @param is InputStream to set. This stream may be in
     * compressed format.
     */
    public void setInput(InputStream is) {
        this.input = is;
    }
    
    /**
     * Sets the pathname of an input file.
     * @param fileName file name
     */
    public void setInput(String fileName) {
        this.input = new File(fileName);
    }

    /**
     * Returns the input file or stream.
     * @return the input file or stream object.
     */
    public Object getInput() {
        return input;
    }

    /**
     * Set the name of the structure table in DB where the molecules
     * should be imported.
     * @param tname String
     */
    public void setTableName(String tname) {
        tablename = tname;
    }

    /**
     * Returns the table name specified.
     * @return table name specified String
     */
    public String getTableName() {
        return tablename;
    }

    /**
     * Sets the field connection string. See {@link #setFieldConnections(String) }. 
     * @param connections the field connections String
     * @deprecated replaced by setFieldConnections()
     */
    @Deprecated
    public void setConnections(String connections) {
        setFieldConnections(connections);
    }

    /**
     * Defines the mapping between the DB and file fields.
     * @param connections String of the form D_1=F_1;...;D_i=F_i;...;D_N=F_N, where D_i
     * is the name of a DB field, and F_i is a file field.
     *
     * Pairs whose file field is not found in the input are ignored.
     * If not set, the fields are connected automatically.
     */
    public void setFieldConnections(String connections) {
        this.connections = connections;
    }

    /**
     * Returns the field connection String specified. See {@link #setFieldConnections(String) }. 
     * @return The field connection String specified.
     * @deprecated replaced by getFieldConnections() 
     */
    @Deprecated
    public String getConnections() {
        return getFieldConnections();
    }

    /**
     * Returns the field connection String specified. See {@link #setFieldConnections(String) }. 
     * @return The field connection String specified.
     */
    public String getFieldConnections() {
        return connections;
    }

    /**
     * Set the number of records in the input that will be examined
     * when collecting the file information (such as the field names).
     * Call to this method is <b>optional</b>.<br>
     * For stream input, 0 or values above the stream limit are replaced by the limit.
     * @param recordsToCheck The recordsToCheck to set.
     */
    public void setRecordsToCheck(int recordsToCheck) {
        this.recordsToCheck = recordsToCheck;
    }

    /**
     * Returns the recordsToCheck value.
     * @return the recordsToCheck value.
     */
    public int getRecordsToCheck() {
        return recordsToCheck;
    }

    /**
     * Sets the ProgressWriter object to the Importer.
     * ProgressWriter enables the progress status of the import process
     * on an arbitrary output device.
     * @param pwriter the ProgressWriter object
     */
    public void setProgressWriter(ProgressWriter pwriter) {
        this.pwriter = pwriter;
    }

    /**
     * Returns the used ProgressWriter object.
     * @return the used ProgressWriter object
     */
    public ProgressWriter getProgressWriter() {
        return pwriter;
    }

    /**
     * Sets whether the import process should stop when an exception is thrown.
     * Default value is false.
     * @param b the haltOnError value.
     */
    public void setHaltOnError(boolean b) {
        haltOnError = b;
    }

    /**
     * Returns the haltOnError value.
     * @return the haltOnError value.
     */
    public boolean isHaltOnError() {
        return haltOnError;
    }

    /**
     * Sets if importing the molecules, which are not unique to the table is allowed.
     * @param b Boolean
     * @deprecated replaced by {@link #setDuplicateImportAllowed(int)}
     */
    @Deprecated
    public void setDuplicateImportAllowed(boolean b) {
        // Maps the deprecated flag to the numeric options: true gives 2 (allowed), false gives 1
        // (not allowed).
        this.duplicateFilteringOption = b ? 2 : 1;
    }

    /**
     * Set if importing the molecules, which are not unique to the table is allowed.
     * Allowed options:
     *  0 -- Use table-specific option (default)
     *  1 -- duplicate import is not allowed
     *  2 -- duplicate import is allowed
     * @param duplicateFilteringOption int
     */
    public void setDuplicateImportAllowed(int duplicateFilteringOption) {
        this.duplicateFilteringOption = duplicateFilteringOption;
    }

    /**
     * Gets if importing the duplicate molecules is allowed.<br>
     * If duplicate import option is not selected using {@link #setDuplicateImportAllowed(int) }
     * method, then this method gives the specified option of the table in database.
     * @return boolean
     */
    public boolean isDuplicateImportAllowed() {
        // 1 and 2 are explicit choices; only 0 asks the database for the table's own option, which
        // needs a connection handler and a table name.
        if (duplicateFilteringOption != 0) {
            return duplicateFilteringOption == 2;
        } else if (conh == null) {
            throw new NullPointerException("Connection handler not specified.");
        } else if (tablename == null) {
            throw new NullPointerException("Structure table not specified.");
        } else {
            try {
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                // The table option says whether duplicates are filtered, so the result is its
                // negation.
                return !dbProp.isDuplicateFilteringOption(tablename);
            } catch (SQLException e) {
                throw new IllegalStateException("Table option could not be determined.", e);
            }
        }
    }

    /**
     * Sets whether empty structures are imported.<br>
     * If <i>b</i> is false, then empty structures won't be loaded
     * from the input.<br>Default: true.
     * @param b boolean
     */
    public void setEmptyStructuresAllowed(boolean b) {
        emptyAllowed = b;
    }

    /**
     * Gets whether empty structures are imported.<br>
     * If false, then empty structures won't be loaded from
     * the input.
     * @return boolean
     */
    public boolean getEmptyStructuresAllowed() {
        return emptyAllowed;
    }

    /**
     * Sets whether the chiral flag should be set on the imported structures.
     * @param setChiralFlag boolean
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * Returns the setChiralFlag property value.
     * @return the setChiralFlag property value.
     */
    public boolean getSetChiralFlag() {
        return setChiralFlag;
    }

    /**
     * Sets the field of the DB in which the name of the structures is stored.
     *
     * @param fieldName field in DB string
     */
    public void setNameFieldInDB(String fieldName) {
        nameFieldInDB = fieldName;
    }

    /**
     * Returns the name of the field in DB where the names will be stored.
     * @return the name of the field in DB where the names will be stored.
     *
     */
    public String getNameFieldInDB() {
        return nameFieldInDB;
    }

    /**
     * Getter for the finished attribute. Set to true when
     * the run method is finished.
     * @return true if the importing process is finished, otherwise false
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns a (possibly empty) String containing the problem that occurred during the import process.
     * May contain informative messages instead of problems as well. 
     * Only the most recently generated message is retained in this String.
     * @return Error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the cause of the most recent error occurred during the import process.
     * @return Exception object that caused the problem.
     */
    public Throwable getErrorCause() {
        return errorCause;
    }

    /**
     * Getter for number of processed structures.
     * @return number of processed structures
     */
    public int getStructCount() {
        return structCount;
    }

    /**
     * Getter for number of imported structures.
     * @return int
     */
    public int getImportedNumber() {
        return importedNumber;
    }

    /**
     * Getter for number of duplicated records.
     * @return number of duplicated records.
     */
    public int getDuplicates() {
        return duplicates;
    }

    /**
     * Getter for number of empty structures.
     * @return number of empty structures
     */
    public int getEmptyStructures() {
        return empties;
    }

    /**
     * Get the note from pwriter
     * @return note
     */
    public String getNote() {
        // Throws a NullPointerException if no ProgressWriter was set and no import has run yet.
        return pwriter.getNote();
    }

    /**
     * Set number of structures in the file to skip
     * before starting importing.
     * @param skip number of structures to skip
     */
    public void setSkip(int skip) {
        this.skip = skip;
    }

    /**
     * Get number of structures in the file to skip
     * before starting importing.
     * @return number of structures to skip
     */
    public int getSkip() {
        return skip;
    }

    /** 
     * Returns the progress of the import process.
     * @return the progress of the import process or -1 if ProgressWriter object is not associated with this class
     */
    public long getProgress() {
        // Without a progress writer the result is -1, which is never a real progress value.
        if (pwriter != null) {
            return pwriter.getProgress();
        } else {
            return -1;
        }
    }

    /**
     * Runs the importer, so the initialized importer imports its
     * input into the given table. The molecules are in format collected
     * during initialization: See the 'getFileInfo()' method.
     */
    @Override
    public void run() {
        // A cause left over from an earlier call is only logged here; it is overwritten if this
        // run fails too.
        if (errorCause != null) {
            logger.warning("Error during DB import previously found: " + errorCause + " - " + errorCause.getMessage());
        }
        // Any failure is stored instead of thrown, because run executes on its own thread; callers
        // read getErrorCause and getErrorMessage once isFinished is true.
        try {
            if (!initialized) {
                init();
            }
            if (skip > 0) {
                skip(skip);
            }
            importMols();
        } catch (Throwable e) {
            logger.warning("Error during DB import: " + e + ": " + e.getMessage());
            if (errorCause != null) {
                logger.warning("Previous error will be overwritten: " + errorCause + " - " + errorCause.getMessage());
            }
            errorCause = e;
            errorMessage = e.getMessage();
        } finally {
            // Set on both success and failure, so polling isFinished always ends.
            finished = true;
        }        
    }

    /**
     * Set a PrintStream for real time information on the console.
     * @param st PrintStream
     */
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /** See the JChemTransfer class. 
     * @param printDuplicates boolean
     * @param printNonDuplicates boolean
     * @param os OutputStream
     * @param doNotImport boolean
     */
    public void setOutputOptions(boolean printDuplicates, boolean printNonDuplicates, OutputStream os, boolean doNotImport) {
        this.printDuplicates = printDuplicates;
        this.printNonDuplicates = printNonDuplicates;
        this.doNotImport = doNotImport;
        // A null stream keeps the previous one, which is System.out by default; a given stream is
        // wrapped in a buffered PrintStream.
        if (os != null) {
            this.os = new PrintStream(new BufferedOutputStream(os));
        }
    }

    /** See the JChemTransfer class. 
     * @param value boolean
     */
    public void setStoreDuplicates(boolean value) {
        storeDuplicates = value;
    }

    /** See the JChemTransfer class. 
     * @param value boolean
     */
    public void setStoreImportedIDs(boolean value) {
        storeImported = value;
    }

    /** See the JChemTransfer class. 
     * @return List
     */
    public List<Integer> getDuplicateIDList() {
        // The ID lists are kept only if the matching store option was set before the import.
        if (!storeDuplicates) {
            throw new IllegalStateException("Duplicate IDs were not stored. Call setStoreDuplicates(true) before importing.");
        }
        // handler is created in init, so calling this before init throws a NullPointerException.
        return handler.getDuplicateIDs();
    }

    /** See the JChemTransfer class. 
     * @return List
     */
    public List<Integer> getImportedIDList() {
        if (!storeImported) {
            throw new IllegalStateException("Imported IDs were not stored. Call setStoreImportedIDs(true) before importing.");
        }
        return handler.getImportedIDs();
    }

    /**
     * The real importing method. See {@link beldetia.jchem.db.Transfer}
     * interface. Use the run() method instead of this method.
     * @throws TransferException
     * @return The number of imported records.
     */
    public int importMols() throws TransferException {
        if (!initialized) {
            init();
        }
        // Without a progress writer, a default one is created so the handler always has one to
        // report to.
        if (pwriter == null) {
            pwriter = new ProgressWriter("", 1, 10000000);
        }
        try {
            handler.setInfoStream(infoStream);
            return handler.importFile(bis, pwriter, dbOptions, tableInfo,
                format, fileInfo, haltOnError, duplicateFilteringOption,
                setChiralFlag, emptyAllowed, printDuplicates, printNonDuplicates,
                os, doNotImport, storeDuplicates, storeImported, nameFieldInDB, true);
        } catch (Exception e) {
            logger.throwing("Importer", "importMols", e);
            throw new TransferException("Unexpected error during DB import: " + e.getMessage(), e);
        } finally {
            // If init failed before handler was created, this line throws a NullPointerException.
            importedNumber = handler.getImported();
            structCount = handler.getProcessed();
            duplicates = handler.getDuplicates();
            empties = handler.getEmpty();
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the import process by stopping the handler.
     */
    public void cancel() {
        // Before init there is no handler, so cancel only sets the message.
        if (handler != null) {
            handler.stop();
        }
        if (errorCause != null) {
            logger.warning("Previous error will be overwritten due to cancellation: " + errorCause + " - " + errorCause.getMessage());
        }
        // Cancelling replaces any earlier error with this message and clears the cause.
        errorMessage = "Import cancelled.";
        errorCause = null;
    }

    /**
     * Skip specified number of structures in the file from top.
     * @see #skip
     * @param offset number of structures to skip
     * @throws TransferException TransferException
     */
    public void skip(int offset) throws TransferException {
        if (!initialized) {
            init();
        }
        //If file format is RDF, then skip specified number of RDF records
        if (format == RDFILE) {
            skipRDF(offset);
            return;
        }

        // Each row is the record-end marker searched for, indexed by format minus one, so format 1
        // uses the first row and format 2 the second; the shared comment below names both markers.
        int[][] se = {{77, 32, 32, 69, 78, 68}, {36, 36, 36, 36}, {0}, {0}};
        //Record end marks by format: "M  END" and "$$$$"
        int[] target = se[format-1];

        int[] intBuf = new int[target.length];
        int ch = 0;
        int count = 0;
        try {
            while (count < offset) {
                ch = bis.read();
                // Running out of input before offset records are seen aborts the skip; the catch
                // below wraps this in a TransferException.
                if (ch == -1) {
                    System.err.println("Cannot skip " + offset + " structures.");
                    throw new java.io.IOException();
                }
                // For SMILES-type formats each line is one record, so the byte just read starts a
                // line and the rest of that line is consumed.
                if (FileInfo.isSmilesFormat(format)) {
                    skipLine(bis);
                    count++;
                } else {
                    // Shift the window left by one byte and append the new byte, so intBuf always
                    // holds the last target.length bytes read, oldest first.
                    for (int i = 0; i < intBuf.length - 1; i++) {
                        intBuf[i] = intBuf[i + 1];
                    }
                    intBuf[intBuf.length - 1] = ch;
                    boolean match = true;
                    for (int i = 0; i < target.length; i++) {
                        if (target[i] != intBuf[i]) {
                            match = false;
                            break;
                        }
                    }
                    // Clear the window after a match so the bytes of one marker are never counted
                    // toward the next record.
                    if (match) {
                        count++;
                        for (int x = 0; x < intBuf.length; x++) {
                            intBuf[x] = 0;
                        }
                    }
                }
            }
            // After the last marker, drop the rest of that line so reading resumes at the start of
            // the next record.
            if (!(FileInfo.isSmilesFormat(format))) {
                skipLine(bis);
            }
        } catch (Exception e) {
            logger.throwing("Importer", "skip", e);
            throw new TransferException("Unexpected error during DB import skipping molecules: " + e.getMessage(), e);
        }
    }

    /**
     * Skip specified number of RDF records.
     * @param offset Int
     * @throws TransferException TransferException
     */
    private void skipRDF(int offset) throws TransferException {
        if (offset == -23423423) {
            throw new TransferException("dummy exception");
        }
        System.err.println("Warning: molecule skipping is not implemented for RDF yet. Not skipping any molecules.");
    }

    /**
     * Initialize the input, the table information and the handler,
     * check consistency of the provided values and check existence of the objects.
     * @throws TransferException if consistency check failed
     */
    public void init() throws TransferException {
        // Set before the checks, so after a failed init, later calls to run, skip or importMols do
        // not call init again.
        initialized = true;

        if (conh == null) {
            throw new TransferException("ConectionHandler not specified.");
        }
        if (tablename == null) {
            throw new TransferException("Name of table not specified.");
        }
        if (input == null) {
            throw new TransferException("Input not specified.");
        }

        // Check the table's stored version before any import work; a PersistenceException becomes
        // a TransferException carrying only its message.
        try {
            StructureCollectionMetaData scmd = PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, tablename);
            scmd.checkVersion();
        } catch (PersistenceException pe) {
            throw new TransferException(pe.getMessage());
        }

        try {
            boolean autoConnect;
            // With no connection string, file fields are matched to table fields automatically,
            // and the empty string makes the loop below add nothing.
            if (connections == null) {
                autoConnect = true;
                connections = "";
            } else {
                autoConnect = false;
            }
            // The table name is replaced by its schema-qualified form, so getTableName returns the
            // qualified name after init.
            tablename = TableInfo.getTableNameWithSchema(conh.getConnection(), tablename);
            getFileInfo();
            format = fileInfo.getFormat();
            Properties props = new Properties();
            // Each pair has the form DBFIELD=FILEFIELD; both sides are trimmed and upper-cased,
            // and a pair whose file field was not found in the input is ignored.
            StringTokenizer pairs = new StringTokenizer(connections, ";");
            Vector<String> dataFields = new Vector<>();
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                StringTokenizer st = new StringTokenizer(pair, "=");
                // A pair with nothing on one side of the '=' makes nextToken throw, which fails
                // init.
                String tableField = st.nextToken().trim().toUpperCase();
                String dataField = st.nextToken().trim().toUpperCase();
                if (fileInfo.getFieldNames().contains(dataField)) {
                    props.put("import.ConnectFields.Field." + tableField, dataField);
                    dataFields.add(dataField);
                }
            }
            tableInfo = TableInfo.getTableInfo(conh, props, tablename);
            if (autoConnect) {
                tableInfo.autoConnectFieldsForImport(fileInfo.getFieldNames(), props);
            } else {
                tableInfo.connectFieldsForImport(dataFields, props, false);
            }
            handler = new FileToSQLHandler(conh, tablename);
            dbOptions = DatabaseOptions.getFromDatabase(conh);
            // File input is opened again here because the stream opened in getFileInfo has already
            // been read past its start; stream input keeps the rewound bis from getFileInfo.
            if (input instanceof File) {
                InputStream is = new FileInputStream((File)input);
                is = Compression.decompressIfNeeded(is);
                bis = new BufferedInputStream(is);
            }
        } catch (Exception e) {
            logger.throwing("Importer", "init", e);
            throw new TransferException("Unexpected error during Importer initialization: " + e.getMessage(), e);
        }
    }


    /**
     * Collects the file information of the input.
     * Sets bis and fileInfo; a stream input is reset to its start afterwards.
     * @throws java.io.IOException java.io.IOException
     * @throws beldetia.marvin.io.MRecordParseException MRecordParseException
     */
    private void getFileInfo() throws IOException, MRecordParseException {
        ProgressWriter pwriter = new ProgressWriter("", 1, 10000000);
        if (input instanceof InputStream) {
            InputStream is = (InputStream)input;
            is = Compression.decompressIfNeeded(is);
            bis = new BufferedInputStream(is);
            // For a stream, 0 or a value above LINE_LIMIT becomes LINE_LIMIT, and the field keeps
            // that value afterwards.
            if (recordsToCheck > LINE_LIMIT || recordsToCheck == 0) {
                 System.err.println("Warning: check limit is " + LINE_LIMIT + " records for stream.");
                 recordsToCheck = LINE_LIMIT;
            }
            // Marking with the largest limit lets the buffer keep everything collectFileInfo
            // reads, so reset can rewind a stream that cannot be reopened; that whole prefix stays
            // in memory.
            bis.mark(Integer.MAX_VALUE);
            fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, recordsToCheck);
            // Rewind so the later import reads the stream from its first record, including the
            // records already examined here.
            bis.reset();
        } else {
            File file = (File) input;
            InputStream is = new FileInputStream(file);
            is = Compression.decompressIfNeeded(is);
            // The path is passed only for input that is not gzip-compressed, so collectFileInfo
            // never gets a path to a file whose bytes differ from the decompressed stream.
            String path = (is instanceof GZIPInputStream) ? null : file.getPath(); 
            bis = new BufferedInputStream(is);
            fileInfo =
                ImportFileHandler.collectFileInfo(bis, pwriter, recordsToCheck, path);
        }
    }

    /**
     * Skips all the characters including the next '\n', '\r' or '\r\n'.
     * @param is BufferedInputStream
     * @throws IOException IOException
     */
    private static void skipLine(BufferedInputStream is) throws IOException {
        int ch;
        while (true) {
            ch = is.read();
            // Reaching the end of input before a line end is treated as an error, not as a final
            // line.
            if (ch == -1) {
                throw new IOException();
            }
            if (ch == '\n') {
                return;
            }
            // A lone '\r' also ends a line; read one byte ahead, and if it is not '\n', reset so
            // that byte stays unread. The earlier mark is lost.
            if (ch == '\r') {
                is.mark(10);
                ch = is.read();
                if (ch == '\n') {
                    return;
                }
                is.reset();
                return;
            }
        }
    }

    /**Collect the field names of the input, and return the list of them.
     * @throws TransferException TransferException
     * @throws IOException IOException
     * @return List of field names
     */
    public List<String> getFieldNameList() throws TransferException, IOException {
        if (!initialized) {
            init();
        }
        return fileInfo.getFieldNames();
    }

    /**
     * Gives a list contains all different field names in
     * the given input stream.
     * @param is InputStream object of the file
     * @param linesToCheck maximum number of records to examine
     * @return List that contains all different fields as String-s
     * @throws MRecordParseException if exception occurs while examining the input file
     * @throws IOException if IO exception occurs while examining the input file
     */
    public static List<String> getFieldNameList(InputStream is, int linesToCheck)
            throws IOException, MRecordParseException {

        is = Compression.decompressIfNeeded(is);
        BufferedInputStream bis = new BufferedInputStream(is);

        ProgressWriter pwriter = new ProgressWriter("", 1, 10000000);
        FileInfo fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
        // Closes the decompressed stream, which for a compressed input is a wrapper around the
        // caller's stream.
        is.close();
        return fileInfo.getFieldNames();
    }
}
