/*
 * A table scan whose hits come straight from a QueryHandler, one batch per getNextHits0 call.
 * Disposing it disposes the remote task, may cache the handler's extra search information under
 * the scan id, and finally disposes the handler.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.util.CxOptions;

import java.io.IOException;

public class SearchScan extends TableScanBaseImpl {

    private QueryHandler queryHandler;

    public SearchScan(QueryHandler queryHandler,
            TableScanInfo tableScanInfo) throws IOException {

        super(tableScanInfo);
        this.queryHandler = queryHandler;

    }

    @Override
    protected byte[][] getNextHits0() throws Exception {

        return queryHandler.getNextHits();

    }

    @Override
    public void dispose() throws Exception {

        try {

            super.dispose();

        } finally {

            try {

                CxOptions cxOptions = getCxOptions();
                // Extra information is cached only when the options contain a usrOpId value; it is
                // stored under getId(), so SearchExInfo.remove with that id retrieves it.
                if (cxOptions.getStringValue("usrOpId") != null) {

                    SearchExInfo.cache(
                            getId(),
                            queryHandler.createSearchExInfo());

                }

            } finally {

                // Runs last and even if caching throws, because createSearchExInfo must read from
                // the handler before it is disposed.
                queryHandler.dispose();

            }

        }

    }

    @Override
    public Long getMemoryUsage() throws Exception {

        // A null handler reports zero memory rather than null.
        if (queryHandler == null) {

            return new Long(0);

        }

        return queryHandler.getMemoryUsage();

    }

}
