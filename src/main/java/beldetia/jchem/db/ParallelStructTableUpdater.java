/*
 * Imports molecule records from an InputProducer into a structure table through UpdateHandler. A
 * ConcurrentProcessor turns records into RowData in parallel, and each of its work units owns its
 * own UpdateHandler, while the calling thread takes the results and does every database write
 * through one shared UpdateHandler. importFile stores the connection, table, source, progress
 * writer and TableInfo in fields, then builds the additional-column list, the main handler and the
 * processor in that order. For each record, setValues copies its fields into the TableInfo and
 * setUpdateHandler moves them into the handler before execute. Counters and ID lists are kept in
 * fields and read back through the getters; commit interval, timing and result order must be set
 * before importFile to take effect.
 */
package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.Cancelable;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.AbstractWorkUnit;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cancelable: cancel() or a cancel on the progress writer stops the record loop before its next
 * record.
 */
public class ParallelStructTableUpdater implements Cancelable {

    public static Logger LOG = Logger.getLogger(ParallelStructTableUpdater.class.getName());

    private ConnectionHandler conh;

    private String tableName;

    /**
     * Taken from the id field in importFile; it must be set before createUpdateHandler, setValues
     * and setUpdateHandler read it.
     */
    private boolean autoIncImport;

    /**
     * Volatile because cancel() may run on another thread while the record loop polls it through
     * isCanceled().
     */
    private volatile boolean cancelled;

    private PrintStream infoStream;

    private ProgressWriter progressWriter;

    private final static String notePrefix = "Molecule count: ";

    /**
     * Connected, non-chem-term, non-reserved fields in table order; the element at index i feeds
     * the handler's additional column i + 1.
     */
    private ArrayList<FieldInfo> additionalColumns;

    /**
     * Comma-separated upper-case names of additionalColumns, passed to every UpdateHandler this
     * class creates.
     */
    private String additionalFields;

    //return data about the processed molecules
    private int processed;

    private int duplicates;

    private int empty;

    private int imported;

    /**
     * Filled only when importFile is called with storeDuplicates; otherwise it stays empty after
     * each run.
     */
    private List<Integer> duplicateIDs;

    /**
     * Filled only when importFile is called with storeImported.
     */
    private List<Integer> importedIDs;

    private TableInfo tableInfo;

    private InputProducer<?> molSource;

    /**
     * Holds the processor started by the latest importFile call.
     */
    private final AtomicReference<ConcurrentProcessor> orderedProcessor = new AtomicReference<ConcurrentProcessor>();

    /**
     * Passed unchanged to ConcurrentProcessors.create; setResultOrder accepts only 0 or 1.
     */
    private int resultOrder = 1;

    /**
     * Stays 0 until setCommitInterval is called, and then no periodic commits happen, only the
     * final one.
     */
    private long commitInterval;

    private boolean timing;

    /**
     * Sum of milliseconds spent in uh.execute. It is reset at the start of importFile only while
     * timing is on.
     */
    private long totalDbTime;

    /**
     * Converts MRecords to RowData objects.
     */
    private static class UpdateHandlerAdapter extends AbstractWorkUnit {

        /**
         * Each adapter gets its own handler from createUpdateHandler, so worker threads never
         * share one.
         */
        private final UpdateHandler uh;

        public UpdateHandlerAdapter(UpdateHandler uh) {
            this.uh = uh;
        }

        @Override
        public Object process(Object input) throws Exception {
            MolRecord mr = (MolRecord) input;
            // Runs on a worker thread, so RowData creation happens in parallel while execute stays
            // on the calling thread.
            UpdateHandler.RowData rd = uh.createRowData0(mr);
            // Attaches the source record so the record loop can reach its mol file and fields
            // later.
            rd.molRecord = mr;
            return rd;
        }
    }

    /**
     * Builds both the main handler and every worker handler, so all of them share the table name,
     * the additional-field list and the error setting.
     */
    private UpdateHandler createUpdateHandler(boolean isHaltOnError) throws SQLException {
        UpdateHandler updateHandler;
        if (autoIncImport) {
            updateHandler = new UpdateHandler(conh, 1, tableName, additionalFields);
        } else {
            updateHandler = new UpdateHandler(conh, 2, tableName, additionalFields);
        }
        //allow using an empty structure in the db
        updateHandler.setEmptyStructuresAllowed(true);
        // Chemical-terms exceptions are ignored unless the import should halt at the first error.
        updateHandler.setIgnoreChemicalTermsExceptions(!isHaltOnError);
        return updateHandler;
    }

    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /**
     * Clears all values, then fills each connected, non-chem-term field: the structure field gets
     * the record's mol file text, and any other field gets the value of the first record field
     * whose name equals its other name. A field without a match keeps its cleared value.
     */
    private void setValues(TableInfo tableInfo, MolRecord record) throws Exception {
        tableInfo.clearValues();
        int dbType = DatabaseOptions.getDBMSType(conh.getConnection());
        for (Enumeration<FieldInfo> eInfo = tableInfo.elements(); eInfo.hasMoreElements();) {
            FieldInfo fieldInfo = eInfo.nextElement();
            if (!fieldInfo.isConnected() || fieldInfo.isChemTermBased()) {
                continue;
            }
            //skip the id field when ids are auto incremented
            if (fieldInfo == tableInfo.getIdField() && autoIncImport) {
                continue;
            }
            if (fieldInfo == tableInfo.getStructureField()) {
                String mol = new String(record.getMolFile());
                fieldInfo.setValue(dbType, mol, fieldInfo.getType());
            } else {
                for (int i = 0; i < record.getFieldCount(); i++) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine(String.format("Setting field: %s, type: %d, typeName: %s, value: %s", fieldInfo.getName(),
                                fieldInfo.getType(), fieldInfo.getTypeName(), fieldInfo.getValue()));
                    }
                    FieldData field = record.getField(i);
                    // Matching uses the file-side name from getOtherName, not the column name.
                    if (field.getName().equals(fieldInfo.getOtherName())) {
                        fieldInfo.setValue(dbType, field.getValue(), fieldInfo.getType());
                        break;
                    }
                }
            }
        }
    }

    private void setUpdateHandler(UpdateHandler uh, TableInfo tableInfo)
            throws UpdateHandlerException, SQLException, MolFormatException {

        // Explicit ids are needed only when the id field is not auto-incremented.
        if (!autoIncImport) {
            try {
                uh.setID((Integer) tableInfo.getIdField().getValue());
            } catch (ClassCastException e) {
                // Handles values that are not Integer instances: for example the string "42" or a
                // Long 42 both go through toString and parse to 42.
                uh.setID(Integer.parseInt(tableInfo.getIdField().getValue().toString()));
            }
        }
        //sets the values of the additional table columns
        for (int i = 0; i < additionalColumns.size(); i++) {
            FieldInfo fieldInfo = additionalColumns.get(i);
            uh.setValueForAdditionalColumn(i + 1, fieldInfo.getValue(), fieldInfo.getType());
        }
    }

    /**
     * Builds additionalColumns and additionalFields in one pass over tableInfo. For example, with
     * connected plain fields name and mw and none reserved, additionalFields becomes "NAME,MW".
     */
    private void initAdditionalColumnsAndFields() {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        additionalColumns = new ArrayList<FieldInfo>();
        for (int i = 0; i < tableInfo.size(); i++) {
            FieldInfo fieldInfo = tableInfo.fieldAt(i);
            String fieldName = fieldInfo.getName().toUpperCase();
            if (FieldInfo.isReservedColumnName(fieldName)) {
                continue;
            }
            if (!fieldInfo.isConnected() || fieldInfo.isChemTermBased()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(fieldName);
            additionalColumns.add(fieldInfo);
        }
        additionalFields = sb.toString();
    }

    /**
     * Imports the structures from the source into the db.
     * @param source the source producer
     * @param progress the progress writer
     * @param tableInfo information about the db columns
     * @param isHaltAtError if <code>true</code> the import will halt at the first error
     * @throws SQLException
     * @throws MolExportException
     * @throws IOException
     * @throws ExecutionException 
     */
    /*
     * @param storeDuplicates if <code>true</code> the id-s of records that were found as duplicates
     * will be stored internally and can be queried with {@link #getDuplicateIDs()}
     * @param storeImported if <code>true</code> the id-s of records that were imported (i.e. were
     * not found as duplicates) will be stored internally and can be queried
     * with {@link #getImportedIDs()}
     * @param setProgressInProgressWriter if <code>true</code> the {@link ProgressWriter#setProgress(int)} method is called after each record with the current record count
     * @return the number of structures actually imported to the db
     */
    public int importFile(ConnectionHandler conh, String tableName,
            InputProducer<?> source,
            ProgressWriter progress, TableInfo tableInfo,
            boolean isHaltAtError,
            int duplicateFilteringOption,
            boolean setChiralFlag,
            boolean allowEmptyStructures,
            boolean printDuplicates,
            boolean printNonDuplicates,
            PrintStream os,
            FileInfo fileInfo,
            boolean doNotImport,
            boolean storeDuplicates,
            boolean storeImported,
            String structureNameField,
            int count,
            boolean setProgressInProgressWriter)
            throws SQLException, MolExportException,
            java.io.IOException, ExecutionException {

        // Stored in fields because createUpdateHandler, setValues and createWorkUnitProcessor read
        // them instead of taking parameters.
        this.conh = conh;
        this.tableName = tableName;
        this.molSource = source;
        this.progressWriter = progress;
        this.tableInfo = tableInfo;

        //######## timing related data
        long timingStart = 0;
        long timingStop = 0;
        if (timing) {
            totalDbTime = 0;
        }

        autoIncImport = tableInfo.getIdField().isAutoIncremented();

        this.progressWriter.setNote(notePrefix);

        // The periodic commits in the loop run only when autocommit is off, so an interval above 1
        // has no effect here.
        if (commitInterval > 1 && conh.getConnection().getAutoCommit() && LOG.isLoggable(Level.WARNING)) {
            LOG.log(Level.WARNING, "commitInterval=" + commitInterval + ", but autocommit is on");
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "commitInterval=" + commitInterval + ", autoCommit=" + conh.getConnection().getAutoCommit());
        }

        MolExporter exporter = null;
        String outFormat = null;
        // The exporter is created only when some records will be printed; the export step relies
        // on it being non-null in exactly those cases.
        if (printDuplicates || printNonDuplicates) { //initialize MolExporter
            outFormat = fileInfo.getFormatString();

            if (outFormat == null) {
                outFormat = "mrv";
            }
            // SMILES-like formats get ":T" and the file's field names joined by ":", so the fields
            // are written too. For example, "smiles" with fields NAME and MW becomes
            // "smiles:TNAME:MW".
            if (outFormat.startsWith("smiles")
                    || outFormat.startsWith("cxsmiles")
                    || outFormat.startsWith("smarts")
                    || outFormat.startsWith("cxsmarts")) {
                StringBuffer fieldBuffer = new StringBuffer();
                fieldBuffer.append(":T");
                List<String> fields = fileInfo.getFieldNames();
                for (int x = 0; x < fields.size(); x++) {
                    if (x > 0) {
                        fieldBuffer.append(":");
                    }
                    fieldBuffer.append(fields.get(x));
                }
                outFormat = outFormat + fieldBuffer.toString();
            }
            try {
                exporter = new MolExporter(os, outFormat);
            } catch (IllegalArgumentException e) {
                throw new MolExportException("Initialized with invalid format", e);
            }
        } //end of init MolExporter

        // Must run before createUpdateHandler, which passes additionalFields to the handler.
        initAdditionalColumnsAndFields();
        // Read once; it decides both the periodic commits and the final commit.
        boolean autoCommit = conh.getConnection().getAutoCommit();

        UpdateHandler uh = createUpdateHandler(isHaltAtError);
        try {
            uh.setSetChiralFlag(setChiralFlag);
            // 0 leaves the handler's own duplicate-filtering setting unchanged.
            if (duplicateFilteringOption != 0) {
                uh.setDuplicateFiltering(duplicateFilteringOption);
            }
            uh.setBatchAllowed(true);
            if (doNotImport) {
                uh.setImportDisabled(true);
            }
            if (structureNameField != null) {
                uh.setStructureNameField(structureNameField);
            }

            // Recreated on each call, so the getters return only IDs from the latest run.
            duplicateIDs = new ArrayList<Integer>();
            importedIDs = new ArrayList<Integer>();

            // Created after uh; the processor calls the factory for worker handlers, which use the
            // same isHaltAtError.
            ConcurrentProcessor wup = createWorkUnitProcessor(isHaltAtError);
            try {
                orderedProcessor.set(wup);
                wup.start();

                //record loop
                Object u;
                UpdateHandler.RowData rd;
                while (!isCanceled() && wup.hasNext()) {
                    try {
                        // -1 means no limit. The check comes before the increment, so with count 5
                        // exactly five records are taken before the loop breaks.
                        if (count != -1 && processed >= count) {
                            break;
                        }
                        // Incremented before getNext, so a record whose conversion throws is still
                        // counted, and error messages use this number.
                        processed++;
                        u = wup.getNext();
                        //molRecord of rd is set in UpdateHandlerAdapter.process
                        rd = (UpdateHandler.RowData) u;
                        if (setProgressInProgressWriter) {
                            progressWriter.setProgress(processed);
                        }
                        // The note is updated for records 1 to 10 and then every tenth record: 11
                        // to 19 are skipped and 20 is shown.
                        if (processed <= 10 || processed % 10 == 0) {
                            this.progressWriter.setNote(notePrefix + processed);
                        }
                        MolRecord record = rd.molRecord;
                        Molecule mol = rd.molecule;

                        if (structureNameField != null) {
                            rd.molName = mol.getName();
                        }
                        LOG.log(Level.FINER, "Processing molecule with name '" + mol.getName() + "'");
                        //###############################################
                        //######## empty structure check ################
                        if (!allowEmptyStructures && mol.getAtomCount() == 0) {
                            //skip the empty structures
                            if (infoStream != null) {
                                infoStream.println("Structure " + processed + " is "
                                        + "an empty structure, skipped.");
                            }
                            empty++;
                            continue;
                        }
                        //###########################################
                        //######## fill table info ################
                        setValues(tableInfo, record);

                    
                        //###########################################
                        //######## set update handler values ################

                        setUpdateHandler(uh, tableInfo);

                        //###########################################
                        //######## import mol in db ################
                        uh.setRowData(rd);
                        boolean cannotImport = false;
                        if (timing) {
                            timingStart = System.currentTimeMillis();
                        }
                        // A negative result means a duplicate of an existing row: for example, -17
                        // means cd_id 17 already exists. A non-negative result counts as an import
                        // and is stored as an imported ID when storeImported is set.
                        int dupID = uh.execute(storeImported);
                        if (timing) {
                            timingStop = System.currentTimeMillis();
                            totalDbTime += timingStop - timingStart;
                        }
                        if (dupID < 0) {
                            dupID = -dupID;
                            duplicates++;
                            String errorString = "Structure " + processed + " already exists"
                                    + " (cd_id=" + dupID + ")";
                            if (storeDuplicates) {
                                this.duplicateIDs.add(dupID);
                            }
                            cannotImport = true;
                            if (infoStream != null) {
                                infoStream.println(errorString);
                            }
                        } else { //imported
                            if (storeImported) {
                                this.importedIDs.add(dupID);
                            }
                            ++imported;
                        }

                        // Commits every commitInterval imports: with 100, at 100, 200 and so on.
                        // Because the check runs after every record, a duplicate that leaves
                        // imported at a multiple of the interval triggers another commit, and so
                        // does a first-record duplicate while imported is still 0.
                        if (!autoCommit && commitInterval > 0 && imported % commitInterval == 0) {
                            uh.saveUpdateLogs();
                            conh.getConnection().commit();
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.log(Level.FINER, "Committed at 'imported'=" + imported);
                            }
                        }

                        //############################################
                        //###### do the export #######################
                        if ((printDuplicates && cannotImport) || (printNonDuplicates && !cannotImport)) {
                            Molecule molToPrint = MolImporter.importMol(record.getMolFile());
                            MRecord mrec = record.getMRecord();
                            MPropertyContainer props = mrec.getPropertyContainer();
                            String keys[] = props.getKeys();
                            for (int x = 0; x < keys.length; x++) {
                                String key = keys[x];
                                Object value = props.getObject(key);
                                molToPrint.setPropertyObject(key, value);
                            }
                            exporter.write(molToPrint);
                        }
                    } //end of try block in record loop
                    catch (Exception e) {
                        System.err.println("Error in molecule " + processed + "\nThe message of the exception is: ");
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        if (infoStream != null && infoStream != System.err) {
                            infoStream.println("Error in molecule " + processed + "\nThe message of the exception is: ");
                            infoStream.println(e.getMessage());
                        }
                        if (isHaltAtError) {
                            if (infoStream != null && infoStream != System.err) {
                                e.printStackTrace(infoStream);
                            }
                            LOG.log(Level.WARNING, "Unexpected error during DB import", e);
                            throw new TransferException("Unexpected error during DB import: " + e.getMessage(), e);
                        } else {
                            LOG.log(Level.WARNING, "Unexpected error during DB import", e);
                        }
                    } //end of catch block in record loop
                } //end of record loop

                if (isCanceled()) {
                    // Stops the processor's outstanding work when the loop ended through
                    // cancellation.
                    wup.cancel();
                }
                // Commits the rows left over since the last periodic commit.
                if (!autoCommit) {
                    uh.saveUpdateLogs();
                    conh.getConnection().commit();
                }
            } //end of try block
            catch (Exception e) {
                throw new ExecutionException(e);
            } finally {
                try {
                    // Waits without a practical time limit. An exception thrown here when halting
                    // replaces any exception already in flight from the try block.
                    wup.cleanup(Long.MAX_VALUE);
                } catch (Exception e) {
                    if (isHaltAtError) {
                        throw new ExecutionException(e);
                    }
                }
            } //end of finally block
        } //end of outer finally block
        finally {
            // Runs on every exit path, so the exporter, the main handler and the progress writer
            // are closed even after an error.
            if (exporter != null) {
                exporter.close();
            }
            uh.close();
            progressWriter.close();
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER,
                        "processed=" + processed + ", duplicates=" + duplicates + ", imported=" + imported);
            }
        }
        // Counts only rows actually executed as non-duplicates, not empty, duplicate or failed
        // records.
        return imported;
    }

    private ConcurrentProcessor createWorkUnitProcessor(final boolean isHaltOnError) {
        // The processor calls this factory for each work unit, and each call builds a fresh
        // UpdateHandler.
        WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
            @Override
            public WorkUnit createWorkUnit() throws Exception {
                return new UpdateHandlerAdapter(createUpdateHandler(isHaltOnError));
            }
        };

        return ConcurrentProcessors.create(resultOrder, molSource, workUnitFactory);
    }

    @Override
    public void cancel() {
        if (LOG.isLoggable(Level.FINER)) {
            // The Exception is created only so the log shows the stack of the caller that
            // cancelled.
            LOG.log(Level.FINER, "canceled at: ", new Exception());
        }
        cancelled = true;
    }

    public List<Integer> getDuplicateIDs() {
        return duplicateIDs;
    }

    public List<Integer> getImportedIDs() {
        return importedIDs;
    }

    public int getDuplicates() {
        return duplicates;
    }

    public int getEmpty() {
        return empty;
    }

    public int getProcessed() {
        return processed;
    }

    public int getImported() {
        return imported;
    }

    @Override
    public boolean isCanceled() {
        // True if either the progress writer or cancel() requested a stop.
        boolean retval = progressWriter.isCanceled() || cancelled;
        if (LOG.isLoggable(Level.FINER)) {
            if (retval) {
                LOG.log(Level.FINER,
                        "progressWriter.isCancelled()=" + progressWriter.isCanceled() + ", this.cancelled=" + cancelled);

            }
        }
        return retval;
    }

    /**
     * Rejects values below 1, so 0, the value meaning no periodic commits, can only come from
     * never calling this.
     */
    public void setCommitInterval(long commitInterval) {
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }

    public static void checkCommitInterval(long commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException("Commit interval must be greater than zero");
        }
    }

    public boolean isTiming() {
        return timing;
    }

    public void setTiming(boolean timing) {
        this.timing = timing;
    }

    public long getTotalDbTime() {
        return totalDbTime;
    }

    public int getResultOrder() {
        return resultOrder;
    }

    /**
     * Only 0 and 1 are accepted, since the value goes straight to ConcurrentProcessors.create.
     */
    public void setResultOrder(int rowOrderPolicy) {
        switch (rowOrderPolicy) {
            case 0:
            case 1:
                this.resultOrder = rowOrderPolicy;
                break;
            default:
                throw new IllegalArgumentException("Row order policy: " + rowOrderPolicy);
        }
    }
}
