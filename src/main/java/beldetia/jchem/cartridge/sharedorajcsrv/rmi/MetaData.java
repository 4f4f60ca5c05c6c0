package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * RMI interface of jccrmiserver's MetaData service.
 * 
 *
 *
 *
 */
public interface MetaData extends Remote {
   /**
    * Returns the compatibility of the index with the jchem server.
    * @return the compatibility code
    */
   int idxCompatibility(TableOpInfo tableOpInfo, boolean oraVer) throws RemoteException;

   /**
    * gets metadata descriptor
    * @exception RemoteException
    * @return {@code MdMetaData}
    */
   MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean idxCompatibilityChecked) throws RemoteException;

   /**
    * Gets terms map
    * @param tableOpInfo
    * @return terms String representation and class name pairs
    * @throws RemoteException
    */
   Map<String, String> getChemTermsMap(TableOpInfo tableOpInfo) throws RemoteException;

}
