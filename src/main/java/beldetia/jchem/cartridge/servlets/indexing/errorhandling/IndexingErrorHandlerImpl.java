/*
 * Handles failures of single rows during indexing, either stopping the indexing or counting and
 * recording them. handleError first rejects SQL errors as transient, then counts the error and, in
 * mode "y", throws it, or otherwise passes it to IndexErrorTableSupport.addError.
 * handleIndexEntryDataErrors does the same counting and recording for messages already attached to
 * an IndexEntryData, which createIndexEntryData fills when structure conversion fails and halting
 * is off. The error count is shared across these paths and across merged sub-handlers, and
 * checkDeferredErrors, called after processing, turns a non-zero count into an IndexingException
 * in mode "n".
 */
package beldetia.jchem.cartridge.servlets.indexing.errorhandling;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.IndexingException;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntryDataImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerRowDataException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Error handling methods for indexing with a logging or non-stop mode
 */

public class IndexingErrorHandlerImpl implements IndexingErrorHandler, IndexingConstants {

    static final Logger logger = Logger.getLogger(IndexingErrorHandlerImpl.class.getName());
    /**
     * Checked with isAssignableFrom, so any subclass of SQLException is treated as transient too.
     */
    private static final Class<?>[] TRANSIENT_ERRORS = new Class<?>[]{SQLException.class};
    private IndexingInfo indexingInfo;
    /**
     * An AtomicLong keeps increments from concurrent callers and merges from being lost.
     */
    private AtomicLong errorCount = new AtomicLong();

    public IndexingErrorHandlerImpl(IndexingInfo indexingInfo) {
        this.indexingInfo = indexingInfo;
    }

    @Override
    public void handleError(String rowid, InputData structure, Throwable error) throws StructureFormatException, DuplicateStructureException {
        // Runs before counting, so transient errors never add to errorCount and are never written
        // to the error table.
        checkTransientErrors(error);

        errorCount.incrementAndGet();
        String unwrappedErrorMessage = unwrapMessage(error);

        String message = constructErrorMessage(rowid, structure, unwrappedErrorMessage);

        // Mode "y" stops on the first error: MolFormatException becomes StructureFormatException,
        // duplicates are rethrown with the row's message, and anything else is wrapped in a
        // RuntimeException.
        if (IndexingErrorHandlingOptions.is(indexingInfo, "y")) {
            if (error instanceof MolFormatException) {
                throw new StructureFormatException(error);
            }
            if (error instanceof DuplicateStructureException) {
                throw new DuplicateStructureException(message);
            }
            throw new RuntimeException(message, error);
        } else {
            // In every other mode the error is logged and, when table logging applies, inserted
            // into the error table, and processing continues.
            IndexErrorTableSupport.addError(this.indexingInfo, rowid, message, logger);
        }
    }

    /**
     * Some error types (SQL exceptions) are handled as transient: they are rethrown as a runtime error that should not
     * be recovered.
     * 
     * @param error the exception to check.
     */
    private void checkTransientErrors(Throwable error) {
        for (Class<?> c : TRANSIENT_ERRORS) {
            if (c.isAssignableFrom(error.getClass())) {
                throw new RuntimeException("Transient error: " + error.getMessage(), error);
            }
        }
    }

    private String constructErrorMessage(String rowid, InputData structure, String unwrappedErrorMessage) {
        // Example: rowid "AAAB", an IllegalStateException with message "bad" and a null structure
        // give "Error while processing ROWID=AAAB: java.lang.IllegalStateException: bad, <null>".
        return "Error while processing ROWID=" + rowid + ": " + unwrappedErrorMessage + ", "
                + (structure == null ? ("<null>") : structure);
    }

    public static String unwrapMessage(Throwable error) {
        // The exception's class name is always included; ": message" is appended only when a
        // message exists.
        return error.getClass().getName() + (error.getMessage() == null ? "" : (": " + error.getMessage()));
    }

    @Override
    public void checkDeferredErrors() throws IndexingException {
        // Only mode "n" defers failure to the end; with three recorded errors the message starts
        // "3 structure(s) could not be indexed.".
        if (IndexingErrorHandlingOptions.is(indexingInfo, "n") && errorCount.get() > 0) {
            String errorMsg = new StringBuilder().append(this.errorCount).append(" structure(s) could not be indexed. ")
                    .append("Please, check the JChem Server logs.").toString();
            throw new IndexingException(errorMsg);
        }
    }

    /**
     * Counts and logs each error message of the given index entry data.
     * 
     * @param rowid
     * @param indexEntryData
     * @return the given index entry data
     * @throws DuplicateStructureException
     * @throws StructureFormatException
     * @throws UpdateHandlerException
     * @throws StructureRecordMakerException
     * @throws MolFormatException
     */
    @Override
    public IndexEntryData handleIndexEntryDataErrors(String rowid, IndexEntryData indexEntryData) throws StructureFormatException,
            DuplicateStructureException, MolFormatException, UpdateHandlerException, StructureRecordMakerException {

        // A null message array gives no iterations; each message counts as one error and is
        // recorded separately under the same rowid.
        for (int ix = 0; indexEntryData.getErrorMessages() != null && ix < indexEntryData.getErrorMessages().length; ix++) {

            this.errorCount.incrementAndGet();
            IndexErrorTableSupport.addError(this.indexingInfo, rowid, indexEntryData.getErrorMessages()[ix], logger);

        }

        return indexEntryData;
    }

    public static IndexEntryData createIndexEntryData(InputData struct, RowDataCreator rdc, boolean haltOnError) throws UpdateHandlerException,
            StructureRecordMakerException {

        IndexEntryData indexData = new IndexEntryDataImpl();
        try {
            RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdc.getRowData(struct);
            indexData.setRowData(rowDataWithStructureRecord.getRowData());
            indexData.setStructureRecord(rowDataWithStructureRecord.getStructureRecord());
        } catch (Exception e) {
            // With halting on, the conversion failure is wrapped and thrown, and nothing is
            // recorded in indexData.
            if (haltOnError) {
                throw new UpdateHandlerException(e);
            } else {
                // The single message is the conversion failure's own message, and the entry is
                // marked invalid so it can be stored with empty row data instead of being skipped.
                indexData.setErrorMessages(new String[]{e.getMessage()});
                indexData.setInvalid(true);
                try {
                    RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdc.getEmptyRowData();
                    indexData.setRowData(rowDataWithStructureRecord.getRowData());
                    indexData.setStructureRecord(rowDataWithStructureRecord.getStructureRecord());
                } catch (StructureRecordMakerException structureRecordMakerException) {
                    // When even empty row data cannot be built, row data is derived from the
                    // partial structure record carried by the exception.
                    try {
                        indexData.setRowData(RowDataCreator.convertToRowData(structureRecordMakerException.getStructureRecord(), rdc.getStructureRecordMaker(), struct));
                        indexData.setStructureRecord(structureRecordMakerException.getStructureRecord());
                        APIEvolutionSupport.throwUpdateHandlerRowDataException(structureRecordMakerException, indexData.getRowData());
                    } catch (UpdateHandlerRowDataException uhRowDataException) {
                        // fillErrorMessages is false, so the message set from the original failure
                        // stays in place; only the row data is replaced.
                        return handleUpdateHandlerRowDataException(uhRowDataException, indexData, false);
                    } catch (UnsupportedEncodingException e1) {
                        // The wrapped exception is the original conversion failure, not the
                        // encoding error.
                        throw new UpdateHandlerException(e);
                    }
                }
            }
        }

        return indexData;
    }

    private static IndexEntryData handleUpdateHandlerRowDataException(UpdateHandlerRowDataException uhRowDataException, IndexEntryData indexData, boolean fillErrorMessages)
            throws UpdateHandlerRowDataException {
        // Without row data there is nothing to store, so the exception is rethrown to the caller.
        if (uhRowDataException.getRowData() == null) {
            throw uhRowDataException;
        } else {
            indexData.setRowData(uhRowDataException.getRowData());
            if (fillErrorMessages) {
                Throwable cause = uhRowDataException.getCause();
                if (cause instanceof StructureRecordMakerException) {
                    StructureRecordMakerException srme = (StructureRecordMakerException) cause;
                    indexData.setErrorMessages(createErrorStrings(srme));
                }
                // Falls back to the exception's own message when the cause gave no error strings,
                // so an entry never ends up with an empty message list here.
                if ((indexData.getErrorMessages() == null) || (indexData.getErrorMessages().length == 0)) {
                    indexData.setErrorMessages(new String[]{uhRowDataException.getMessage()});
                }
            }
        }
        return indexData;
    }

    public static String[] createErrorStrings(StructureRecordMakerException srme) {
        if (srme == null) {
            return null;
        }
        List<String> errorMessages = new ArrayList<String>();
        // CT errors come before MD errors, each turned into "class: message" form; when both maps
        // are empty the result is a zero-length array.
        for (Throwable error : srme.getCtErrors().values()) {
            errorMessages.add(unwrapMessage(error));
        }
        for (Throwable error : srme.getMdErrors().values()) {
            errorMessages.add(unwrapMessage(error));
        }

        return errorMessages.toArray(new String[errorMessages.size()]);
    }

    @Override
    public void mergeDeferredErrors(IndexingErrorHandler subErrorHandler) throws IndexingException {
        if (subErrorHandler != null) {
            // Adds the sub-handler's count so checkDeferredErrors on this handler reports errors
            // from all merged handlers; a null sub-handler is ignored.
            this.errorCount.addAndGet(subErrorHandler.getErrorCount());
        }
    }

    @Override
    public long getErrorCount() {
        return this.errorCount.get();
    }

}
