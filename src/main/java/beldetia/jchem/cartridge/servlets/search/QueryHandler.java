package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;

/**
 * Runs one structure search of the cartridge and hands out its hits in chunks. As a
 * {@link Resource} it is listed among the server's tasks and can be killed.
 */
public interface QueryHandler extends Resource {

    /** Starts the search; in progressive mode it returns at once and runs in the background. */
    void start() throws Exception;

    /** The next chunk of hits (row ids), or null when there are no more. */
    byte[][] getNextHits() throws Exception;

    /** Stops the search and waits for it to end. */
    @Override
    void dispose() throws Exception;

    /** Statistics of the search (screening counts, time). */
    SearchExInfo createSearchExInfo() throws Exception;

    /** Estimated memory held by the search's results, or null if not known yet. */
    @Override
    Long getMemoryUsage();
}
