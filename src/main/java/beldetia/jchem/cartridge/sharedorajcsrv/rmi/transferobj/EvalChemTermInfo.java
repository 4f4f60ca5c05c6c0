/*
 * Carries a table scan description together with a set of evaluation options across the remote
 * boundary. The constructor lets the parent fill every index, session, predicate and option field
 * from the descriptor, then stores the evaluation options.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

import java.sql.SQLException;

public class EvalChemTermInfo extends TableScanInfo {
    private InputData evalOptions;
    
    public EvalChemTermInfo(long scanId, JccIndexDescriptor idesc, 
            SessionInfo userInfo, String userAssignedOpId, int threadCount, 
            PredicateInfo predicateInfo, InputData evalOptions, String options) throws SQLException {
        super(scanId, idesc, userInfo, userAssignedOpId, threadCount, predicateInfo, options);
        this.evalOptions = evalOptions;
    }

    public InputData getEvalOptions() {
        return evalOptions;
    }
    
    /**
     * Wraps the parent's text, already labelled TableScanInfo, inside this class's name and
     * appends the evaluation options.
     */
    public String toString() {
        return getClass().getName() + "[" + super.toString() + ", evalOptions=" + evalOptions + "]";
    }
    
}
