/*
 * Narrows a list of candidate hits by running a caller-supplied SQL filter query against them in
 * batches and keeping only the candidates the query returns. doPostFilter drains a copy of the
 * candidates through getValues, which turns each batch into an IN list. It collects the returned
 * cd_id integers or, in cartridge mode, rowid byte arrays. The collected ids are sorted and each
 * candidate is binary-searched against them, so the output keeps the input order. A shared stop
 * flag is checked between batches and between candidates.
 */
package beldetia.jchem.base.search.filter;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.impl.filtering.RowIdAcceptor;
import beldetia.jchem.db.FilteringResults;
import beldetia.jchem.db.index.MolIndexEntryID;
import beldetia.jchem.db.sql.QueryResultCollector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PostFilterer {
    public static final int CARTRIDGE_FILTERING_BATCH_SIZE = 350;
    private static final int JCHEMBASE_FILTERING_BATCH_SIZE = 1000;

    /**
     * Removes up to limit entries from the end of the list and returns them as an SQL value list;
     * for cd_ids 5, 7, 9 and limit 2 it returns (9, 7) and leaves 5. Callers must pass a non-empty
     * list, since the trailing-separator trim needs at least one entry.
     */
    private static String getValues(final List<? extends MolIndexEntryID> resultCopy, final int limit, final boolean cartridgeMode) {
        final StringBuilder sb = new StringBuilder();
        sb.append('(');
        for(int i=0; i< limit; i++){
            if(! resultCopy.isEmpty()) {
                final MolIndexEntryID removedElem = resultCopy.remove(resultCopy.size() - 1);
                // In cartridge mode the entry's extra information bytes are quoted as a string
                // literal; otherwise the integer cd_id is written.
                final String stringRepr = cartridgeMode ? "'" + new String(removedElem.getExtraInformation()) + "'" : Integer.toString(removedElem.getCdId());
                sb.append(stringRepr).append(", ");
            } else {
                break;
            }
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append(')');
        return sb.toString();
    }


    public static <T extends MolIndexEntryID> void doPostFilter(final List<T> resultContexts,
            final List<T> filteredResultContextCollector,
            final String filterQueryString,
            final AtomicBoolean isStopRequested,
            final FilteringDBParams filteringDBParams,
            final FilteringResults filteringResults) throws SQLException {
        int cdIdRangeSize = filteringDBParams.cartridgeMode ? JCHEMBASE_FILTERING_BATCH_SIZE : CARTRIDGE_FILTERING_BATCH_SIZE;
        // Works on a linked copy so that batches can be consumed without changing the caller's
        // list.
        List<MolIndexEntryID> resultCopy = new LinkedList<>(resultContexts);
        IntVector filteredResults = new IntVector();
        List<byte[]> filteredRowIdResults   = new ArrayList<>();
        while(!resultCopy.isEmpty() && !isStopRequested.get()){
            String cdIdRange = getValues(resultCopy, cdIdRangeSize, filteringDBParams.cartridgeMode);

            final String fieldName = filteringDBParams.cartridgeMode ? "rowid" : "cd_id";
            final String modQuery = "select fqres."+ fieldName
                    +" from ( " + filterQueryString + " ) fqres where fqres." + fieldName+" in "
                    + cdIdRange;

            if(!filteringDBParams.cartridgeMode) {
                QueryResultCollector.collectSQLQueryIntResults(filteredResults, modQuery, isStopRequested, filteringDBParams);
            } else {
                QueryResultCollector.collectSQLQueryByteArrayResults(filteredRowIdResults, modQuery, isStopRequested, filteringDBParams);
            }

        }
        // Results are handed over before the stop check, so a stopped search still records the ids
        // collected so far.
        if (filteringResults != null) {
            if (! filteringDBParams.cartridgeMode) {
                filteringResults.setFilterVector(filteredResults.clone());
            } else {
                final byte[][] filteredRowIdArray = filteredRowIdResults.toArray(new byte[filteredRowIdResults.size()][]);
                filteringResults.setFilterVectorRowId(filteredRowIdArray);
           }
        }
        if(isStopRequested.get()){
            return;
        }

        if (! filteringDBParams.cartridgeMode) {
            // The binary search below needs this sort; the vector stored above was cloned before
            // sorting.
            filteredResults.sort();

            for(T context : resultContexts){
                if(isStopRequested.get()){
                    return;
                }
                if(filteredResults.indexOfWithBinarySearch(context.getCdId()) >= 0){
                    filteredResultContextCollector.add(context);
                }
            }
        } else {
            Collections.sort(filteredRowIdResults, RowIdAcceptor.ROWID_COMPARATOR);
            for(T context : resultContexts){
                if(isStopRequested.get()){
                    return;
                }
                if(Collections.binarySearch(filteredRowIdResults, context.getExtraInformation(), RowIdAcceptor.ROWID_COMPARATOR) >= 0){
                    filteredResultContextCollector.add(context);
                }
            }
        }
    }
}
