package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of the JchemSearch service.
 *
 */
public interface JChemSearch extends Remote {

    // hit search ------------------------------------------------------------------------------

    /**
     * Executes a search and returns a scan of the hit rowids.
     * @param si the {@link SearchInfo} object wrapping input parameters.
     * @return {@link TableScan} object that iterates returned rowids.
     * @throws RemoteException
     */
    TableScan search(SearchInfo si) throws RemoteException;

    /**
     * Returns the number of hits for the given search.
     * @throws RemoteException
     */
    int getHitCount(SearchInfo si) throws RemoteException;

    /**
     * @param si the search parameters.
     * @return the long integer representing the map key.
     */
    long searchReturnSearchId(SearchInfo si) throws RemoteException;


    /**
     * Disposes one specific search result.
     * @param searchId the search's unique id, could be gained with searchReturnSearchId().
     */
    void disposeSearch(Long searchId) throws RemoteException;

    /**
     * getNextHits()
     * @param searchId
     * @return the next hits for the specified searchId.
     * @throws RemoteException
     */
    byte[][] getNextHits(Long searchId) throws RemoteException;

    /**
     * Takes the searchId returned by searchReturnSearchId.
     */
    SearchExecInfo getSearchExecInfo(Long searchId) throws RemoteException;

    // color & align ------------------------------------------------------------------------------

    /**
     * Return array contains colored panels decomposed for search results and
     * highlighting bitmaps for atoms and bonds.
     * @param si the search parameters.
     * @param options for coloring hits
     * @param alignOpt for aligning hits
     * @return array contains colored panels 
     * @throws RemoteException
     */
    String[] hitColorAndAlign(SearchInfo si,
                              String options, String alignOpt) throws RemoteException;
}
