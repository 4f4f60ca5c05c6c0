/*
 * Describes an index statistics request; it adds no fields and always passes a thread count of
 * zero to the parent.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.sql.SQLException;

public class FetchIndexStats extends TableOpInfo {

    public FetchIndexStats(JccIndexDescriptor idxDesc, SessionInfo userInfo, String userAssignedId) throws SQLException {
        super(idxDesc, userInfo, userAssignedId, 0);
    }
    
}
