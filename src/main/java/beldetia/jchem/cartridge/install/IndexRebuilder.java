package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Walks over the JChem indexes (jc_idxtype) of the database after a cartridge upgrade and
 * rebuilds them for the new version (ALTER INDEX ... REBUILD with upgradeOnly=y).
 */
public class IndexRebuilder {
    private static final Logger logger = Logger.getLogger(IndexRebuilder.class.getName());

    private final Schema schema;
    /**
     * This is null until the first call to next, which fetches the list once. Later calls continue
     * the same list.
     */
    private Iterator<String[]> indexes;

    /** @param schema the schema (with DBA rights to see all owners' indexes) to work in */
    public IndexRebuilder(Schema schema) {
        this.schema = schema;
    }

    /**
     * The next index (or index partition), or null when all have been seen. Indexes whose
     * description cannot be read are logged and skipped.
     */
    public IdxUpgradeInfo next() throws Exception {
        if (indexes == null) {
            ArrayList<String[]> bad = new ArrayList<String[]>();
            // Indexes that could not be listed properly come back in bad as name and reason. They
            // are only logged.
            indexes = schema.getJcIndexes(bad).iterator();
            for (String[] b : bad) {
                logger.warning("Index " + b[0] + " cannot be upgraded: " + b[1]);
            }
        }
        while (indexes.hasNext()) {
            String[] idx = indexes.next();
            try {
                // Entries have two or three parts. The third, when present, is passed on as the
                // partition.
                JccIndexDescriptor desc = JccIndexDescriptor.get(new ClientSideSession(schema.getConnection(),
                        schema.getJccOwnerName()), idx[0], idx[1], idx.length > 2 ? idx[2] : null);
                // Any nonzero compatibility value means the data must be recalculated, not only
                // upgraded.
                return new IdxUpgradeInfo(desc, desc.getIdxCompatibility() != 0);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Index " + idx[0] + "." + idx[1] + " cannot be upgraded", e);
                }
            }
        }
        return null;
    }

    /** The automatically calculated Chemical Terms of the index. */
    public List<String> getAutoCalcCts(JccIndexDescriptor idxDesc) throws Exception {
        // The array is copied into a new list, so callers can change the list without touching the
        // descriptor's array.
        return new ArrayList<String>(Arrays.asList(idxDesc.getChemTermColumns()));
    }

    /**
     * Rebuilds an index (partition) for the new version.
     *
     * @param idxName schema and name of the index
     * @param partitionName the partition, or null
     * @param skipAutoCalcCt whether the automatically calculated Chemical Terms are kept
     */
    public void rebuildIndex(String idxName, String partitionName, boolean skipAutoCalcCt) throws SQLException {
        // The skipAutoCalcCt option is added only when requested; otherwise it is left out of the
        // parameters.
        String params = "upgradeOnly=y" + (skipAutoCalcCt ? ",skipAutoCalcCt=y" : "");
        // For example, ("S.IDX", "P1", true) gives ALTER INDEX S.IDX REBUILD PARTITION P1
        // PARAMETERS('upgradeOnly=y,skipAutoCalcCt=y').
        String sql = "ALTER INDEX " + idxName + " REBUILD"
                + (partitionName == null ? "" : " PARTITION " + partitionName)
                + " PARAMETERS('" + params + "')";
        if (logger.isLoggable(Level.INFO)) {
            logger.info(sql);
        }
        schema.executeSql(sql);
    }
}
