package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Common part of the operations on an existing domain index (ALTER INDEX ... PARAMETERS and
 * ALTER INDEX ... REBUILD): they build index data the way index creation does, on an index
 * table that exists already.
 */
public abstract class AlterIndexBase extends CreateIndex {

    public AlterIndexBase(AlterIndexInfo ii) throws IOException {
        super(ii);
    }

    public AlterIndexBase(IndexRebuildInfo ii) throws IOException {
        super(ii);
    }

    /**
     * Whether the operation asks for another error handling mode than the one the index was
     * built with (an index without a stored mode has the default mode). Indexes are rebuilt when
     * the mode changes, as the invalid rows were handled according to the old mode.
     */
    protected boolean isErrorHandlingModeChanging(Connection connection)
            throws SQLException, NoSuchJccIndexException {
        String wanted = getIndexingInfo().getErrorHandlingMode();
        // No mode requested means the stored one stays, so nothing is changing.
        if (wanted == null) {
            return false;
        }
        JccIndexDescriptor idesc = JccIndexDescriptor.get(new ClientSideSession(connection), getIndexingInfo());
        String current = idesc.getIndexErrorHandlingMode();
        // An index with no stored mode counts as having the default. Asking for the default on it
        // is then no change.
        if (current == null || current.length() == 0) {
            current = IndexingConstants.ERRORHANDLING_MODE_DEFAULT;
        }
        // Modes compare without regard to case, e.g. "NF" equals "nf".
        return !current.equalsIgnoreCase(wanted);
    }
}
