package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's EvalTableScanner service.
 *
 *
 *
 */
public interface EvalTableScanner extends Remote {
   /**
    * Returns a scan, which produces rowids of the scanned table
    * @param scanInfo
    * @param fetchSize
    * @return {@code TableScan} containing ROWIDs
    * @throws RemoteException
    */
   TableScan scan(TableScanInfo scanInfo, int fetchSize) throws RemoteException;

   /**
    * Gets hit count
    * @param scanInfo Information to identify the table and the search execution
    * @return The number of hits
    * @throws RemoteException
    */
   int getHitCount(EvalChemTermInfo scanInfo) throws RemoteException;
}
