/*
 * Adds SQL plumbing to the abstract target collection. It keeps a replaceable ConnectionHandler, a
 * prepared statement cache, the cartridge table and column names, and two flags fixed at
 * construction from the metadata and the database type. Subclasses read these through protected
 * getters. They turn result sets or StructureRecord iterators into HitIterators of int ids with
 * the createScreenHitIterator overloads. close clears the statement cache and touches nothing
 * else.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.Closeable;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.base.storage.util.PreparedStatementCache;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SqlTargetCollectionBase extends TargetCollectionBase implements CurrentTargetCollection {
    /**
     * Returned by getFetchSize for subclasses; no code in this class applies it to a statement
     * itself.
     */
    private static final int FETCH_SIZE = 2000;
    /**
     * Emptied by close; subclasses reach it through getPreparedStatementCache, so statements
     * cached there stay until the collection is closed.
     */
    private PreparedStatementCache preparedStatementCache = new PreparedStatementCache();
    /**
     * Copied from metaData.isIndexTable() in the constructor and fixed for the object's lifetime.
     */
    private final boolean cartridgeMode;
    private final boolean rowidNeeded;
    private final String cartridgeIndexedTable;
    private final String cartridgeIndexedColumn;
    /**
     * Not final: setConnectionHandler may replace it, and getConnection asks whichever handler is
     * current at call time.
     */
    private ConnectionHandler connectionHandler;

    /**
     * The database type is read through the given handler during construction. rowidNeeded becomes
     * true only when that type equals DatabaseOptions.ORACLE, and a later setConnectionHandler
     * does not recompute it.
     */
    public SqlTargetCollectionBase(ConnectionHandler connectionHandler,
                                   TargetCollectionMetaData metaData,
                                   String cartridgeIndexedTable,
                                   String cartridgeIndexedColumn)
        throws SQLException {

        super(metaData);
        this.cartridgeMode = metaData.isIndexTable();
        this.cartridgeIndexedTable = cartridgeIndexedTable;
        this.cartridgeIndexedColumn = cartridgeIndexedColumn;
        this.connectionHandler = connectionHandler;
        // DBMS type 1 needs row ids
        rowidNeeded = (DatabaseOptions.getDBMSType(connectionHandler) == DatabaseOptions.ORACLE);
    }

    protected PreparedStatementCache getPreparedStatementCache() {
        return preparedStatementCache;
    }

    @Override
    public void close() throws PersistenceException {
        // Only clears the statement cache; the connection handler and any iterators handed out
        // earlier are not touched here.
        preparedStatementCache.clear();
    }

    protected String getCartridgeIndexedColumn() {
        return cartridgeIndexedColumn;
    }

    protected String getCartridgeIndexedTable() {
        return cartridgeIndexedTable;
    }

    protected boolean isCartridgeMode() {
        return cartridgeMode;
    }

    protected int getFetchSize() {
        return FETCH_SIZE;
    }

    /**
     * Delegates on each call, so a handler swapped in by setConnectionHandler takes effect for the
     * next connection request.
     */
    protected Connection getConnection() {
        return connectionHandler.getConnection();
    }

    protected ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /**
     * Wraps a result set whose first column holds int ids and pulls its rows through a
     * LookAheadIterator; closing the hit iterator closes the result set and the optional
     * closeable.
     */
    protected TargetCollection.HitIterator createScreenHitIterator(final ResultSet rs, final Closeable closeable) {
        return new TargetCollection.HitIterator() {
            private LookAheadIterator<Integer> slave = new LookAheadIterator<Integer>() {
                @Override
                protected Integer lookAhead() throws SQLException {
                    // Once the cursor moves past the last row, setExhausted is returned in place
                    // of a value to mark the end.
                    if (rs.next()) {
                        return new Integer(rs.getInt(1));
                    } else {
                        return setExhausted();
                    }
                }

                @Override
                public void close() throws PersistenceException {
                    try {
                        // The result set is closed first, and the closeable, which may be null, is
                        // closed only after that call returns; an SQLException raised here is
                        // rethrown wrapped in PersistenceException.
                        rs.close();
                        if (closeable != null) {
                            closeable.close();
                        }
                    } catch (SQLException ex) {
                        throw new PersistenceException(ex);
                    }
                }
            };

            @Override
            public int next() throws PersistenceException {

                return slave.next().intValue();

            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return slave.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                slave.close();
            }
        };
    }

    /**
     * Maps each StructureRecord from the look-ahead iterator to its id as an int; closing the hit
     * iterator closes the source iterator.
     */
    protected TargetCollection.HitIterator createScreenHitIterator(final LookAheadIterator<StructureRecord> laIterator) {

        return new TargetCollection.HitIterator() {

            @Override
            public int next() throws PersistenceException {
                StructureRecord sr = laIterator.next();
                return sr.getId().intValue();
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return laIterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                laIterator.close();
            }

        };
    }

    /**
     * Same mapping as the LookAheadIterator overload, for any closeable iterator of
     * StructureRecord that throws PersistenceException.
     */
    protected TargetCollection.HitIterator createScreenHitIterator(final CloseableExIterator<StructureRecord, PersistenceException> structureRecordIterator) {
        return new TargetCollection.HitIterator() {

            @Override
            public int next() throws PersistenceException {

                StructureRecord sr = structureRecordIterator.next();
                return sr.getId().intValue();
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return structureRecordIterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                structureRecordIterator.close();
            }
        };
    }

    @Override
    public String toString() {
        // Joins the qualified collection name and the repository metadata UUID with '@'.
        return getMetaData().getQualifiedCollectionName() + '@' + getMetaData().getRepositoryMetaDataUUID();
    }

    protected boolean isRowidNeeded() {
        return rowidNeeded;
    }
}
