package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Search service.
 * 
 */
public interface MolSearch extends Remote {

   /**
    * The method compares a molecule with an existing one.
    *
    * @param psParams the search parameters
    *
    * @throws RemoteException
    * 
    * @return {@code boolean} true if the molecules match
    */
   boolean search(final MolSearchParams psParams)
   throws RemoteException;

   /** Returns the number of matches for the given search parameters. */
   int matchCount(final MolSearchParams psParams)
   throws RemoteException;
}
