package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;

/**
 * Runs one structure search of the cartridge and hands out its hits in chunks.
 */
public interface QueryHandler {

    /** Starts the search; in progressive mode it returns at once and runs in the background. */
    void start() throws Exception;

    /** The next chunk of hits (row ids), or null when there are no more. */
    byte[][] getNextHits() throws Exception;

    /** Stops the search and waits for it to end. */
    void dispose() throws Exception;

    /** Statistics of the search (screening counts, time). */
    SearchExInfo createSearchExInfo() throws Exception;

    /** Estimated memory held by the search's results, or null if not known yet. */
    Long getMemoryUsage();
}
