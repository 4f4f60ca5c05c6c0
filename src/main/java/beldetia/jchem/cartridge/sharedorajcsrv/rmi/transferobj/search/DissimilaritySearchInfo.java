/*
 * Carries a dissimilarity search request as its own type while holding exactly the same state as
 * SearchInfo; both constructors only delegate to the superclass, so any field or rule added to
 * SearchInfo applies here unchanged.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.sql.SQLException;

public class DissimilaritySearchInfo extends SearchInfo {
    /**
     * Passes every argument straight to the SearchInfo constructor in the same order, so an
     * SQLException thrown by the superclass chain propagates to the caller.
     */
    public DissimilaritySearchInfo(final long scanId,
                                   final JccIndexDescriptor idesc,
                                   final SessionInfo userInfo,
                                   final String userAssignedOpId,
                                   final int threadCount,
                                   final PredicateInfo predicateInfo,
                                   final InputData query,
                                   final String jccOperator,
                                   final String searchOptions,
                                   final boolean earlyResults,
                                   final Long profileId) throws SQLException {
        super(scanId,
              idesc,
              userInfo,
              userAssignedOpId,
              threadCount,
              predicateInfo,
              query,
              jccOperator,
              searchOptions,
              earlyResults, profileId);
    }

    /**
     * The no-argument form leaves all inherited fields at their defaults.
     */
    public DissimilaritySearchInfo() {
    }
}
