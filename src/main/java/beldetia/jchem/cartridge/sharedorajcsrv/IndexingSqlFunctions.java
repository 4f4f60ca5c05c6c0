/*
 * Issues Oracle DDL for index tables through a JcMetaDataFunctions object: creating and dropping
 * two hash-column indexes and creating an update-log sequence. Index and sequence names are built
 * by appending fixed suffixes to the qualified index-table name, so the create, drop and name
 * methods must agree on the same suffixes.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

import java.sql.SQLException;

public abstract class IndexingSqlFunctions {


    /** Name of the global sequence used in the table data indexing */
    public static final String IDXSEQ = "JCHEMIDX_SEQ";
    
    /**
     * The values of Idxtbl_Propertes, IDX_SUBTYPE_PROPKEY
     */
    public static final int IDX_SUBTYPE_FINGERPRINT = 1;


    public static final String IDX_PARAM_DUPFILTER_TAUTOMER  = "tautomerDuplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER      = "duplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";


    /** Possible value for IDX_RP_PROPEERTIES PROPERTY_KEY */
    public static final int IDX_SUBTYPE_STRUCTURE = 0;
    /** Key for IDX_RP_PROPEERTIES PROPERTY_KEY. */
    public static final String IDX_SUBTYPE_PROPKEY = "idxSubType";

    
    /**
     * Drops the index named by table name plus postfix, e.g. "S.T" and "hx" give "DROP INDEX
     * S.Thx"; an index that is already gone is ignored so repeated removal succeeds, while any
     * other SQL error is rethrown.
     */
    private static void removeColumnIndex(JcMetaDataFunctions metaData, String idxTblQName, String postfix) throws Exception {
        String stmt = "DROP INDEX " + idxTblQName + postfix;

        try {
            metaData.execDDLStatement(stmt);
        } catch (SQLException sqlException) {
            // 1418: 	 specified index does not exist
            if (sqlException.getErrorCode() != 1418) {
                throw sqlException;
            }
        }
    }

    
    public static void removeCdHashIndex(JcMetaDataFunctions metaData, String idxTblQName) throws Exception {
        // An error on the first drop propagates and the second drop is not attempted.
        removeColumnIndex(metaData, idxTblQName, "hx");
        removeColumnIndex(metaData, idxTblQName, "thx");
    }

    
    private static void createColumnIndex(JcMetaDataFunctions metaData, String indexTableQName, String tablespaceName, String columnName, String postfix) throws Exception {
        // For "S.T", tablespace "TS", column cd_hash and postfix "hx" this yields "CREATE INDEX
        // S.Thx ON S.T(cd_hash) tablespace TS"; a null tablespace omits the clause.
        String stmt = "CREATE INDEX " + indexTableQName + postfix
                + " ON " + indexTableQName + "(" + columnName + ")";

        if (tablespaceName != null) {
            stmt += " tablespace " + tablespaceName;
        }

        metaData.execDDLStatement(stmt);
    }

    
    public static void createCdHashIndex(JcMetaDataFunctions metaData, String indexTableQName, String tablespaceName) throws Exception {
        // Suffixes match those used by removeCdHashIndex; if the second create fails, the first
        // index is left in place.
        createColumnIndex(metaData, indexTableQName, tablespaceName, "cd_hash", "hx");
        createColumnIndex(metaData, indexTableQName, tablespaceName, "cd_taut_hash", "thx");
    }

    
    public static void createUpdateLogSequence(JcMetaDataFunctions metaData, String idxTableQName) throws Exception {
        // The sequence is named by generateUpdateLogSeqName, e.g. "S.T_USQ" for "S.T".
        String sql = OracleColumnSettings.INSTANCE.createSequenceString(generateUpdateLogSeqName(idxTableQName));
        metaData.execDDLStatement(sql);
    }


    /** Fixed name for update log table names. */
    public static String generateUpdateLogTableName(String idxTableQName) {
        return idxTableQName + "_UL";
    }


    /** Fixed name for update log sequence names. */
    public static String generateUpdateLogSeqName(String idxTableQName) {
        return idxTableQName + "_USQ";
    }

}
