/*
 * Remote reaction interface: react takes reactant, reagents, query, flags, session info and a
 * product limit, returning a remote ReactProducts to read from; reactSimple returns one string.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcReact extends Remote {

    ReactProducts react(InputData reactant, InputData[] reagent, String rSearchQuery, boolean asAtomMappings, boolean map, SessionInfo sessionInfo, int maxProducts) throws RemoteException;
    String reactSimple(InputData reactant, InputData[] reagent, String rSearchQuery, boolean asMappedMol, SessionInfo sessionInfo) throws RemoteException;
}
