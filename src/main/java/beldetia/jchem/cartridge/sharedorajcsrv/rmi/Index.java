package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Index service.
 *
 *
 *
 */
public interface Index extends Remote {

   /**
    * Truncates the index of the table specified by the {@link IndexingInfo}.
    * @param tableOpInfo the indexed table.
    * @throws RemoteException
    */
   void truncateIndex(IndexingInfo tableOpInfo) throws RemoteException;

   /**
    * Truncate the shadow table associated with the indexed table.
    * @param tableOpInfo the indexed table.
    * @throws RemoteException
    */
   void truncateUpdateLogTable(IndexingInfo tableOpInfo) throws RemoteException;

   /**
    * Creates index for the table specified by the {@link IndexCreateInfo}.
    * @param idxInfo
    * @return an {@link IndexingTask}
    * @throws RemoteException
    */
   IndexingTask createIndex(IndexCreateInfo idxInfo) throws RemoteException;

   /**
    * Rebuilds index for the table specified by the {@link IndexRebuildInfo}.
    * @param idxInfo
    * @return an {@link IndexingTask}
    * @throws RemoteException
    */
   IndexingTask rebuildIndex(IndexRebuildInfo idxInfo) throws RemoteException;

   /**
    * Alters index of the table specified by the {@link AlterIndexInfo}.
    * @param idxInfo
    * @return an {@link IndexingTask}
    * @throws RemoteException
    */
   IndexingTask alterIndex(AlterIndexInfo idxInfo) throws RemoteException;

   /**
    * Returns the statistics as one String.
    */
   String fetchIndexStats(FetchIndexStats fetchIndexStats) throws RemoteException;

   void deleteAllMolDesc(TableOpInfo opInfo) throws RemoteException;

   // Long operations

   int getLongopStatusSofar(long longopId) throws RemoteException;

   /**
    * Returns a boolean whose meaning is not documented.
    */
   boolean waitForProgressRefresh(long longopId) throws RemoteException;

   /**
    * Frees the long-operation state held for longopId.
    */
   void disposeLongop(long longopId) throws RemoteException;
}
