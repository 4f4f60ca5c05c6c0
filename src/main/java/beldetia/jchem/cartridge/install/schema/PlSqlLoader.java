/*
 * Runs SQL*Plus-style scripts over a JDBC connection, read from a file, a classpath resource or a
 * stream. load(BufferedReader) splits the script into statements at lines that start with "/",
 * dropping comment lines and "whenever"/"show" lines. It passes each statement to load0, which
 * executes it and then queries all_errors through checkErrors. Any compilation error recorded for
 * an object of the current user therefore also fails the load.
 */
package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlSqlLoader {
    private static final Logger logger = Logger.getLogger(PlSqlLoader.class.getName());

    private Connection conn;

    public PlSqlLoader(Connection conn) {
        this.conn = conn;
    }

    /**
     * Closes the file reader even when a statement fails.
     */
    public void load(String fileName) throws IOException, SQLException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));

        try {
            load(br);
        } finally {
            br.close();
        }
    }

    /**
     * Closes the resource stream itself, whereas loadFromStream leaves closing to the caller.
     */
    public void loadFromResource(String resourceName) throws IOException, SQLException {
        InputStream resourceStream = getResourceAsStream(resourceName);

        try {
            load(new BufferedReader(new InputStreamReader(resourceStream)));
        } finally {
            resourceStream.close();
        }
    }

    public void loadFromStream(InputStream stream) throws IOException, SQLException {
        load(new BufferedReader(new InputStreamReader(stream)));
    }

    /**
     * Lines are trimmed and each is appended after a newline, so "create table t (", "  x number)"
     * and then "/" run as "\ncreate table t (\nx number)". Text still buffered when the input
     * ends, with no closing "/" line, is never executed.
     */
    public void load(BufferedReader br) throws IOException, SQLException {
        StringBuilder source = new StringBuilder();
        boolean blockCommentOpen = false;

        String line = br.readLine();

        while (line != null) {
            line = line.trim();
            // A "whenever" or "show" line discards the statement gathered so far instead of ending
            // it.
            if (line.toLowerCase().startsWith("whenever") || line.toLowerCase().startsWith("show")) {
                source = new StringBuilder();
            } else if (line.toLowerCase().startsWith("rem ") || line.startsWith("--")) {
                // skip comment line
            } else if (blockCommentOpen) {

                if (line.endsWith("*/")) {
                    blockCommentOpen = false;
                }
                line = br.readLine();
                // Reads the next line here and skips the common read at the end of the loop.
                continue;
            } else if (line.startsWith("/*")) {
                // re-examine the same line, so a comment closed on it ends here
                blockCommentOpen = true;
                continue;
            } else if (line.startsWith("/")) {
                load0(source.toString());
                source = new StringBuilder();
            } else {
                source.append("\n").append(line);
            }
            line = br.readLine();
        }
    }

    /**
     * Wraps an execution failure with the statement text. The error check sits in finally, so it
     * also runs after a failed execute, and if it throws then, its exception replaces the wrapped
     * one.
     */
    private void load0(String string) throws SQLException {
        Statement stmt = conn.createStatement();

        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("=======================================> Executing <=======================================\n" + string);
            }
            stmt.execute(string);
        } catch (SQLException sqlException) {
            throw new SQLException("Statement " + string + " failed", sqlException);
        } finally {
            try {
                // Owner null and name "%" cover every object of the connected user, so errors
                // already recorded for any of them make this statement fail too.
                checkErrors(conn, null, "%", null);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Resolves the resource through the thread's context class loader; a missing resource raises
     * an exception showing the class path instead of returning null.
     */
    public InputStream getResourceAsStream(String resourcePath) {
        InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);

        if (resourceStream == null) {
            throw new RuntimeException(
                "classpath is: " +
                System.getProperty("java.class.path") + ": " +
                resourcePath +
                " not found as " +
                this.getClass().getClassLoader().getResource(this.getClass().getSimpleName())
            );
        }

        return resourceStream;
    }

    /**
     * When owner is null the query compares against "user", so only the name is bound; otherwise
     * owner is bound first and name second. The name is matched with LIKE, so "%" selects all
     * objects.
     */
    public static void checkErrors(Connection conn, String owner, String name, PlSqlErrorHandler eh) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("owner=" + owner + ", name=" + name + ", eh=" + eh);
        }
        StringBuffer buffer = new StringBuffer();
        String errorCheckSql = "select owner, type, name, text, line, position from all_errors where owner = " + (owner == null ? "user" : "upper(?)") + " and name like upper(?) " +
                "order by sequence";
        PreparedStatement pstmt = conn.prepareStatement(errorCheckSql);

        try {
            int idxParam = 1;

            if (owner != null) {
                pstmt.setString(idxParam++, owner);
            }
            pstmt.setString(idxParam++, name);

            ResultSet rs = pstmt.executeQuery();

            try {
                while (rs.next()) {
                    String errorOwner = rs.getString("owner");
                    String errorType = rs.getString("type");
                    String objectName = rs.getString("name");
                    String text = rs.getString("text");
                    String line = rs.getString("line");
                    String position = rs.getString("position");

                    // The handler only sees the first error's text and may throw to stop before
                    // the remaining rows are read.
                    if (buffer.length() == 0 && eh != null) {
                        eh.handleErrorText(text);
                    }
                    buffer.append("\n");
                    buffer.append(errorOwner + ": " + errorType + " " + objectName + "[").append(line).append(",").append(position).append("]: ").append(text);
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }

        // Each error row is added as a line "OWNER: TYPE NAME[line,position]: text", and all of
        // them go into one exception.
        if (buffer.length() > 0) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("error=" + buffer.toString());
            }
            
            throw new SQLException(buffer.toString());
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("No error");
        }
    }

    /**
     * Callback that checkErrors gives the first error text it finds.
     */
    public interface PlSqlErrorHandler {
        public void handleErrorText(String errorText) throws SQLException;
    }

}
