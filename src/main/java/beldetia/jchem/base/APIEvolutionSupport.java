/*
 * Static helpers that never return normally and always throw, so a caller can write "return
 * throwSQLException(e);" in a method of any return type T. The two throwSQLException overloads
 * unwrap a SQLException cause and rethrow it unchanged, and otherwise convert the failure to a
 * RuntimeException. throwUpdateHandlerRowDataException instead always throws an
 * UpdateHandlerRowDataException carrying the given row data.
 */
package beldetia.jchem.base;

import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerRowDataException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support class for easing API evolution.
 */
public class APIEvolutionSupport {
    private static final Logger LOGGER = Logger.getLogger(APIEvolutionSupport.class.getName());

    /**
     * With no cause, the persistence exception itself is wrapped. A SQLException cause is rethrown
     * as is, so the wrapper survives only in the FINE log. Any other cause is wrapped directly,
     * and pE is dropped.
     */
    public static <T> T throwSQLException(PersistenceException pE) throws SQLException {
        Throwable cause = pE.getCause();
        if (cause == null) {
            throw new RuntimeException(pE);
        }
        else if (cause != null && (cause instanceof SQLException)) {
            String persistMessage = pE.getMessage();
            // The message is logged with the SQLException as its throwable only when both a
            // message exists and FINE is enabled.
            if (persistMessage != null && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, persistMessage, cause);
            }
            throw (SQLException) cause;
        }
        else {
            throw new RuntimeException(cause);
        }
    }

    /**
     * Same three-way dispatch as the PersistenceException overload, applied to the record maker
     * exception.
     */
    public static <T>  T throwSQLException(StructureRecordMakerException srmE) throws SQLException {
        Throwable cause = srmE.getCause();
        if (cause == null) {
            throw new RuntimeException(srmE);
        }
        else if (cause != null && (cause instanceof SQLException)) {
            String persistMessage = srmE.getMessage();
            if (persistMessage != null && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, persistMessage, cause);
            }
            throw (SQLException) cause;
        }
        else {
            throw new RuntimeException(cause);
        }
    }

    /**
     * Whether or not srmE has a cause, srmE becomes the cause of the thrown exception and rowData
     * is attached. Its message is passed on only when it is non-null.
     */
    public static <T>  T throwUpdateHandlerRowDataException(StructureRecordMakerException srmE, UpdateHandler.RowData rowData)
            throws UpdateHandlerException {

        String baseMessage = srmE.getMessage();
        Throwable cause = srmE.getCause();
        if (cause == null) {
            if (baseMessage == null) {
                throw new UpdateHandlerRowDataException(rowData, srmE);
            }
            else {
                throw new UpdateHandlerRowDataException(baseMessage, rowData, srmE);
            }
        }
        else {
            if (baseMessage == null) {
                throw new UpdateHandlerRowDataException(rowData, srmE);
            }
            else {
                throw new UpdateHandlerRowDataException(baseMessage, rowData, srmE);
            }
        }
    }
}
