package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for checking if the structures stored in JChem tables
 * are compatible with the current installed version.
 *
 * An XML file stores information about the regeneration requirements
 * for JChem tables of older table versions.
 *
 * <p>Regeneration types used by this class:
 * 0 (full), 1 (chemical terms), 2 (no chemical terms),
 * 3 (molecular descriptors), 4 (any).</p>
 *
 * <p>Results of the checks: 1 if regeneration is needed, 0 if it is not
 * needed, 2 if the table was created by a newer version than the API.</p>
 *
 * @see DatabaseProperties
 */
public class RegenerationChecker {

    /**
     * Structure of the XML document will be cloned to avoid repeated XML
     * parsing.
     */
    private static Node documentNode = null;

    /**
     * XML name of the document already read.
     */
    private static String xmlName = null;

    /**
     * Default XML file for the version information.
     */
    protected static final String defaultXmlFile = "beldetia/jchem/regeneration.xml";

    /**
     * Version XML tag.
     */
    public static final String TAG_TABLE_VERSION = "version";

    /**
     * Condition XML tag.
     */
    public static final String TAG_CONDITION = "condition";

    /**
     * Property XML tag.
     */
    public static final String TAG_PROPERTY = "property";

    /**
     * Property name XML tag.
     */
    public static final String TAG_PROPERTY_NAME = "name";

    /**
     * Property value XML tag.
     */
    public static final String TAG_PROPERTY_VALUE = "value";

    /**
     * Full XML tag.
     */
    public static final String TAG_FULL = "full";

    /**
     * "ct" XML tag.
     */
    public static final String TAG_CT = "ct";
    
    /**
     * "noct" XML tag.
     */
    public static final String TAG_NOCT = "noct";

    /**
     * "md" XML tag.
     */
    public static final String TAG_MD = "md";

    /**
     * Version tag id XML attribute.
     */
    public static final String ATTR_ID = "id";

     /**
     * Comparison operation type XML attribute.
     */
    public static final String ATTR_OPERATION = "operation";

    public static final String OPER_EQUALS = "eq";

    public static final String OPER_NOT_EQUALS = "noteq";

    private static final Log log = LogFactory.getLog(RegenerationChecker.class);

    /**
     * Reads and clones an XML configuration document.
     * 
     * @param xmlFileName the XML filename
     * @return an XML configuration document, if any error occured <CODE>null</CODE> is returned 
     */
    public static synchronized Document getXml(String xmlFileName) {
        if (xmlFileName == null) {
            xmlFileName = defaultXmlFile;
        }

        DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            // The cache holds one document at a time, keyed by resource name. Asking for a
            // different name replaces it; asking for the same name again copies the cached root
            // into a fresh Document, so callers may modify what they get without touching the
            // cache.
            if (!xmlFileName.equals(xmlName)) {
                InputStream inStream = null;
                try {
                    inStream = RegenerationChecker.class.getClassLoader().getResourceAsStream(xmlFileName);
                    Document xml = db.parse(inStream);
                    xmlName = xmlFileName;
                    // Only a deep clone of the root element is kept, so the Document returned here
                    // and the cached node are independent.
                    documentNode = xml.getDocumentElement().cloneNode(true);
                    return xml;
                } finally {
                    if (inStream != null) {
                        inStream.close();
                    }
                }
            }
            Document document = db.newDocument();
            document.appendChild(document.importNode(documentNode, true));
            return document;
        } catch (Exception e) {
            // Any failure, whether a missing resource, a parse error or a close error, clears the
            // cache so the next call retries the read instead of reusing partial state. Callers
            // get null, and the overloads that pass this result on without checking then fail when
            // they read the document element.
            xmlName = null;
            documentNode = null;
            log.error("Error occured when reading regeneration configuration file: " + xmlFileName, e);
            return null;
        }
    }

    /**
     * Checks if the given table is compatible with the Jchem version.
     *
     * <p>It calls the function
     * {@link #isRegenerationNeeded(String, DatabaseProperties, int)}
     * with the regeneration type 4 (any).</p>
     *
     * @param tableName the table name
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the tables
     * @return 1 if a table needs regeneration,
     * 0 if the table is already regenerated,
     * 2 if the table was created by a newer version than the api
     * @throws SQLException
     *
     * @see #isRegenerationNeeded(String, DatabaseProperties, int)
     * @see #isRegenerationNeeded(String, DatabaseProperties, Document, int)
     * @see #isRegenerationNeededExact(String, DatabaseProperties, Document, int)
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp) throws SQLException {
        return isRegenerationNeeded(tableName, dp, 4);
    }

    /**
     * Checks if the given table is compatible with the Jchem version.
     *
     * <p>It calls the function
     * {@link #isRegenerationNeeded(String, DatabaseProperties, Document, int) isRegenerationNeeded(String, DatabaseProperties, Document, int)}
     * with the default regeneration xml document as the third parameter.</p>
     *
     * @param tableName the table name
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the tables
     * @param regenerationType It specifies what kind of regeneration needed to be checked:
     * the regeneration of the full structures or only the
     * chem terms or any of these.
     * @return 1 if a table needs regeneration,
     * 0 if the table is already regenerated,
     * 2 if the table was created by a newer version than the api
     * @throws SQLException
     *
     * @see #isRegenerationNeeded(String, DatabaseProperties)
     * @see #isRegenerationNeeded(String, DatabaseProperties, Document, int)
     * @see #isRegenerationNeededExact(String, DatabaseProperties, Document, int)
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, int regenerationType)
            throws SQLException {
        return isRegenerationNeeded(tableName, dp, getXml(null), regenerationType);
    }

    /**
     * Checks if the given table is compatible with the Jchem version.
     *
     * <p>Every regeneration type is checked exactly first; if any of them
     * reports a table of a newer version, 2 is returned at once. The results
     * are then combined according to the requested regeneration type:</p>
     * <ul>
     *   <li><b>0 (full):</b> needed if full regeneration is needed, or both
     *   chemical term and non chemical term regeneration are needed.</li>
     *   <li><b>1 (ct):</b> needed if chemical term regeneration is needed
     *   but non chemical term regeneration is not.</li>
     *   <li><b>2 (noct):</b> needed if non chemical term regeneration is needed
     *   but chemical term regeneration is not.</li>
     *   <li><b>4 (any):</b> needed if any kind of regeneration is needed.</li>
     * </ul>
     * <p>Otherwise 0 is returned for types 1 and 2, and the exact result of
     * the requested type for the other types.</p>
     *
     * @param tableName the table name
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the tables
     * @param xml a Document object containing the necessary information about
     * the regeneration requirements. The default one is read from
     * <code>beldetia/jchem/regeneration.xml</code>.
     * @param regenerationType It specifies what kind of regeneration needed to be checked:
     * the regeneration of the full structures or only the
     * chem terms or any of these.
     * @return 1 if a table needs regeneration,
     * 0 if the table is already regenerated,
     * 2 if the table was created by a newer version than the api
     * @throws SQLException
     *
     * @see #isRegenerationNeeded(String, DatabaseProperties, int)
     * @see #isRegenerationNeeded(String, DatabaseProperties)
     * @see #isRegenerationNeededExact(String, DatabaseProperties, Document, int)
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, Document xml,
                                           int regenerationType)
            throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("isRegenerationNeeded - regenerationType :" + regenerationType);
        }

        Map<Integer, Integer> chkRes = new HashMap<Integer, Integer>();
        // Every exact type is evaluated before the requested one is combined. A newer-version
        // result (2) for any type wins over everything else, even when the requested type would
        // otherwise report 0.
        for (int type : RegenerationConstants.GROUP_TYPE_ANY) {
            int regenResult = isRegenerationNeededExact(tableName, dp, xml, type);
            if (regenResult == 2) {
                return 2;
            }
            chkRes.put(type, regenResult);
        }

        // Chemical term and non chemical term regeneration together amount to a full regeneration.
        // So type 1 or 2 alone reports 1 only when the other one is not needed; when both are
        // needed, only type 0 reports 1.
        switch (regenerationType) {
            case 0: {
                if (chkRes.get(0) == 1
                        ||
                        (chkRes.get(1) == 1 &&
                        chkRes.get(2) == 1)) {
                    return 1;
                }
                break;
            }
            case 1: {
                if (chkRes.get(1) == 1 &&
                    chkRes.get(2) != 1) {
                    return 1;
                }
                break;
            }
            case 2: {
                if (chkRes.get(2) == 1 &&
                    chkRes.get(1) != 1) {
                    return 1;
                }
                break;
            }
            case 4: {
                for (int type : RegenerationConstants.GROUP_TYPE_ANY) {
                    if (chkRes.get(type) == 1) {
                        return 1;
                    }
                }
                break;
            }
        }
        // This fallback is reached when the switch did not return. For types 1 and 2 it returns
        // 0, because the switch already handled every case in which they report 1.
        // For type 3 it returns the exact molecular descriptor result. An unknown type such as 4,
        // when nothing is needed, or 5 returns 0.
        if (chkRes.containsKey(regenerationType) && regenerationType != 1 && regenerationType != 2) {
            return chkRes.get(regenerationType);
        }
        return 0;
    }

    /**
     * Checks if the given table is compatible with the Jchem version
     * for exactly one regeneration type: 0 (full), 1 (chemical terms),
     * 2 (no chemical terms) or 3 (molecular descriptors).
     *
     * <p>The version property of the table belonging to the regeneration type
     * is compared with the current table version, and the conditions of the
     * intermediate versions in the XML document are evaluated.</p>
     *
     * @param tableName the table name
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the tables
     * @param xml a Document object containing the necessary information about
     * the regeneration requirements. The default one is read from
     * <code>beldetia/jchem/regeneration.xml</code>.
     * @param regenerationType It specifies what kind of regeneration needed to be checked.
     * @return 1 if a table needs regeneration,
     * 0 if the table is already regenerated,
     * 2 if the table was created by a newer version than the api
     * @throws SQLException if the table does not exist
     *
     * @see #isRegenerationNeeded(String, DatabaseProperties, int)
     * @see #isRegenerationNeeded(String, DatabaseProperties)
     * @see #isRegenerationNeeded(String, DatabaseProperties, Document, int)
     */
    public static int isRegenerationNeededExact(String tableName, DatabaseProperties dp, Document xml,
                                           int regenerationType)
            throws SQLException {

        // An empty property map is taken to mean the table is unknown, so the exception is thrown
        // before any version comparison is made.
        Map<String, String> tableProps = dp.getTableProperties(tableName);
        if (tableProps.size() == 0) {
            throw new SQLException("Table '" + tableName + "' does not exist");
        }

        // A table with no chemical term columns, or no molecular descriptors, can never need that
        // kind of regeneration, whatever its version properties hold.
        if ((regenerationType == 1 &&
                dp.getChemTermColumns(tableName).length < 1) ||
                (regenerationType == 3 &&
                 dp.getMolecularDescriptors(tableName).length < 1)
                ) {
            return 0;
        }

        String property = "version";
        if (regenerationType == 1) {
            property = "ctVersion";
        } else if (regenerationType == 3) {
            property = "mdVersion";
        }

        String versionStr = tableProps.get(property);
        if (versionStr == null) {
            // Tables without version information always need regeneration.
            return 1;
        }
        // Version strings are compared as the integers that TableVersion produces, so ordering
        // depends only on toInt().
        int tableVersion = new TableVersion(versionStr).toInt();

        // Only version entries in the half-open range (tableVersion, current] matter: changes the
        // table already includes, and changes beyond this API, are skipped. For example, with a
        // table at 5 and a current version of 8, only the entries 6, 7 and 8 are examined.
        if (tableVersion < VersionInfo.getJChemTableVersion()) {
            Element rootElem = xml.getDocumentElement();
            NodeList versions = rootElem.getElementsByTagName(TAG_TABLE_VERSION);

            if (versions == null || versions.getLength() <= 0) {
                return 0;
            }
            for (int i = 0; i < versions.getLength(); ++i) {
                Element versionElem = (Element) versions.item(i);
                int version = 0;
                try {
                    version = new TableVersion(versionElem.getAttribute(ATTR_ID)).toInt();
                } catch (NullPointerException e) {
                    continue;
                }

                if (version <= tableVersion || version > VersionInfo.getJChemTableVersion())
                    continue;

                String tag = getTag(regenerationType);
                Element tagElem = (Element) versionElem.getElementsByTagName(tag).item(0);

                // No relevant regeneration type in this version.
                if (tagElem == null) {
                    continue;
                }

                NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
                // Without conditions regeneration is always needed
                if (conditions.getLength() == 0) {
                    return 1;
                }

                // The conditions are OR-ed: the first one that matches the table properties makes
                // regeneration needed.
                for (int j = 0; j < conditions.getLength(); ++j) {
                    if (processCondition((Element) conditions.item(j), tableProps)) {
                        return 1;
                    }
                }
            }
        } else if (tableVersion > VersionInfo.getJChemTableVersion()) {
            return 2;
        }
        return 0;
    }

    private static String getTag(int regenerationType) {
        switch (regenerationType) {
            case 0:
                return TAG_FULL;
            case 1:
                return TAG_CT;
            case 2:
                return TAG_NOCT;
            case 3:
                return TAG_MD;
        }
        // Type 4 and unknown types map to the empty tag name.
        return "";
    }

    /**
     * Finds the table version of a table.
     * Table version determines the version of JChem tools needed to read the
     * table. It changes with the first and only the first change in the format
     * representing the structures in the table. JChem tables may exist which are compatible
     * with the current and certain older version of JChem and deduction of the
     * table version will give the version which is a long way back.
     *
     * @param tableName the name of the table.
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the table.
     * @return the minimum version of JChem structure tables this table is
     * compatible with. Version numbers are TableVersion objects.
     * @throws SQLException
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties dp) throws SQLException {
        return deduceTableVersion(tableName, dp, 4);
    }

    /**
     * Finds the table version of a table.
     * Table version determines the version of JChem tools needed to read the
     * table. It changes with the first and only the first change in the format
     * representing the structures in the table. JChem tables may exist which are compatible
     * with the current and certain older version of JChem and deduction of the
     * table version will give the version which is a long way back.
     *
     * @param tableName the name of the table.
     * @param dp a DatabaseProperties instance used for getting the properties
     * of the table.
     * @param regenerationType a regeneration type
     * @return the minimum version of JChem structure tables this table is
     * compatible with. Version numbers are TableVersion objects.
     * @throws SQLException
     *
     * @see RegenerationConstants
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties dp, int regenerationType) throws SQLException {
        Map<String, String> tableProps = dp.getTableProperties(tableName);
        Document xml = getXml(null);

        Element rootElem = xml.getDocumentElement();
        NodeList versions = rootElem.getElementsByTagName(TAG_TABLE_VERSION);

        if (versions != null && versions.getLength() > 0) {
            // This loop walks backwards from the last version element, so the newest matching
            // version in document order is returned as the deduced table version.
            for (int i = versions.getLength() - 1; i >= 0; --i) {
                Element versionElem = (Element) versions.item(i);
                int version = 0;
                try {
                    version = new TableVersion(versionElem.getAttribute(ATTR_ID)).toInt();
                } catch (NumberFormatException e) {
                    continue;
                }

                String tag = "";
                // For type 4 or any other type, tag stays empty and the version element itself is
                // searched for conditions. Because getElementsByTagName looks at all descendants,
                // the conditions under every type tag of that version are included.
                switch (regenerationType) {
                    case 0:
                        tag = TAG_FULL;
                        break;
                    case 1:
                        tag = TAG_CT;
                        break;
                    case 2:
                        tag = TAG_NOCT;
                        break;
                    case 3:
                        tag = TAG_MD;
                        break;
                }

                Element tagElem = null;
                if (tag.equals("")) {
                    tagElem = versionElem;
                } else {
                    tagElem = (Element) versionElem.getElementsByTagName(tag).item(0);
                }
                if (tagElem == null) {
                    // Chemical term and non chemical term changes are also implied by a full
                    // change, so for types 1 and 2 the lookup falls back to the full tag when its
                    // own tag is absent.
                    if (regenerationType == 2 ||
                            regenerationType == 1) {
                        tagElem = (Element) versionElem.getElementsByTagName(TAG_FULL).item(0);
                    }
                    if (tagElem == null) {
                        continue;
                    }
                }

                NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
                if (conditions.getLength() == 0) {
                    return new TableVersion(version);
                } else {
                    for (int j = 0; j < conditions.getLength(); ++j) {
                        if (processCondition((Element) conditions.item(j), tableProps)) {
                            return new TableVersion(version);
                        }
                    }
                }
            }
        }
        // If no version entry applies, the table is reported as matching the current table
        // version.
        return new TableVersion(VersionInfo.getJChemTableVersion());
    }

    /**
     * Returns true if any property of a condition element is
     * fulfilled by the table properties.
     *
     * @param conditionElem the condition element which contains the checked properties.
     * @param tableProps the table properties of the checked table.
     * @return true if any property of the condition element is
     * fulfilled by the table properties; otherwise false.
     */
    private static boolean processCondition(Element conditionElem, Map<String, String> tableProps) {
        // Each property is tested on its own, so a condition is satisfied as soon as any single
        // property matches, not only when all of them do. A condition with no property elements
        // never matches.
        NodeList properties = conditionElem.getElementsByTagName(TAG_PROPERTY);
        for (int k = 0; k < properties.getLength(); ++k) {
            Element propertyElem = (Element) properties.item(k);
            Element nameElem = (Element) propertyElem.getElementsByTagName(TAG_PROPERTY_NAME).item(0);
            // Only the first value element is compared; any further values are collected but not
            // used. An operation other than "eq" or "noteq", or an empty one, never matches.
            String operation = nameElem.getAttribute(ATTR_OPERATION);
            String name = nameElem.getFirstChild().getNodeValue();

            Vector<String> valueList = new Vector<String>();
            NodeList values = propertyElem.getElementsByTagName(TAG_PROPERTY_VALUE);
            for (int l = 0; l < values.getLength(); ++l) {
                Element valueElem = (Element) values.item(l);
                // Both the values and the table property are lowercased, so the comparison ignores
                // case.
                valueList.add(valueElem.getFirstChild().getNodeValue().toLowerCase());
            }

            String property = tableProps.get(name);
            if (property == null) {
                // Some properties are absent from older tables, so fixed defaults stand in for
                // them. Any other missing property makes this property match nothing.
                property = getDefaultProperty(name);
            }
            if (property != null) {
                property = property.toLowerCase();

                if (operation.equals(OPER_EQUALS) && property.equals(valueList.get(0))) {
                    return true;
                }

                if (operation.equals(OPER_NOT_EQUALS) && !property.equals(valueList.get(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the list of the JChem tables that need regeneration of the
     * given type.
     *
     * @param conh a connection handler.
     * @param regenerationType requested regeneration type
     * @return the names of the tables that need regeneration
     * @throws SQLException
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int regenerationType) throws SQLException {
        return getTablesToRegenerate(conh, regenerationType, null);
    }

    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int regenerationType, ProgressWriter pw) throws SQLException {
        List<String> regenTables = new Vector<String>();
        DatabaseProperties dp = new DatabaseProperties(conh, false);

        if (log.isTraceEnabled()) {
            // The Throwable is created only so that the trace log includes the stack of the
            // caller.
            log.trace("getTablesToRegenerate", new Throwable("getTablesToRegenerate"));
        }
        if (log.isDebugEnabled()) {
            log.debug("Structure table references found in jchemproperties table:");
            List<String> names = dp.getStructureTableNames();
            for (int i = 0; i < names.size(); ++i) {
                log.debug(names.get(i));
            }
        }

        for (Iterator<String> tables = TableNames.iterator(conh, pw); tables.hasNext();) {
            String tableName = tables.next();
            // Only tables with result 1 are listed. Tables created by a newer version (2) are left
            // out along with the up-to-date ones.
            if (isRegenerationNeeded(tableName, dp, regenerationType) == 1) {
                regenTables.add(tableName);
            }
        }

        return regenTables;
    }

    /**
     * Gets what type of regeneration needed by the specified table.
     * This funtion does not check whether molecular descriptor regeneration is
     * neccessary.
     *
     * @param dp table properties for tables containing structures
     * @param tableName the name of the table
     * @return -1 if no regeneration is needed, and the necessary regeneration
     * type is returned otherwise.
     * @throws SQLException
     */
    public static int getRegenerationTypeForTable(DatabaseProperties dp, String tableName) throws SQLException {
        // The types are tried in the order of GROUP_TYPE_ANY, and the first that needs
        // regeneration is returned. Type 3 is skipped, as the contract states.
        for (int type : RegenerationConstants.GROUP_TYPE_ANY) {
            if (type != 3 &&
                isRegenerationNeeded(tableName, dp, type) == 1) {
                return type;
            }
        }
        return -1;
    }

    /**
     * Gets the table columns to regenerate for the given regeneration type.
     *
     * <p>For type 1 (chemical terms) the chemical term columns are returned.
     * For types 0 (full) and 2 (no chemical terms) the "cd_" columns not
     * excluded are returned, and for type 0 the chemical term columns too.
     * </p>
     *
     * @param conh connection handler
     * @param tableName table name
     * @param regenerationType regeneration kind
     * @return the lower case names of the columns to regenerate;
     * empty if no fields have to be regenerated.
     * @throws SQLException
     */
    public static List<String> getColumnsToRegenerate(ConnectionHandler conh,
                                                      String tableName,
                                                      int regenerationType)
            throws SQLException {
        List<String> regenColumns = new Vector<String>();

        List<String> ctCols = new Vector<String>();
        if (regenerationType == 1 ||
                regenerationType == 0) {
            for (String ctColumn : new DatabaseProperties(conh, false).getChemTermColumns(tableName)) {
                ctCols.add(ctColumn.toLowerCase());
            }
        }

        if (regenerationType == 2 ||
            regenerationType == 0) {
            List<String> excludedCols = new Vector<String>();
            for (String exColumn : RegenerationConstants.EXCLUDED_CD_FIELDS) {
                excludedCols.add(exColumn);
            }

            Statement stmt = conh.getConnection().createStatement();
            try {
                // The WHERE clause can never be true, so no rows are read; the query is run only
                // for its column metadata. The table name is put directly into the SQL text.
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
                try {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
                        String columnName = rsmd.getColumnName(i).toLowerCase();
                        // Chemical term columns are added here only for type 0, since ctCols stays
                        // empty for type 2. Each column is listed once, in result set order.
                        if ((columnName.startsWith("cd_") && !excludedCols.contains(columnName)) ||
                                ctCols.contains(columnName)) {
                            regenColumns.add(columnName);
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }

        } else
        if (regenerationType == 1)
            regenColumns = ctCols;

        return regenColumns;
    }

    private static String getDefaultProperty(String name) {
        if (name.equals("tautomerDuplicateFiltering")) {
            return "false";
        } else if (name.equals("tableType")) {
            return "2";
        }

        return null;
    }
}
