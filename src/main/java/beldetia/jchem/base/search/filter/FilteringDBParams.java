/*
 * Immutable holder for the database settings that PostFilterer and the query collector need:
 * cartridge mode, connection handler, structure table name, database type code and whether the
 * connection must be copied.
 */
package beldetia.jchem.base.search.filter;

import beldetia.util.ConnectionHandler;

public class FilteringDBParams {
    /**
     * In cartridge mode PostFilterer matches candidates on rowid values instead of cd_id.
     */
    public final boolean           cartridgeMode;
    public final ConnectionHandler connectionHandler;
    public final String            structureTableName;
    public final int               rdbmsType;
    public final boolean           isConnectionCopyNeeded;

    public FilteringDBParams(
            final boolean cartridgeMode,
            final ConnectionHandler connectionHandler,
            final String structureTableName,
            final int rdbmsType,
            final boolean isConnectionCopyNeeded) {
        super();
        this.cartridgeMode = cartridgeMode;
        this.connectionHandler = connectionHandler;
        this.structureTableName = structureTableName;
        this.rdbmsType = rdbmsType;
        this.isConnectionCopyNeeded = isConnectionCopyNeeded;
    }


}
