/*
 * Extends the table scan state with what a search needs: the query input, an operator string, an
 * early-results switch and an optional profile id. The scan id, index descriptor, session, thread
 * count, predicate and option string go to TableScanInfo, and this class keeps the rest. The
 * no-argument constructor and the setters allow an instance to be filled field by field, although
 * profileId has no setter and stays null on that path.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

import java.sql.SQLException;

public class SearchInfo extends TableScanInfo {
    private InputData query;
    private String jccOperator;
    private boolean earlyResults;
    private Long profileId;

    public SearchInfo() {
    }

    public SearchInfo(final long scanId,
                      final JccIndexDescriptor idesc,
                      final SessionInfo sessionInfo,
                      final String userAssignedOpId,
                      final int threadCount,
                      final PredicateInfo predicateInfo,
                      final InputData query,
                      final String jccOperator,
                      final String searchOptions,
                      final boolean earlyResults,
                      final Long profileId) throws SQLException {
        // The superclass receives searchOptions as its last argument. The query, operator,
        // earlyResults and profileId are assigned only after super returns, so an SQLException
        // from it means no instance is built.
        super(scanId,
              idesc,
              sessionInfo,
              userAssignedOpId,
              threadCount,
              predicateInfo,
              searchOptions);
        this.query = query;
        this.jccOperator = jccOperator;
        this.earlyResults = earlyResults;
        this.profileId = profileId;
    }

    public InputData getQuery() {
        return query;
    }

    public void setQuery(InputData query) {
        this.query = query;
    }

    public String getJccOperator() {
        return jccOperator;
    }

    public void setJccOperator(String jccOperator) {
        this.jccOperator = jccOperator;
    }

    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }

    @Override
    public String toString() {
        return "SearchInfo[super=" + super.toString() + ", query=" + query +
                ", searchType=" + jccOperator + ",  earlyResults" + earlyResults +
                "]";
    }

    /**
     * Null means no profile id was supplied; the boxed Long is what allows that absence.
     */
    public Long getProfileId() {
        return profileId;
    }
}
