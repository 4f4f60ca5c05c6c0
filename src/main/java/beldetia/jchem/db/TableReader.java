/*
 * Fetches the stored structure source for one row of a structure table, given its cd_id, and
 * returns it as text after undoing the table's compressed storage formats when the stored bytes
 * are in one of them.
 */
package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolInputStream;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A class for reading structures without any processing.
 * 
 */
public class TableReader {

    /**
     * Returns null when no row has the given cd_id; when decompression fails the error is printed
     * and the raw stored bytes are turned into the String instead.
     */
    public static String getStructureSource(Connection con, String tableName, int cd_id) throws SQLException {
        String source = null;
        String sql = "SELECT cd_structure FROM " + tableName + " WHERE cd_id = " + cd_id;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    byte[] bytes = DatabaseTools.readBytes(rs, 1);
                    try {
                        bytes = decompressIfNeeded(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    source = new String(bytes);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return source;
    }

    private static byte[] decompressIfNeeded(byte[] bytes) throws IOException {
        //unzip if necessary
        MolInputStream molinput = new MolInputStream(
                new ByteArrayInputStream(bytes));

        String formatstring = molinput.getFormat();
        // Only formats whose name starts with one of these four prefixes are converted by
        // MdlCompressor; any other format is returned byte for byte unchanged.
        if (formatstring.startsWith("csmol") ||
                formatstring.startsWith("cssdf") ||
                formatstring.startsWith("csrdf") ||
                formatstring.startsWith("csrxn")) {

            bytes = MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS);
        }
        molinput.close();
        return bytes;
    }

}
