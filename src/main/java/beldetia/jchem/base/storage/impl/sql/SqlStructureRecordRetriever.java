/*
 * Builds SQL SELECT statements over a structure table, with optional joins to an indexed table and
 * to markush descriptor tables, and returns the rows as a lazily chained iterator of
 * StructureRecord. The public getRecordIterator overloads all lead into one private
 * getRecordIterator. That method builds the select text, then picks a strategy from the DBMS type,
 * the id list and the order flag: IN-list chunks, one query per id, keyset blocks by cd_id, or
 * fixed cd_id ranges. Each strategy returns a LookAheadIteratorChain whose nextLookAheadIterator
 * runs the next query and wraps its ResultSet, while closeChain releases shared statements and
 * restores auto-commit. When an id acceptor restricts rows, the ids are collected in a first pass
 * and the wanted columns are fetched in a second.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.EmptyCloseableIterator;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.base.storage.util.LookAheadIteratorChain;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.util.ConnectionHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Each call builds fresh statements on the handler's connection, and the returned iterator must be
 * closed to release them.
 */
public class SqlStructureRecordRetriever implements ComplexStructureRecordRetriever {

    /**
     * Rows requested per round trip on the general path; also the default row count assumed when
     * sizing LOB prefetch.
     */
    public static final int FETCH_SIZE = 2000;
    /**
     * Upper bound on placeholders in one IN list; an id list of 2500 is queried as chunks of 1000,
     * 1000 and 500.
     */
    public static final int MAX_IN_CLAUSE_SIZE = 1000;
    /**
     * Row limit per block for the HSQLDB whole-table read, applied both as fetch size and as max
     * rows.
     */
    public static final int DB_CHUNK_SIZE_MAXROWS = 1024;
    /**
     * Width of each cd_id range in the MySQL whole-table read; a range covers ids from start
     * inclusive to start + 2000 exclusive.
     */
    private static final int DB_CHUNK_SIZE_SECTIONS = 2000;
    /**
     * Alias of the main table in every generated query; markush joins use it plus a list index
     * (a0, a1, ...).
     */
    public static final String TABLE_ALIAS = "a";
    /**
     * Uppercased as the column-alias prefix for indexed table fields (IDX_...), and used lowercase
     * for named markush fields (idx_...).
     */
    public static final String IDX_TABLE_ALIAS = "idx";
    /**
     * Share of free heap, in percent, that LOB prefetch buffers may claim, spread over all fetched
     * rows and LOB columns.
     */
    private static final int MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED = 25;
    
    /**
     * Computed prefetch sizes below this are not applied at all; sizes above the maximum are
     * clamped to it.
     */
    private static final int MINIMUM_LOB_FETCH_SIZE = 4000;
    private static final int MAXIMUM_LOB_FETCH_SIZE = 100000;

    private static final Logger logger = Logger.getLogger(SqlStructureRecordRetriever.class.getName());

    /**
     * Name of the table content belongs to.
     */
    private final String tableName;
    /**
     * Value contains indexed table name if available. <code>null</code> value
     * is accepted as no indexed table is available.
     */
    private final String indexedTableName;
    
    /**
     * DBMS type, read once from the handler given to the constructor; it picks SQL hints and
     * iteration strategy and is not re-read when setConnectionHandler swaps the handler.
     */
    private final int dbms;

    /**
     * Source of the connection taken each time an iterator is built.
     */
    private ConnectionHandler ch;

    public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName
            ) throws PersistenceException {
        // Without an indexed table name, no field is treated as an indexed table field and no join
        // to that table is made.
        this(ch, tableName, null);
    }

    public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName,
            String indexedTableName) throws PersistenceException {
        this.ch = ch;
        this.tableName = tableName;
        this.indexedTableName = indexedTableName;
        this.dbms = DatabaseOptions.getDBMSType(ch);  
    }

    /**
     * Affects only iterators created afterwards; ones already built keep the connection they
     * captured.
     */
    @Override
    public void setConnectionHandler(ConnectionHandler ch) {
        this.ch = ch;
    }

    /**
     * Builds the SELECT ... FROM part, plus a WHERE on the filter column when one is given;
     * callers append id conditions after it. Plain names are qualified as a.name, names prefixed
     * with the indexed table name select from that table, and other dotted names select from
     * markush tables joined by LEFT OUTER JOIN on cd_id.
     */
    private String getSQLSelectionString(List<String> fieldNameList,
            String filterColumn, boolean dbCache) {
        // Markush tables in order of use; a table's position here is the number in its join alias.
        // Each dotted field adds an entry, so a table named by two fields is joined twice.
        List<String> markushTableNames = new ArrayList<String>();
        boolean indexedTableUsed = false;
        StringBuffer sb = new StringBuffer();

        for (String fieldName : fieldNameList) {
            // The first field opens the statement and every later one is comma-separated, so an
            // empty field list yields text starting with " FROM" and no SELECT keyword.
            if (sb.length() == 0) {
                sb.append("SELECT ");
                if (dbCache) {
                    sb.append(getDbCacheHint());
                }
            } else {
                sb.append(",");
            }
            // indexed table field
            if (indexedTableName != null && fieldName.indexOf(indexedTableName + ".") == 0) {
                indexedTableUsed = true;
                sb.append(fieldName);
                sb.append(" AS " + IDX_TABLE_ALIAS.toUpperCase() + "_" +
                          fieldName.substring(indexedTableName.length() + 1).replace("\"", ""));
                // markush table field
            } else {
                // a field name containing a dot is from a markush table
                // in this case < field name > is like tableIndex.propName
                // or markushTableName.aliasIndex.propName
                int dotIndex = fieldName.indexOf(".");
                if (dotIndex != -1) {
                    // Everything before the last dot identifies the table, everything after it is
                    // the property column.
                    int lastDotIndex = fieldName.lastIndexOf(".");
                    String markushString = fieldName.substring(0, lastDotIndex);
                    try {
                        // A numeric prefix such as "3.prop" picks a markush descriptor by index.
                        // It is selected through its own join alias, numbered by list position
                        // as built below, and aliased a3_prop.
                        int tableId = Integer.valueOf(markushString);
                        markushTableNames.add(MDTableHandler.getMDTableName(
                                tableName,
                                MarkushTableInfo.getMarkushDescriptorNames()[tableId]));

                        // For "3.prop" as the first markush field this appends a0.prop; an index
                        // outside the descriptor name array throws ArrayIndexOutOfBoundsException.
                        sb.append(TABLE_ALIAS + (markushTableNames.size() - 1)
                                + fieldName.substring(lastDotIndex));
                        sb.append(" AS " + TABLE_ALIAS + fieldName.replace(".", "_"));
                    } catch (NumberFormatException nfe) {
                        // Form markushTableName.aliasIndex.propName: for "mt.2.prop" the table mt
                        // is queued for joining and a2.prop AS idx_prop is selected, the alias
                        // number being taken from the name rather than from the list position. A
                        // non-numeric prefix without a second dot makes substring throw here.
                        int markushStringLastDotIndex = markushString.lastIndexOf(".");
                        markushTableNames.add(markushString.substring(0, markushStringLastDotIndex));

                        sb.append(TABLE_ALIAS + markushString.substring(markushStringLastDotIndex + 1)
                                + '.' + fieldName.substring(lastDotIndex + 1));
                        sb.append(" AS " + IDX_TABLE_ALIAS + "_" + fieldName.substring(lastDotIndex + 1));
                    }
                    // simple field
                } else {
                    // A plain name is always qualified with the main table alias.
                    sb.append(TABLE_ALIAS + '.');
                    sb.append(fieldName);
                }
            }
        }

        sb.append(" FROM ");

        // template for joining to markush tables:
        // LEFT OUTER JOIN markushTable a3 ON a.cd_id=a3.cd_id
        // LEFT OUTER JOIN markushTable a4 ON a.cd_id=a4.cd_id
        // so we add open brackets for these joins here
        for (int i = 0; i < markushTableNames.size(); i++) {
            sb.append("(");
        }

        // Beginning of table alias name "a".
        sb.append(tableName);
        sb.append(" " + TABLE_ALIAS);
        // The indexed table is joined by matching the main table's RID column to its ROWID, and
        // only when some selected field needs it.
        if (indexedTableUsed) {
            sb.append(" JOIN ");
            sb.append(indexedTableName);
            sb.append(" ON " + TABLE_ALIAS + ".RID= " +
                    indexedTableName + ".ROWID");
        }
        for (int i = 0; i < markushTableNames.size(); i++) {
            sb.append(" LEFT OUTER JOIN ");
            sb.append(markushTableNames.get(i));
            sb.append(" " + TABLE_ALIAS + i);
            sb.append(" ON " + TABLE_ALIAS + ".cd_id = " + TABLE_ALIAS + i);
            sb.append(".cd_id");
            sb.append(")");
        }
        // The placeholder is bound later as parameter 1 from filterValue.
        if (filterColumn != null) {
            // Add filter criteria to the statement.
            sb.append(" WHERE " + filterColumn + "=?");
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(sb.toString());
        }

        return sb.toString();
    }
    
    /**
     * Only on Oracle is a RESULT_CACHE optimizer hint placed right after SELECT; other DBMSs get
     * no hint.
     */
    private String getDbCacheHint() {
    	if (dbms == DatabaseOptions.ORACLE) {
    		return " /*+ RESULT_CACHE */ ";
    	}
    	return "";
    }
    
    /**
     * These flags steer the private getRecordIterator: range sections for MySQL, max-row blocks
     * and per-id lookups for HSQLDB.
     */
    private boolean useEmptyIdListBySections() {
    	return (dbms == DatabaseOptions.MYSQL);
    }
    
    private boolean useEmptyIdListWithMaxRows() {
    	return (dbms == DatabaseOptions.HSQLDB);
    }
    
    private boolean useIdListOneByOne() {
    	return (dbms == DatabaseOptions.HSQLDB);
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList, boolean ordered, boolean dbCache)
            throws PersistenceException {
        // Accepts every id, so no id filtering pass happens.
        return getRecordIterator(idList, fieldNameList, ordered, AllAcceptor.INSTANCE, dbCache);
    }
    
    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, boolean ordered, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException {
        // Every acceptor overload goes through the id filtering check.
        return getRecordIteratorWithIdFiltering(idList, fieldNameList, ordered, acceptor, dbCache);
    }

    /**
     * Creates and returns a closeable iterator for getting the wanted records.
     * When filtering by id, only the ID field is selected at first and the result memorized, then
     * the wanted fields of the selected idList are queried.
     */
    @SuppressWarnings("deprecation")
	private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorWithIdFiltering(
            IntVector idList, List<String> fieldNameList, boolean ordered, IdAcceptor idAcceptor, boolean dbCache)
            throws PersistenceException {
    	// The two-pass approach applies only when the whole table is requested, an acceptor
    	// actually rejects some ids, and "CD_ID" is among the requested fields, matched exactly in
    	// uppercase.
    	boolean isEffectiveIdFiltering = 
                idList == null &&
                idAcceptor != null && !idAcceptor.isEverythingAccepted() &&
                fieldNameList.contains("cd_id".toUpperCase());
        // The same column acceptor is passed to both passes and to the direct path.
        ColumnAcceptor columnAcceptor = getColumnAcceptor(idAcceptor);
    	
        if (!isEffectiveIdFiltering) {
            return getRecordIterator(idList, fieldNameList, ordered, null /* filterColumn */, 0 /*filterValue*/, 0 /*maxRecordCount*/, columnAcceptor, dbCache);
        }
        
        // First pass: read only CD_ID, unordered, and collect the ids that come through; the
        // iterator is closed in finally even if reading fails.
        List<String> shortFieldNameList = new ArrayList<String>();
        shortFieldNameList.add("cd_id".toUpperCase());
        IntVector shortIdList = new IntVector();
        CloseableExIterator<StructureRecord, PersistenceException> idRecordIterator = getRecordIterator(idList, shortFieldNameList, false,
                null /* filterColumn */, 0 /*filterValue*/, 0 /*maxRecordCount*/, columnAcceptor ,dbCache);
        try {
            while (idRecordIterator.hasNext()) {
                StructureRecord sr = idRecordIterator.next();
                shortIdList.add(sr.getId().intValue());
            }
        } finally {
            idRecordIterator.close();
        }
        
        // Second pass: fetch all requested fields for the collected ids. If none came through, the
        // list is empty and an empty iterator is returned without touching the database.
        return getRecordIterator(shortIdList, fieldNameList, ordered,
                null /* filterColumn */, 0 /*filterValue*/, 0 /*maxRecordCount*/, columnAcceptor, dbCache);
    }
    
    /**
     * Pairs the id acceptor with CD_ID as the column it applies to; the assertion, when assertions
     * are enabled, checks that the column is only asked for when the acceptor does not accept
     * everything.
     */
    private ColumnAcceptor getColumnAcceptor(final IdAcceptor idAcceptor) {
        return new ColumnAcceptor() {
            @Override
            public IdAcceptor getIdAcceptor() {
                    return idAcceptor;
            }
            
            @Override
            public String getColumnName() {
                assert !idAcceptor.isEverythingAccepted();
                return "cd_id".toUpperCase();
            }
        };
    }

    /**
     * Creates and returns a closeable iterator for getting the wanted records.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, boolean ordered, String filterColumn, int filterValue, final int maxRecordCount,
            ColumnAcceptor acceptor, boolean dbCache)
            throws PersistenceException {

        // An empty id list means nothing to fetch, while a null list means the whole table.
        if (idList != null && idList.size() == 0) {
            return new EmptyCloseableIterator<StructureRecord>();
        }

        // The connection comes from the current handler and is not closed by any iterator built
        // here.
        final Connection con = ch.getConnection();
        try {
            final String sqlSelectionString = getSQLSelectionString(fieldNameList, filterColumn, dbCache);
            
            // With no filter column, a whole-table read goes to MySQL sections or HSQLDB max-row
            // blocks. An id list is queried one id at a time on HSQLDB or when order is requested,
            // so records come back in id list order. All other cases use the IN-list chain below,
            // which on other DBMSs reads the whole table in one query.
            if (filterColumn == null) {
            	if (idList == null) {
            		if (useEmptyIdListBySections()) {
			            return getRecordIteratorForEmptyIdListBySections(con, sqlSelectionString, fieldNameList, acceptor);
            		}
            		if (useEmptyIdListWithMaxRows()) {
    		            return getRecordIteratorForEmptyIdListWithMaxRows(con, sqlSelectionString, fieldNameList, acceptor);
            		}
            	}
            	else if (useIdListOneByOne() || ordered) {
            		return getRecordIteratorOneByOne(con, sqlSelectionString, idList, fieldNameList, acceptor);
            	}
			}
            
            // On PostgreSQL auto-commit is switched off for the life of the iterator, and only if
            // it was on, so closeChain restores it only when this code changed it; that driver
            // streams rows by fetch size only with auto-commit off.
            boolean prevAutoCommit = false;
            if (dbms == DatabaseOptions.POSTGRESQL) {
                prevAutoCommit = con.getAutoCommit();
                if (prevAutoCommit) {
                    con.setAutoCommit(false);
                }
            }
            final boolean isPrevAutoCommit = prevAutoCommit;

            return new LookAheadIteratorChain<StructureRecord>() {

                // readInEnded marks that the last chunk has been issued; bpos is the index of the
                // first id of the next chunk.
                boolean readInEnded;
                int bpos;

                @Override
                protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                        StructureRecord lastValue) throws PersistenceException {

                    // Each call issues one query and returns an iterator over its rows; null ends
                    // the chain.
                    if (readInEnded) {
                        return null;
                    }
                    String qstring = sqlSelectionString;
                    final List<Integer> statementParameters = new ArrayList<Integer>();

                    if (idList != null) {

                        StringBuffer sb = new StringBuffer(" WHERE " + TABLE_ALIAS + ".cd_id IN (");
                        // Exclusive chunk end. With 2500 ids, bpos 0 gives 0..999 and bpos 1000
                        // gives 1000..1999; at bpos 2000, endPos 3000 exceeds 2499, so it is cut
                        // to 2500 and the chain ends after this chunk.
                        int endPos = bpos + MAX_IN_CLAUSE_SIZE;
                        if (endPos > idList.size() - 1) {
                            endPos = idList.size();
                            readInEnded = true;
                        }

                        // Ids are bound as parameters rather than inlined, kept in list order for
                        // binding from index 1.
                        for (int x = bpos; x < endPos; ++x) {
                            int cd_id = idList.get(x);
                            if (x != bpos) {
                                sb.append(',');
                            }
                            sb.append('?');
                            statementParameters.add(Integer.valueOf(cd_id));
                        }
                        sb.append(')');
                        qstring = sqlSelectionString + sb.toString();

                        bpos = endPos;
                    } else {
                        // With no id list the whole selection is one query, so the chain has
                        // exactly one link.
                        readInEnded = true;
                    }
                    try {
                        final PreparedStatement pstmt = con.prepareStatement(qstring);
                        // Each chunk prepares its own statement, which the wrapping iterator's
                        // close releases together with its result set.
                        DatabaseOptions.setFetchSize(pstmt, FETCH_SIZE, dbms);
                        // A maxRecordCount of 0 or less means no row limit.
                        if (maxRecordCount > 0) {
                            pstmt.setMaxRows(maxRecordCount);
                        }
                        // LOB prefetch is tuned only for cached loads; any exception from it is
                        // logged at FINEST and the query still runs.
                        if (dbCache) {
                            try {
                                setLobPreFetchSize(pstmt, maxRecordCount, idList);
                            }
                            catch (Exception e) {
                                // Don't print exception since the function is optional.
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.finest("Lob prefetch size was not set: " + e.getMessage());
                                }
                            }
                        }
                        
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("\nSQL for cache " + tableName + " loading in load() (general case): \n  " + qstring);
                        }
                        // Through the public methods a filter column comes only with a null id
                        // list, so parameter 1 is either the filter value or the first id.
                        if (filterColumn != null) {
                            pstmt.setInt(1, filterValue);
                        }
                        for (int i = 0; i < statementParameters.size(); i++) {
                            pstmt.setInt(i + 1, statementParameters.get(i).intValue());
                        }

                        final ResultSet rs = pstmt.executeQuery();

                        // Closes both result set and statement, since the statement belongs to
                        // this chunk alone.
                        return new ResultSetCloseableIterator(rs, fieldNameList, acceptor) {

                            @Override
                            public void close() throws PersistenceException {
                                try {
									rs.close();
                                    pstmt.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }
                        };

                    } catch (SQLException e){
                    	System.out.println("msg: " + e.getMessage());
                        throw new PersistenceException("SQL failed: " + qstring, e);
                    }
                }

                @Override
                protected void closeChain() throws PersistenceException {
                    // Restores auto-commit only when it was switched off at creation.
                    if (isPrevAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new PersistenceException(e);
                        }
                    }
                }
            };

        } catch (SQLException e){
            throw new PersistenceException(e);
        }
    }
    
    /**
     * Oracle only: sizes LOB prefetch so that LOB data for the rows fetched at once takes about a
     * quarter of free heap. The row count is FETCH_SIZE, lowered to maxRecordCount when that is
     * smaller and nonzero, and raised to the id list size when that is larger. Example:
     * 400,000,000 free bytes, 2000 rows and 2 LOB columns give 400,000,000 * 25 / 100 / 2000 / 2 =
     * 25,000, which lies within 4,000 to 100,000 and is set; with 10,000 ids it would be 5,000.
     */
    private void setLobPreFetchSize(PreparedStatement pstmt, int maxRecordCount,
            IntVector idList) throws Exception {
        
        if (dbms != DatabaseOptions.ORACLE) {
            return;
        }
        
        // The cast throws ClassCastException for any other statement type, and the reflective
        // lookup may throw as well; any such exception reaches the caller, which only logs it.
        final Method setLobPreFetchSizeMethod = ((OraclePreparedStatement) pstmt).getClass().
                getMethod("setLobPrefetchSize", int.class);
        
        if (setLobPreFetchSizeMethod == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Lob prefetch setting method not found.");
            }
            return;
        }
        
        int maxFetchedRowCount = FETCH_SIZE;
        if (maxRecordCount != 0 && maxRecordCount < maxFetchedRowCount) {
            maxFetchedRowCount = maxRecordCount;
        }
        if (idList != null && idList.size() > maxFetchedRowCount) {
            maxFetchedRowCount = idList.size();
        }
        
        // Counts BLOB and CLOB columns from the statement's metadata before execution; with no LOB
        // columns there is nothing to tune.
        int lobColumnCount = 0;
        ResultSetMetaData rsmd =pstmt.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
            if (rsmd.getColumnType(i) == Types.BLOB || rsmd.getColumnType(i) == Types.CLOB) {
                lobColumnCount++;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(lobColumnCount + " .lob column: " + pstmt.getMetaData().getColumnName(i));
                }
            }
        }
        if (lobColumnCount == 0) {
            // does not make any sense to set lob prefetch, if there is no lob column
            return;
        }
        
        // A collection is requested first so freeMemory reflects the heap after garbage is
        // reclaimed; the arithmetic is done in long, so heap sizes beyond int range are handled.
        System.gc();
        long lobPrefetchSize = 
             Runtime.getRuntime().freeMemory() * MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED / 100 / maxFetchedRowCount / lobColumnCount;
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Calculated lob prefetch size: " + lobPrefetchSize);
        }

        // does not make any sense to set lob prefetch size too low
        if (lobPrefetchSize < MINIMUM_LOB_FETCH_SIZE) {
            return;
        }
        // A computed 250,000 is reduced to 100,000, so the int cast below always receives a value
        // between 4,000 and 100,000.
        if (lobPrefetchSize > MAXIMUM_LOB_FETCH_SIZE) {
            lobPrefetchSize = MAXIMUM_LOB_FETCH_SIZE;
        }
        
        setLobPreFetchSizeMethod.setAccessible(true);
        setLobPreFetchSizeMethod.invoke(pstmt, (int) lobPrefetchSize);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Lob prefetch size set to : " + lobPrefetchSize);
        }
    }
    
    // Queries idList one by one. (Using = instead of IN.)
    @SuppressWarnings("deprecation")
	private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorOneByOne(
            final Connection con, String sqlSelectionString,
            final IntVector idList, final List<String> fieldNameList, final ColumnAcceptor acceptor) throws SQLException,
            PersistenceException {

        final String CD_ID_ALIAS = TABLE_ALIAS;
        // The one statement is reused for every id: each link rebinds parameter 1 and re-executes
        // it. Ids [7, 3, 7] give three queries in that order, so a duplicated id yields its record
        // twice.
        final String sql = sqlSelectionString + " WHERE " + CD_ID_ALIAS + "." + "cd_id" + "=?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading one by one: \n  " + sql);
        }

        final int size = idList.size();
        
        // Same PostgreSQL auto-commit handling as the IN-list path; it is restored in closeChain.
        boolean prevAutoCommit = false;
        if (dbms == DatabaseOptions.POSTGRESQL) {
            prevAutoCommit = con.getAutoCommit();
            if (prevAutoCommit) {
                con.setAutoCommit(false);
            }
        }
        final boolean isPrevAutoCommit = prevAutoCommit;
        
        final PreparedStatement pstmt = con.prepareStatement(sql);
        
        return new LookAheadIteratorChain<StructureRecord>() {

            // started tells the first call, which reads index 0, apart from later ones, which
            // advance by one.
            private boolean started;
            private int nextIndex;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {

                if (!started) {
                    nextIndex = 0;
                    started = true;
                } else {
                    ++nextIndex;
                }
                // Past the last id the chain ends; an id with no matching row gives an empty link.
                if (nextIndex >= size) {
                    return null;
                }
                try {
                    int nextId = idList.get(nextIndex);
                    pstmt.setInt(1, nextId);
                    final ResultSet rsNext = pstmt.executeQuery();
                    // Only the result set is closed per link, because the statement is shared by
                    // all links and closed in closeChain.
                    return new ResultSetCloseableIterator(rsNext,
                            fieldNameList, acceptor) {
                        @Override
                        public void close() throws PersistenceException {
                            try {
                                rsNext.close();
                            } catch (SQLException e) {
                                throw new PersistenceException(e);
                            }
                        }
                    };
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {
                // The shared statement is closed before auto-commit is restored; if closing
                // throws, auto-commit stays off and the error surfaces as PersistenceException.
                try {
                    pstmt.close();
                    if (isPrevAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new PersistenceException(e);
                        }
                    }
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };
    }

    // Reads the whole table in blocks of limited row count, ordered by cd_id.
    @SuppressWarnings("deprecation")
	private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListWithMaxRows(final Connection con,
            String sqlSelectionString, final List<String> fieldNameList, final ColumnAcceptor acceptor) throws SQLException,
            PersistenceException {

        final int blockSize = DB_CHUNK_SIZE_MAXROWS;
        final String CD_ID_ALIAS = TABLE_ALIAS;

        // Keyset paging: each block takes up to 1024 rows with cd_id at or above the start,
        // ascending, and the next block starts just past the last id seen. Rows with cd_id below 1
        // are never read, since the first start is 1.
        final String sql = sqlSelectionString + " WHERE " + CD_ID_ALIAS + "." + "cd_id" + ">=?"
                + " ORDER BY " + CD_ID_ALIAS + "." + "cd_id" + " ASC";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading with max rows: \n  " + sql);
        }

        final PreparedStatement pstmt = con.prepareStatement(sql);

        DatabaseOptions.setFetchSize(pstmt, blockSize, dbms);
        pstmt.setMaxRows(blockSize);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int startId;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {

                // If a block ends at id 3000, the next query uses cd_id >= 3001; when no last
                // value is passed, the chain ends.
                boolean hasMoreRows;
                if (!started) {
                    hasMoreRows = true;
                    startId = 1;
                    started = true;
                } else if (lastValue == null) {
                    hasMoreRows = false;
                } else {
                    int newStartId = lastValue.getId().intValue() + 1;
                    // If the last id is Integer.MAX_VALUE, the increment wraps to a negative value
                    // that is not above the previous start, so reading stops instead of
                    // restarting.
                    hasMoreRows = newStartId > startId; // make sure there is no overflow
                    startId = newStartId;
                }

                if (hasMoreRows) {
                    try {
                        pstmt.setInt(1, startId);
                        final ResultSet rsNext = pstmt.executeQuery();
                        return new ResultSetCloseableIterator(rsNext,
                                fieldNameList, acceptor) {
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rsNext.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }
                        };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {
                // Only the shared statement is closed; this path makes no auto-commit change.
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };
    }
    
    /**
     * Reads the whole table as consecutive cd_id ranges of 2000, from the lowest to the highest
     * cd_id found by MIN and MAX queries; gaps in ids just produce sparse or empty ranges.
     */
    @SuppressWarnings("deprecation")
	private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListBySections(final Connection con,
            String statement, final List<String> fieldNameList, final ColumnAcceptor acceptor) throws SQLException,
            PersistenceException {
        
        int minid = -1;
        int maxid = -1;
        final int blockSize = DB_CHUNK_SIZE_SECTIONS;

        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT MIN(cd_id) FROM "
                    + tableName);
            try {
                // An aggregate over an empty table still returns one row holding NULL, which
                // getInt reads as 0, so an empty table is scanned as the single range from 0 to
                // 2000.
                if (rs.next()) {
                    minid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get lowest cd_id");
                }
            } finally {
                rs.close();
            }
            rs = stmt.executeQuery("SELECT MAX(cd_id) FROM " + tableName);
            try {
                if (rs.next()) {
                    maxid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get highest cd_id");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }
        final String CD_ID_ALIAS = TABLE_ALIAS;
        
        // Lower bound inclusive, upper bound exclusive, so adjacent ranges never share an id.
        final String newStatement = statement + " WHERE "
                + CD_ID_ALIAS + "." + "cd_id" + ">=? AND "
                + CD_ID_ALIAS + "." + "cd_id" + "<?";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading by sections: \n  " + newStatement);
        }

        final int lastid = maxid;
        final int firstid = minid;
        final PreparedStatement pstmt = con.prepareStatement(newStatement);
        DatabaseOptions.setFetchSize(pstmt, blockSize, dbms);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int current_id;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {

                // With MIN 5 and MAX 4100, the ranges starting at 5, 2005 and 4005 are queried;
                // then current_id 6005 exceeds 4100 and the chain ends.
                if (!started) {
                    current_id = firstid;
                    started = true;
                }
                if (current_id <= lastid) {
                    try {
                        pstmt.setInt(1, current_id);
                        pstmt.setInt(2, current_id + blockSize);
                        final ResultSet rsNext = pstmt.executeQuery();
                        // Advanced after execution so the next link covers the following range;
                        // lastValue is not used on this path.
                        current_id += blockSize;
                        return new ResultSetCloseableIterator(rsNext,
                                fieldNameList, acceptor) {
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rsNext.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }
                        };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }

                } else {
                    return null;
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };
    }

    /* (non-Javadoc)
     * @see beldetia.jchem.base.storage.ComplexStructureRecordRetriever#getRecordIterator(java.util.List, java.lang.String, int, int)
     */
    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> fieldNameList, String filterColumn,
            int filterValue, int maxRecordCount) throws PersistenceException {
        // Reads the whole table with the filter column equal to filterValue, capped at
        // maxRecordCount rows when positive, with no acceptor, ordering or cache hint; it always
        // takes the general single-query path.
        return getRecordIterator(null, fieldNameList, false, filterColumn, filterValue, maxRecordCount, null, false);
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException {
        // Unordered variant of the acceptor overload.
        return getRecordIterator(idList, fieldNameList, false, acceptor, dbCache);
    }
}
