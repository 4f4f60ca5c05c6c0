/*
 * Node-side remote endpoint that builds index rows through one ConcurrentRowDataBuilder held by
 * this instance. A caller first calls createRowDataCreator to get an int id. It then passes that
 * id to insertIndexEntryData or getIndexEntryData once per structure, and finally calls
 * deleteRowDataCreator to release the creator and receive its IndexingErrorHandler. Ids are
 * resolved only by this instance's builder. Every method sends any exception to
 * RmiExceptionHandler and returns a sentinel (-1 or null) if that handler returns normally.
 */
package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ConcurrentRowDataBuilder;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeIndexDataImpl implements NodeIndexData {

    private static final Logger logger = Logger.getLogger(
            NodeIndexDataImpl.class.getName());

    /**
     * Owns every row data creator this endpoint creates, keyed by the int ids it hands out; all
     * four methods route through it, so a creator made here cannot be reached through another
     * NodeIndexDataImpl instance.
     */
    private final ConcurrentRowDataBuilder crdb = new ConcurrentRowDataBuilder();

    @Override
    public int createRowDataCreator(IndexingInfo ii, UpdateHandlerMetaData updateHandlerMetaData,
            StructureRecord emptyStructureRecord, boolean compressingAllowed,
            boolean inserting, boolean emptyStructuresAllowed, boolean ignoreCTErrors, boolean chemTermCalcNeeded) throws RemoteException {
        try {
            // The FINEST check keeps the string concatenation out of the normal path, since the
            // message is only built when that level is enabled.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "create row data creator on node called, tableName=" +
                        ii.getBaseSchemaName() + "." + ii.getBaseTableName());
            }
            // The last argument is fixed to false here and is not exposed through the remote
            // interface, so remote callers cannot choose it.
            int id = crdb.createRowDataCreator(ii,
                    updateHandlerMetaData,
                    emptyStructureRecord,
                    compressingAllowed,
                    inserting,
                    emptyStructuresAllowed,
                    ignoreCTErrors,
                    chemTermCalcNeeded,
                    false);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "create row data creator on node returned, tableName=" +
                        ii.getBaseSchemaName() + "." + ii.getBaseTableName() + ", id=" + id);
            }
            return id;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            // Reached only if handleError returns instead of throwing; -1 is not a valid creator
            // id, so callers must not pass it to the other methods.
            return -1;
        }
    }

    @Override
    public StructureRecord insertIndexEntryData(int id, long cdId, String rowid, InputData structure, boolean isStructureRecordNeeded) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "insert index entry data on node called, id=" + id + ", structure length=" +
                        (structure == null ? "null" : structure) +
                        ", cdId=" + cdId + ", rowid=" + rowid);
            }
            // The entry is loaded for the creator named by id, with the row identified by both
            // cdId and rowid; this work happens whether or not the record is wanted.
            StructureRecord sr = crdb.loadIndexEntryData(id, cdId, rowid, structure);
            // Dropping the record only changes what is returned, so it is not serialized back to
            // the remote caller; the load above has already taken effect.
            if (!isStructureRecordNeeded) {
                sr = null;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "insert index entry data on node returned, id=" + id + ", structure length=" +
                        (structure == null ? "null" : structure) +
                        ", cdId=" + cdId + ", rowid=" + rowid +
                        ", structureRecord=" + sr);
            }
            return sr;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    @Override
    public IndexEntryData getIndexEntryData(int id, InputData structure, boolean isStructureRecordNeeded) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "get index entry data on node called, id=" + id + ", structure length=" +
                        (structure == null ? "null" : structure) +
                        ", isStructurteRecordNeeded=" + isStructureRecordNeeded);
            }
            IndexEntryData ied = crdb.getIndexEntryData(id, structure);
            if (!isStructureRecordNeeded) {
                // The record is cleared in place on the returned object, so row data, error
                // messages and the invalid flag still reach the caller while the structure record
                // does not.
                ied.setStructureRecord(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "get index entry data on node returned, id=" + id + ", structure length=" +
                        (structure == null ? "null" : structure) + 
                        ", structure record" + ied.getStructureRecord() +
                        ", " + "row data=" + ied.getRowData() + 
                        "error messages length=" + (ied.getErrorMessages() == null ? "null" : ied.getErrorMessages().length) +
                        ", invalid=" + ied.isInvalid());
            }
            return ied;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    @Override
    public IndexingErrorHandler deleteRowDataCreator(int id) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "delete row data creator on node called, id=" + id);
            }
            // Ends the lifecycle begun by createRowDataCreator and hands back the error handler
            // the builder reports for that creator.
            IndexingErrorHandler indexingErrorHandler = crdb.deleteRowDataCreator(id);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "delete row data creator on node returned, id=" + id);
            }
            return indexingErrorHandler;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }
    
}
