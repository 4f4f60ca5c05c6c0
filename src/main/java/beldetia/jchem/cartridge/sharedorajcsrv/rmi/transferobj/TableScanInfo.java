/*
 * Extends a table operation description with a scan id, the predicate whose hits the scan returns
 * and a free-form options string. The full constructor lets the parent copy index, session and
 * thread-count data from the descriptor before storing the scan fields.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

import java.sql.SQLException;

/**
 * Transfer Object for carrying the information about a table scan through the
 * RMI boundary.
 */
public class TableScanInfo extends TableOpInfo {

    private long scanId;
    private PredicateInfo predicateInfo;
    private String options;

    /**
     * Leaves every field, inherited ones included, null, false or zero.
     */
    public TableScanInfo() {
    }

    public TableScanInfo(long scanId, JccIndexDescriptor idesc,
            SessionInfo sessionInfo, String userAssignedId, 
            int threadCount, PredicateInfo predicateInfo, String options) throws SQLException {
        // The declared SQLException comes from the parent reading the index descriptor; on failure
        // no scan fields are stored.
        super(idesc, sessionInfo, userAssignedId, threadCount);
        this.scanId = scanId;
        this.predicateInfo = predicateInfo;
        this.options = options;
    }
    
    /**
     * The parent's full field list is embedded, followed by the predicate and options.
     */
    public String toString() {
        return "TableScanInfo["
        + "super=" + super.toString()
        + ", "
        + " predicateInfo=" + predicateInfo
        + ", options=" + options
        + "]";
    }

    
    /**
     * Set only by the full constructor; no setter is declared, so the no-argument constructor
     * yields zero.
     */
    public long getScanId() {
        return scanId;
    }

    /**
     * Gets the information about the predicate, for which hits will be
     * returned.
     */
    public PredicateInfo getPredicateInfo() {
        return predicateInfo;
    }

    public void setPredicateInfo(PredicateInfo predicateInfo) {
        this.predicateInfo = predicateInfo;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }
}
