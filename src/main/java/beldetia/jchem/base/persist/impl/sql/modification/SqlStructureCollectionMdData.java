package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.StructureCollectionMdData;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

/**
 * SqlStructureCollectionMdData based on direct sql calls.
 */
public class SqlStructureCollectionMdData implements StructureCollectionMdData {

    private static final Logger LOGGER = Logger.getLogger(SqlStructureCollectionMdData.class.getName());

    private final Connection con;
    private final String tableName;
    private final String cdIdSelector;
    /**
     * Fixed at construction as the caller's flag AND-ed with auto-commit being off, so it never
     * changes after the prepared statements exist and their SQL text stays consistent with it.
     */
    private final boolean useSelectForUpdateForBlobs;
    private final boolean batch;

    /**
     * True while the matching statement holds no queued rows; flush() skips executeBatch() for
     * such statements and sets the flag back to true afterwards.
     */
    private boolean emptyBatchPstmtMdDataInsert;
    private boolean emptyBatchPstmtMdDataUpdate;
    private boolean emptyBatchPstmtMdDataUpdateEmpty;

    private PreparedStatement pstmtMdDataInsert;
    private PreparedStatement pstmtMdDataUpdate;
    /**
     * Queued (id, data) pairs for the lock-and-stream path in batch mode; kept index-aligned with
     * updateIdData and written only in flush().
     */
    private List<byte[]> updateDescriptorData;
    private List<Object> updateIdData;
    private PreparedStatement pstmtMdDataUpdateEmpty;

    /**
     * Creates a descriptor writer that selects rows by a plain CD_ID parameter.
     *
     * @param con Connection to use for the operations.
     * @param tableName The table on which the db-level operations should run, it is assumed that MD_DATA and CD_ID are the descriptor data and id columns.
     * @param useSelectForUpdateForBlobs Use lock queries where blobs are involved.
     * @param batch Use batching for db-changing operations.
     * @throws SQLException If an error occurs.
     */
    public SqlStructureCollectionMdData(final Connection con, final String tableName,
            final boolean useSelectForUpdateForBlobs, final boolean batch) throws SQLException {
        // Passing "?" makes every statement bind the id as a plain parameter.
        this(con, tableName, "?", useSelectForUpdateForBlobs, batch);
    }

    /**
     * See {@link #SqlStructureCollectionMdData(Connection, String, boolean, boolean)}.
     *
     * @param con Connection to use for the operations.
     * @param tableName The table on which the db-level operations should run, it is assumed that MD_DATA and CD_ID are the descriptor data and id columns.
     * @param cdIdSelector Select or subquery to fetch the id of the molecule. This could be any select which returns
     *                     an Integer (therefore in some cases you have to wrap your subquery into parenthesis!).
     * @param useSelectForUpdateForBlobs Use lock queries where blobs are involved.
     * @param batch Use batching for db-changing operations.
     * @throws SQLException If an error occurs.
     */
    public SqlStructureCollectionMdData(final Connection con, final String tableName, String cdIdSelector,
            final boolean useSelectForUpdateForBlobs, final boolean batch) throws SQLException {
        this.con = con;
        this.tableName = tableName;
        this.cdIdSelector = cdIdSelector;

        // Select for update is only used inside a transaction (auto-commit off).
        this.useSelectForUpdateForBlobs = useSelectForUpdateForBlobs && !con.getAutoCommit();
        this.batch = batch;

        this.emptyBatchPstmtMdDataInsert = true;
        this.emptyBatchPstmtMdDataUpdate = true;
        this.emptyBatchPstmtMdDataUpdateEmpty = true;
    }

    //Can create null descriptor entries.
    @Override
    public void insertMdData(final int id, final byte[] descriptorData) throws SQLException {

        if (pstmtMdDataInsert == null) {
            pstmtMdDataInsert = createPreparedStatementForInsert(con, tableName);
        }

        //If we prefer select for update, always create empty BLOB first.
        if (this.useSelectForUpdateForBlobs) {
            // In this mode the INSERT puts empty_blob() into MD_DATA, so only the id is bound; the
            // bytes are streamed later through updateMdData.
            pstmtMdDataInsert.setInt(1, id);
            if (batch) {
                pstmtMdDataInsert.addBatch();
                emptyBatchPstmtMdDataInsert = false;
            } else {
                pstmtMdDataInsert.execute();
            }
            //Can separate real nulls from empty blobs.
            if (descriptorData != null) {
                // With batching on, the empty-blob row is only queued, so this update is queued as
                // well; flush() runs the inserts before the streamed writes, which need the row to
                // exist.
                updateMdData(new Integer(id), descriptorData);
            }

        } else {
            pstmtMdDataInsert.setInt(1, id);
            // A null array binds a SQL NULL here, which is how null descriptor entries are created
            // outside select-for-update mode.
            pstmtMdDataInsert.setObject(2, descriptorData);
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Inserting descriptor for CD_ID " + id + ": " + getDescriptorDataString(descriptorData));
            }
            if (batch) {
                pstmtMdDataInsert.addBatch();
                emptyBatchPstmtMdDataInsert = false;
            } else {
                pstmtMdDataInsert.execute();
            }
        }
    }

    @Override
    public void updateMdData(final Object molId, final byte[] descriptorData) throws SQLException {
        //If data was null, we can write null or empty blob.
        if (descriptorData == null && this.useSelectForUpdateForBlobs) {
            if (pstmtMdDataUpdateEmpty == null) {
                pstmtMdDataUpdateEmpty = createPreparedStatementForUpdateEmpty(con, tableName);
            }
            // Numeric ids are bound as int, so a long id larger than the int range would be
            // truncated; any other id type is bound by its toString().
            if (molId instanceof Number) {
                pstmtMdDataUpdateEmpty.setInt(1, ((Number) molId).intValue());
            } else {
                pstmtMdDataUpdateEmpty.setString(1, molId.toString());
            }
            if (batch) {
                pstmtMdDataUpdateEmpty.addBatch();
                emptyBatchPstmtMdDataUpdateEmpty = false;
            } else {
                pstmtMdDataUpdateEmpty.execute();
            }

        } else {
            if (pstmtMdDataUpdate == null) {
                pstmtMdDataUpdate = createPreparedStatementForUpdate(con, tableName);
            }
            if (this.useSelectForUpdateForBlobs) {
                if (batch) {
                    // Lists are created on first use; flush() tests updateIdData for null to tell
                    // whether any streamed write was ever queued.
                    if (updateIdData == null) {
                        updateIdData = new ArrayList<Object>();
                    }
                    updateIdData.add(molId);

                    if (updateDescriptorData == null) {
                        updateDescriptorData = new ArrayList<byte[]>();
                    }
                    updateDescriptorData.add(descriptorData);

                } else {
                    // Without batching the row is locked and written at once, so the row must
                    // already exist when this runs.
                    executeBlobUpdate(molId, descriptorData);
                }

            } else {
                // Parameter order is data first, then id, matching "SET MD_DATA=? WHERE
                // CD_ID=...".
                pstmtMdDataUpdate.setObject(1, descriptorData);
                if (molId instanceof Number) {
                    pstmtMdDataUpdate.setInt(2, ((Number) molId).intValue());
                } else {
                    pstmtMdDataUpdate.setString(2, molId.toString());
                }
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("Updating descriptor for CD_ID " + molId + " to: " + getDescriptorDataString(descriptorData));
                }
                if (batch) {
                    pstmtMdDataUpdate.addBatch();
                    emptyBatchPstmtMdDataUpdate = false;
                } else {
                    pstmtMdDataUpdate.execute();
                }
            }
        }
    }

    /**
     * Updates a single descriptor.
     *
     * @param molId          The locator.
     * @param descriptorData The data.
     * @throws SQLException If cannot communicate or running out of blob space.
     */
    private void executeBlobUpdate(final Object molId, final byte[] descriptorData) throws SQLException {
        if (molId instanceof Number) {
            pstmtMdDataUpdate.setInt(1, ((Number) molId).intValue());
        } else {
            pstmtMdDataUpdate.setString(1, molId.toString());
        }
        // The statement here is the SELECT ... FOR UPDATE, which locks the row and returns its
        // BLOB locator for writing.
        ResultSet rs = pstmtMdDataUpdate.executeQuery();
        try {
            if (rs.next()) {

                OutputStream outstream = getStreamForWriteBlobInResultSet(rs);
                try {
                    // Null data writes nothing, leaving the existing empty BLOB as it is.
                    if (descriptorData != null) {
                        outstream.write(descriptorData);
                    }
                } finally {
                    // flush and close run even when the write fails, so the locator stream is
                    // always released; a failure in close replaces the original exception.
                    outstream.flush();
                    outstream.close();
                }

            } else {
                // Raised when no row matches the id, such as when the insert for it has not yet
                // run.
                throw new SQLException("Error while writing descriptor for id: " + molId.toString() +
                        ". Row not found in descriptor table for table in table " + tableName + ".");
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new SQLException("Error while writing descriptor for id: " + molId.toString() +
                    ". " + e.getMessage());

        } finally {
            // Runs on every path so the locked cursor is released even after an exception.
            rs.close();
        }

    }

    private OutputStream getStreamForWriteBlobInResultSet(final ResultSet rs) throws SQLException {

        final Blob blob = rs.getBlob(1);
        // Existing contents are cleared first so a shorter descriptor leaves no old bytes behind.
        blob.truncate(0L);

        // The driver's BLOB type is handled first with its own setBinaryStream; other Blob
        // implementations use the JDBC method. Both start writing at position 1, the first byte.
        if (blob instanceof BLOB) {
            return ((BLOB) blob).setBinaryStream(1L);

        } else {
            return blob.setBinaryStream(1L);
        }
    }

    private String getDescriptorDataString(final byte[] descriptorData) {
        if (descriptorData == null) {
            return "null";
        }

        // Formats bytes as signed decimals joined by ", ", e.g. {1, -2} becomes "1, -2"; used only
        // for FINEST logging.
        final StringBuffer descriptorDataBuilder = new StringBuffer();
        for (int i = 0; i < descriptorData.length; i++) {
            if (i > 0) {
                descriptorDataBuilder.append(", ");
            }
            descriptorDataBuilder.append(descriptorData[i]);
        }
        return descriptorDataBuilder.toString();
    }


    @Override
    public void flush() throws SQLException {

        // Without batching every call has already executed, so there is nothing to do.
        if (this.batch) {
            //Do not execute empty batchers....
            if ((pstmtMdDataInsert != null) && (!emptyBatchPstmtMdDataInsert)) {
                //Do not nullify it, we will reuse it!
                pstmtMdDataInsert.executeBatch();
                pstmtMdDataInsert.clearBatch();
                emptyBatchPstmtMdDataInsert = true;
            }

            // Order matters: inserts run first so the rows exist, then empty-blob updates, plain
            // updates, and finally the streamed writes that lock existing rows.
            if ((pstmtMdDataUpdateEmpty != null) && (!emptyBatchPstmtMdDataUpdateEmpty)) {
                //Do not nullify it, we will reuse it!
                pstmtMdDataUpdateEmpty.executeBatch();
                pstmtMdDataUpdateEmpty.clearBatch();
                emptyBatchPstmtMdDataUpdateEmpty = true;
            }

            if ((pstmtMdDataUpdate != null) && (!emptyBatchPstmtMdDataUpdate)) {
                //Do not nullify it, we will reuse it!
                pstmtMdDataUpdate.executeBatch();
                pstmtMdDataUpdate.clearBatch();
                emptyBatchPstmtMdDataUpdate = true;
            }

            //Execute lazy descriptor writes.
            if (this.updateIdData != null) {
                //Execute batched updates.
                for (int i = 0; i < this.updateIdData.size(); i++) {
                    // Each queued write runs its own locking SELECT; a missing row stops the loop
                    // with the remaining queue not yet cleared.
                    executeBlobUpdate(this.updateIdData.get(i), this.updateDescriptorData.get(i));
                }
                this.updateIdData.clear();
                this.updateDescriptorData.clear();
            }
        }
    }


    /**
     * A PreparedStatement-like close function
     *
     * @throws SQLException In case of error.
     */
    public void close() throws SQLException {
        // Pending batches are written before the statements are closed; if flush throws, no
        // statement is closed.
        flush();
        if (this.pstmtMdDataInsert != null) {
            pstmtMdDataInsert.close();
        }
        if (this.pstmtMdDataUpdateEmpty != null) {
            pstmtMdDataUpdateEmpty.close();
        }
        if (this.pstmtMdDataUpdate != null) {
            pstmtMdDataUpdate.close();
        }
    }

    private PreparedStatement createPreparedStatementForUpdateEmpty(final Connection con,
            final String tableName) throws SQLException {
        String sql;
        if (useSelectForUpdateForBlobs) {
            // empty_blob() gives a writable locator rather than NULL; the NULL branch is not
            // reachable, since this statement is only built in select-for-update mode.
            sql = "UPDATE " + tableName + " SET MD_DATA=empty_blob() WHERE CD_ID=" + cdIdSelector;
        } else {
            sql = "UPDATE " + tableName + " SET MD_DATA=NULL WHERE CD_ID=" + cdIdSelector;
        }
        return con.prepareStatement(sql);
    }

    private PreparedStatement createPreparedStatementForUpdate(final Connection con,
            final String tableName) throws SQLException {
        String sql;
        if (useSelectForUpdateForBlobs) {
            // FOR UPDATE takes a row lock held until commit, which is why this mode needs
            // auto-commit off.
            sql = "SELECT MD_DATA FROM " + tableName + " WHERE CD_ID=" +
                    cdIdSelector + " FOR UPDATE";
        } else {
            sql = "UPDATE " + tableName + " SET MD_DATA=? WHERE CD_ID=" + cdIdSelector;
        }
        return con.prepareStatement(sql);
    }

    private PreparedStatement createPreparedStatementForInsert(final Connection con,
            final String tableName) throws SQLException {
        String sql;
        if (useSelectForUpdateForBlobs) {
            sql = "INSERT INTO " + tableName + " ( CD_ID, MD_DATA ) VALUES" + " ( ?, empty_blob() )";
        } else {
            sql = "INSERT INTO " + tableName + " ( CD_ID, MD_DATA ) VALUES" + " ( ?, ? )";
        }
        return con.prepareStatement(sql);
    }

}
