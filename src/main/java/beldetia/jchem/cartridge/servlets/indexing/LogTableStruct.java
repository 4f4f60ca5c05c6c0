package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.db.TableInfo;

import java.sql.Types;

/**
 * The columns of the update log table of an index (&lt;index table&gt;_UL), which records the
 * changes the search caches of the JChem Servers have to follow.
 */
public class LogTableStruct {

    /**
     * update_info is only TableInfo.UPDATE_INFO_LENGTH wide; longer update info does not fit into
     * one row.
     */
    public static final ColumnDescriptor[] columns = {
        new ColumnDescriptor("update_id", Types.NUMERIC, 10, null, false),
        new ColumnDescriptor("update_info", Types.VARCHAR, TableInfo.UPDATE_INFO_LENGTH),
        new ColumnDescriptor("cache_id", Types.VARCHAR, 32),
    };

    /**
     * Holds only the column list; not instantiated.
     */
    private LogTableStruct() {
    }
}
