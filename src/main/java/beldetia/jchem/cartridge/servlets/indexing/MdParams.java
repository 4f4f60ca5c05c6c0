/*
 * Describes one molecular descriptor table by its name, descriptor class name, settings text and
 * comment, and can drop and recreate that table through an MDTableHandler. Instances come from
 * three paths. createDefaultMdConf parses a "type:name" string. extractInstanceArray builds a list
 * either by running a SELECT statement or by loading a properties file that names each descriptor
 * and its settings file. The class name is derived from the settings XML only when hasType is
 * true; otherwise type stays null.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.DatabaseTools;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdParams {

    private static final Logger logger = Logger.getLogger(MdParams.class.getName());

    public static final String PARAM_SEPARATOR = ";";

    public static final char PARAM_NVDIVIDER = '=';

    private String name;

    private String type;

    private String settings;

    private String comment;

    /**
     * Deleting first means the create call always starts without an old table of this name. If the
     * delete fails with any error code other than 942, the exception is rethrown and creation is
     * never attempted.
     */
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        try {
            mdTableHandler.deleteMDTable(name);
            if (logger.isLoggable(Level.WARNING)) {
                // Logged only after a successful delete; a swallowed 942 skips this message.
                logger.warning("MD Table for " + name + " has been deleted.");
            }
        } catch (SQLException sqlException) {
            if (sqlException.getErrorCode() != 942) { // ignore non-existing MD table
                throw sqlException;
            }
        }

        mdTableHandler.createMDTable(name, type, settings, comment, true);
    }

    /**
     * params must not be null. For example, "CF:myfp" gives short type "CF" and table name "myfp",
     * while "CF" alone uses "CF" for both. settings stays null, so createMdTable passes null
     * settings for these instances.
     */
    public static MdParams createDefaultMdConf(String params) {

        // split at the ':' divider into type and name
        String mdShortTypeName = null;
        String mdName = null;
        // Only the first colon splits the string, so "A:b:c" yields type "A" and name "b:c".
        int colonPos = params.indexOf(':');
        if (colonPos > -1) {
            // type before the colon, name after it
            mdShortTypeName = params.substring(0, colonPos);
            mdName = params.substring(colonPos + 1);
        } else {
            // no colon divider, use the type as name
            mdShortTypeName = params;
            mdName = params;
        }

        MdParams mdParams = new MdParams();
        mdParams.name = mdName;
        MolecularDescriptor md;
        // "MSCR" is matched case-insensitively and built directly; every other short name goes
        // through MolecularDescriptor.newInstance. Only the class name of the resulting descriptor
        // is kept.
        if (mdShortTypeName.equalsIgnoreCase("MSCR")) {
            md = new MarkushDescriptor();
        } else {
            md = MolecularDescriptor.newInstance(mdShortTypeName);
        }
        mdParams.type = md.getClass().getName();
        // TODO: return default settings?
        mdParams.comment = mdShortTypeName + " with default settings";

        return mdParams;
    }

    /**
     * The branch is chosen by prefix. Text beginning with "select " in any letter case, trailing
     * space included, is run as SQL; anything else is treated as a properties file path. A leading
     * space, or a tab after SELECT, therefore sends the text to the file branch.
     */
    public static MdParams[] extractInstanceArray(Connection connection, String mdDescParams, boolean hasType) throws IOException, SQLException { // Extract the parameters of extra columns
        if (mdDescParams.toLowerCase().startsWith("select ")) {
            return instanceArrayFromFullSql(connection, mdDescParams, hasType);
        } else {
            return instanceArrayFromPropertyFile(mdDescParams, hasType);
        }
    }

    private static MdParams[] instanceArrayFromPropertyFile(String mdDescParams, boolean hasType) throws IOException {
        // parse md desc file
        Properties mdDescList = new Properties();
        InputStream is = new FileInputStream(mdDescParams);
        try {
            mdDescList.load(is);
        } finally {
            is.close();
        }
        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        String pcString;
        if ((pcString = mdDescList.getProperty("descriptor.count")) == null) {
            throw new IllegalArgumentException("'descriptor.count' property is missing from file '" + mdDescParams);
        }
        // The count drives a 1-based key loop. A count of 2 reads mdname.1, mdcomment.1 and
        // mdsettingsfile.1, then the .2 keys; zero or a negative count returns an empty array. A
        // non-numeric count throws NumberFormatException and any missing key throws
        // IllegalArgumentException, so one bad entry aborts the whole list.
        int paramCount = Integer.parseInt(pcString);
        for (int i = 0; i < paramCount; i++) {
            int ix = i + 1;
            MdParams params = new MdParams();
            // get name and comment
            params.name = getProperty(mdDescList, "mdname." + ix);
            params.comment = getProperty(mdDescList, "mdcomment." + ix);
            // get the settings from file
            params.settings = getSettings(mdDescList, "mdsettingsfile." + ix); // TODO: use encrypted properties
            if (hasType) {
                // The settings XML is parsed here only to learn the descriptor's class; the
                // descriptor object itself is discarded.
                params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
            }
            // collect the instance
            paramsList.add(params);
        }
        MdParams[] mdParamsArr = new MdParams[paramsList.size()];
        paramsList.toArray(mdParamsArr);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + mdParamsArr.length + " parameter sets...");
        }
        return mdParamsArr;
    }

    private static String getProperty(Properties mdDescList, String key) {
        String value = mdDescList.getProperty(key);
        // A missing key fails at once instead of letting a null name, comment or file name reach
        // later steps.
        if (value == null) {
            throw new IllegalArgumentException("Expected property '" + key + "' not found.");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + value + "...");
        }
        return value;
    }

    private static String getSettings(Properties mdDescList, String key) throws IOException {
        String fileName = getProperty(mdDescList, key);
        // FileReader decodes the file with the platform default charset.
        Reader reader = new FileReader(fileName);
        try {
            StringWriter sw = new StringWriter();
            char[] cbuf = new char[4096];
            int count = reader.read(cbuf);
            // Only the count characters read on each pass are appended, so a short final chunk
            // adds no leftover characters from the previous read.
            for (; count != -1; count = reader.read(cbuf)) {
                sw.append(new String(cbuf, 0, count));
            }
            return sw.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Column positions are fixed: 1 is the name, 2 the comment and 3 the settings. The SQL text
     * runs as given, with no bind parameters.
     */
    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql, boolean hasType) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql=\"" + sql + "\"");
        }
        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        ResultSet rs = null;
        // The statement is prepared outside the try, so if preparing fails there is nothing to
        // close and the exception propagates directly.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            while (rs.next()) {
                MdParams params = new MdParams();
                // get name and comment
                params.name = DatabaseTools.readString(rs, 1);
                params.comment = DatabaseTools.readString(rs, 2);
                // get the settings
                params.settings = DatabaseTools.readString(rs, 3); // TODO: use encrypted properties
                if (hasType) {
                    params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
                }
                // collect the instance
                paramsList.add(params);
            }
        } finally {
            // Close failures are printed, not thrown, so both the result set and the statement get
            // a close attempt and an exception from the query itself is not masked.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        MdParams[] parr = new MdParams[paramsList.size()];
        paramsList.toArray(parr);
        return parr;
    }

    /**
     * Returns the comment.
     * 
     * @return the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns the name.
     * 
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the settings.
     * 
     * @return the settings.
     */
    public String getSettings() {
        return settings;
    }

    /**
     * Returns the type.
     * 
     * @return the type.
     */
    public String getType() {
        return type;
    }

}
