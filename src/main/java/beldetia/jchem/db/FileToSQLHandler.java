package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for importing records into an SQL server from a file.
 */
public class FileToSQLHandler {

    private static Log log = LogFactory.getLog(FileToSQLHandler.class);

    /** Connection handler giving access to connection */
    ConnectionHandler conh;
    /** Connection object to the database */
    Connection con;
    /** Name of the table in which to store imports */
    String tableName;
    /** Line separator. */
    String lineSeparator;

    private final ParallelStructTableUpdater pstu =
            new ParallelStructTableUpdater();

    boolean autoIncImport;

    public static final String CD_SMILES_FORMAT = "cxsmiles";

    private PrintStream infoStream = null;

    /** Constructor. Sets the connection handler and the name of the table. */
    public FileToSQLHandler(ConnectionHandler conh, String tableName) {
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
    }

    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    private ImportFileHandler createImportFileHandler(InputStream is,
                                                      TableInfo tableInfo,
                                                      FileInfo fileInfo) throws IOException {
        // Only connected fields that are not CHEMTERM-based get their display name offered to the
        // file reader as an accepted field.
        Vector<String> legalFieldNames = new Vector<String>(10);
        for (Enumeration<FieldInfo> e = tableInfo.elements(); e.hasMoreElements();) {
            final FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }

        return new ImportFileHandler(is, legalFieldNames, fileInfo);
    }

    /**
     * Imports records from a file into the database.
     * @param duplicateFilteringOption a flag that indicates how to filter molecules
     * that appear in the database.
     */
    public int importFile(InputStream is, ProgressWriter pw,
                          DatabaseOptions dbOptions, TableInfo tableInfo, int format,
                          FileInfo fileInfo, boolean isHaltAtError,
                          int duplicateFilteringOption, boolean setChiralFlag,
                          boolean allowEmptyStructures, boolean printDuplicates,
                          boolean printNonDuplicates, PrintStream os,
                          boolean doNotImport, boolean storeDuplicates, boolean storeImported,
                          String nameField, boolean setProgressForProgressWriter) throws SQLException,
            IOException, ExecutionException {
        final ImportFileHandler ifh = createImportFileHandler(is, tableInfo,
                                                              fileInfo);
        FileMolSource molSource = new FileMolSource(ifh);

        pstu.setInfoStream(infoStream);
        int commitInterval = getCommitInterval();
        // Auto-commit is switched off only when it was on and the commit interval is larger than
        // one, so the updater can commit in batches. The finally block commits and restores it
        // even if the import throws.
        final boolean flipAutoCommit =
                conh.getConnection().getAutoCommit() && commitInterval > 1;
        if (flipAutoCommit) {
            conh.getConnection().setAutoCommit(false);
        }

        try {
            pstu.setCommitInterval(commitInterval);
            pstu.importFile(conh, tableName, molSource, pw, tableInfo,
                            isHaltAtError, duplicateFilteringOption,
                            setChiralFlag, allowEmptyStructures,
                            printDuplicates, printNonDuplicates, os, fileInfo,
                            doNotImport, storeDuplicates, storeImported,
                            nameField, -1, setProgressForProgressWriter);
                            
        } finally {
            if (flipAutoCommit) {
                conh.getConnection().commit();
                conh.getConnection().setAutoCommit(true);
            }
        }

        return pstu.getImported();
    }

    /**
     * Reads the commit interval from the database's stored properties on every import.
     */
    private int getCommitInterval() throws SQLException {
        final DatabaseProperties dbProps =
                new DatabaseProperties(conh, false);
        return DatabaseOptions.getCommitInterval(dbProps);
    }
    /**
     * Stops transfer.
     */
    public void stop() {
        pstu.cancel();
    }

    /**
     * Returns the ids of all duplicates so far.
     * @return a List containing all the duplicate ids so far.
     */
    public List<Integer> getDuplicateIDs() {
        return pstu.getDuplicateIDs();
    }

    public List<Integer> getImportedIDs() {
        return pstu.getImportedIDs();
    }

    /** Returns the number of duplicates so far. These records (molecules)
     * were not imported.
     */
    public int getDuplicates() {
        return pstu.getDuplicates();
    }

    public int getEmpty() {
        return pstu.getEmpty();
    }

    /**
     * Returns the number of processed records so far.
     */
    public int getProcessed() {
        return pstu.getProcessed();
    }

    /** Returns the number of imported records so far.
     */
    public int getImported() {
        return pstu.getImported();
    }
    
    /**
     * Feeds records from the file reader to the concurrent updater. End of file, and any read
     * error, ends the stream with POISON, so a read error looks like a normal end apart from the
     * log entry.
     */
    private class FileMolSource extends ConcurrentIteratorAdapter implements
            InputProducer {

        private final ImportFileHandler ifh;

        public FileMolSource(ImportFileHandler ifh) {
            super();
            this.ifh = ifh;
        }

        @Override
        protected Object removeNext() throws InterruptedException,
                ExecutionException {
            try {
                Object next = ifh.getRecord();
                return (next == null) ? POISON : next;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("error", e);
                }
                return POISON;
            }
        }
    }

}
