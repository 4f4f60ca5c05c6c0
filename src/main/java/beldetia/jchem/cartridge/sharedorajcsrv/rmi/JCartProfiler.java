/*
 * Remote profiling interface. By the signatures, startSearchProfiling yields a long id, and
 * stopSearchProfiling and getSearchProfile take a Long profile id. stopSearchProfiling also takes
 * an OraSearchProfile, and getSearchProfile returns a SearchProfile that holds one. Two further
 * methods build HostEnv and JcsrvHost records.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.profiling.HostEnv;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.JcsrvHost;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.SearchProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JCartProfiler extends Remote {
    long startSearchProfiling() throws RemoteException;

    void stopSearchProfiling(Long profileId, OraSearchProfile oraSearchProfile) throws RemoteException;

    SearchProfile getSearchProfile(Long profileId) throws RemoteException;

    HostEnv createHostEnv() throws RemoteException;

    JcsrvHost createJcsrvHost() throws RemoteException;
}
