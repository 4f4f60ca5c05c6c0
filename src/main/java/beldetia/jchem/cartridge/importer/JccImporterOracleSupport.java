/*
 * Supplies Oracle-specific LOB handling for the importer. getTmpCLOB and getTmpBLOB write a value
 * into a session-duration temporary LOB, which JccImporter binds and frees after each insert.
 * updateBigLOBs writes large values into an existing row. It selects the LOB columns FOR UPDATE by
 * key, using a statement from createPreparedStatement that it returns for reuse. It then streams
 * each value into the locator at the matching position, through writeToWriter for CLOBs or an
 * output stream for BLOBs.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * JCC importer oracle specific features.
 * 
 */
public class JccImporterOracleSupport {

    /**
     * get temporary clob.
     */
    public static CLOB getTmpCLOB(Connection con, String clobData) throws SQLException, IOException {
        CLOB tempClob = null;
        // The temporary CLOB is cached and lives for the session unless freed; the caller is
        // responsible for freeing it.
        tempClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);
        tempClob.open(CLOB.MODE_READWRITE);
        // Writing starts at position 1, and closing the writer and then the LOB completes the
        // write before the locator is returned.
        Writer tempClobWriter = tempClob.setCharacterStream(1);
        tempClobWriter.write(clobData);
        tempClobWriter.flush();
        tempClobWriter.close();
        tempClob.close();
        return tempClob;
    }

    /**
     * get temporary blob.
     */
    public static BLOB getTmpBLOB(Connection con, byte[] blobData) throws SQLException, IOException {
        BLOB tempBlob = null;
        // Same pattern for binary data: a session-duration, cached temporary BLOB written from
        // offset 1.
        tempBlob = BLOB.createTemporary(con, true, BLOB.DURATION_SESSION);
        tempBlob.open(BLOB.MODE_READWRITE);
        OutputStream out = tempBlob.setBinaryStream(1);
        out.write(blobData);
        out.flush();
        out.close();
        tempBlob.close();
        return tempBlob;
    }

    /**
     * Convert Object to string and write it to the writer.
     * 
     * @param value to be written.
     */
    private static void writeToWriter(Writer writer, Object value) throws IOException, SQLException {
        // Values of any other type write nothing, yet the writer is still flushed and closed.
        String str = null;
        if (value instanceof byte[]) {
            str = ByteArrayConverterUtil.convertToString((byte[]) value);
            writer.write(str, 0, str.length());
        } else if (value instanceof String) {
            str = (String) value;
            writer.write(str, 0, str.length());
        } else if (value instanceof Clob) {
            Clob clobVal = (Clob) value;
            Reader reader = clobVal.getCharacterStream();
            try {
                int read = 0;
                // Clob values are copied in 4096-character chunks until read returns -1.
                char[] buffer = new char[4096];
                while ((read = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
        }
        writer.flush();
        writer.close();
    }

    /**
     * Update big lobs to the database.
     */
    public static PreparedStatement updateBigLOBs(Connection con, PreparedStatement pstmt,
            List<JccImporter.Field> bigLOBs,
            String tableName,
            String idColName, Object id) throws SQLException, IOException {
        // Follows getMetaData().getConnection() until it returns the connection it was called on,
        // so the LOB work runs on the innermost connection object.
        Connection retrievedConnection = null;
        do {
            if (retrievedConnection != null) {
                con = retrievedConnection;
            }
            retrievedConnection = con.getMetaData().getConnection();
        } while (retrievedConnection != con);
        boolean prevAutoCommit = con.getAutoCommit();
        // Autocommit is turned off so the FOR UPDATE row lock and the LOB locators stay valid
        // while writing; it is restored below only if it was on before.
        con.setAutoCommit(false);
        // A statement passed in must select the same columns in the same order as bigLOBs, because
        // column x+1 is paired with bigLOBs entry x.
        if (pstmt == null) {
            pstmt = createPreparedStatement(con, bigLOBs, tableName, idColName);
        }
        // The key is the single bind parameter.
        pstmt.setObject(1, id);
        ResultSet rs = pstmt.executeQuery();
        try {
            // If no row matches the key, there is nothing to write to, and this is reported as an
            // SQLException.
            if (!rs.next()) {
                throw new SQLException(
                        "ERROR: JChem could not set LOB values in table " + tableName
                        + " cd_id=" + id);
            }
            for (int x = 0; x < bigLOBs.size(); x++) {
                JccImporter.Field field = bigLOBs.get(x);
                OutputStream outstream = null;
                if (field.type == Types.CLOB) {
                    if (rs instanceof OracleResultSet) {
                        CLOB clob = ((OracleResultSet) rs).getCLOB(x + 1);
                        // Oracle locators are opened read-write around the write and closed in
                        // finally, even when writing fails.
                        clob.open(CLOB.MODE_READWRITE);
                        try {
                            Writer writer = clob.getCharacterOutputStream();
                            try {
                                writeToWriter(writer, field.value);
                            } finally {
                                writer.close();
                            }
                        } finally {
                            clob.close();
                        }
                    } else {
                        Clob clob = rs.getClob(x + 1);
                        Writer writer = clob.setCharacterStream(1);
                        try {
                            writeToWriter(writer, field.value);
                        } finally {
                            writer.close();
                        }
                    }
                } else {
                    // Any field not typed as CLOB is treated as binary.
                    if (rs instanceof OracleResultSet) {
                        BLOB blob = ((OracleResultSet) rs).getBLOB(x + 1);
                        outstream = blob.getBinaryOutputStream();
                    } else {
                        Blob blob = rs.getBlob(x + 1);
                        outstream = blob.setBinaryStream(1);
                    }
                    byte[] bytes = null;
                    // Strings are converted to bytes as in JccImporter; other values must be
                    // byte[].
                    if (field.value instanceof String) {
                        bytes = ByteArrayConverterUtil.convertToByteArray((String) field.value);
                    } else {
                        bytes = (byte[]) field.value;
                    }
                    outstream.write(bytes);
                    outstream.flush();
                    outstream.close(); // Very important to close stream!
                    // because bytes won't be written until you do
                }
            }
        } finally {
            rs.close();
            if (prevAutoCommit) {
                con.setAutoCommit(true);
            }
        }
        return pstmt;
    }

    /**
     * Create prepared statement to select the lob columns FOR UPDATE.
     */
    private static PreparedStatement createPreparedStatement(Connection con, List<JccImporter.Field> bigLOBs,
            String tableName, String idColName) throws SQLException {
        StringBuffer sql = new StringBuffer("select ");
        int count = 0;
        for (int x = 0; x < bigLOBs.size(); x++) {
            JccImporter.Field field = bigLOBs.get(x);
            // count++ puts a comma before every name except the first; e.g. fields MOL and IMG
            // with key cd_id give select MOL,IMG from T where cd_id= ? for update.
            if (count++ != 0) {
                sql.append(",");
            }
            sql.append(field.name);
        }
        sql.append(" from " + tableName + " where " + idColName + "= ? for update");
        return con.prepareStatement(sql.toString());
    }
}
