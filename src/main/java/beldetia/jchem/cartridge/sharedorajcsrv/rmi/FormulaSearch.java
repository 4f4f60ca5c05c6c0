package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of jccrmiserver's Search service.
 * 
 */
public interface FormulaSearch extends Remote {
   /**
    * The method recognises a formula and compares it with an existing structure.
    *
    * @param structure the structure to compare with.
    *
    * @param query a chemical formula in a String, e.g.: {@code
    * "C 6 H6"}.
    *
    * @param options a semicolon separated list of option settings
    *
    * @throws RemoteException
    *
    * @return {@code boolean} true if the structure matches the query
    */
   boolean isMatching(String structure, String query, String options)
   throws RemoteException;
}
