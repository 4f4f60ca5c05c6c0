package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The indexing service of a search node: the node computes index rows for structures sent to
 * it, with a row data creator set up once per indexing operation and identified by a number.
 */
public interface NodeIndexData extends Remote {

    /** Sets up a row data creator for an indexing operation; returns its id. */
    int createRowDataCreator(IndexingInfo ii, UpdateHandlerMetaData updateHandlerMetaData,
            StructureRecord emptyStructureRecord, boolean compressingAllowed, boolean inserting,
            boolean emptyStructuresAllowed, boolean ignoreCTErrors, boolean chemTermCalcNeeded)
            throws RemoteException;

    /** Computes and inserts the index row of one structure; returns its structure record if asked. */
    StructureRecord insertIndexEntryData(int id, long cdId, String rowid, InputData structure,
            boolean isStructureRecordNeeded) throws RemoteException;

    /** Computes the index data of one structure. */
    IndexEntryData getIndexEntryData(int id, InputData structure, boolean isStructureRecordNeeded)
            throws RemoteException;

    /** Drops a row data creator; returns the error handler with the errors it collected. */
    IndexingErrorHandler deleteRowDataCreator(int id) throws RemoteException;
}
