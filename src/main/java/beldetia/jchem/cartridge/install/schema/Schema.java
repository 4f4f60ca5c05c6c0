/*
 * Models one Oracle schema that holds the cartridge: buildFromDatabase reads its sequences, PL/SQL
 * units, operators and index types from the data dictionary into lists, and createUpgradePlan
 * compares these lists with those of a second Schema to produce create, upgrade and drop steps in
 * an UpgradePlan. Other methods run SQL (with a dry-run mode), compile units, load jar classes
 * through a staging table, empty the schema, and look up indexes, roles and users. All of them
 * share one lazily opened connection, conn. Several private methods use conn directly without
 * calling connect(), so buildFromDatabase, or another call that connects, must come before them.
 */
package beldetia.jchem.cartridge.install.schema;

import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.cartridge.config.JccInstallConfig;
import beldetia.jchem.cartridge.importer.JccImporterOracleSupport;
import beldetia.jchem.cartridge.install.InstallationException;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.install.Installer;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.jchem.cartridge.util.connection.ConnectionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

/**
 * Represents a version of a JChem Cartridge Schema. Contains Sequences, PlSqlPrograms, Operators,
 * IndexTypes that must be dropped/created/replaced. The order of creating/dropping/replacing is not important,
 * because it is being managed.
 */
public class Schema {

    private static final String EMPTY_SCHEMA_SQL_RESRC = "beldetia/jchem/cartridge/install/schema/empty-schema.sql";
    static final Logger logger = Logger.getLogger(Schema.class.getName());
    /**
     * Chooses dba_ over all_ dictionary views in getJcIndexes and is the only way to pass the
     * check in getRole.
     */
    private boolean isDba;
    private String username;
    private String password;
    private String connectionString;
    private String cartOwnerName;
    private List<Sequence> sequences = new ArrayList<Sequence>();
    private List<PlSqlProgram> plSqlPrograms = new ArrayList<PlSqlProgram>();
    private List<PlSqlOperator> operators = new ArrayList<PlSqlOperator>();
    private List<IndexType> indexTypes = new ArrayList<IndexType>();
    /**
     * Objects registered through add(); findDbObjectByName searches only this list, and
     * getUpgradeSteps puts it ahead of the dictionary-built lists.
     */
    private List<SchemaObject> newDbObjects = new ArrayList<SchemaObject>();
    Map<String, List<PlSqlOperatorBinding>> allOperatorBindings = new HashMap<String, List<PlSqlOperatorBinding>>();

    // connectivty
    Connection conn;


    /**
     * Only builds the connection URL and stores credentials; no connection is opened until
     * connect(). A null username is refused at once because later queries bind it and upper-case
     * it.
     */
    public Schema(final String hostName, final String port, final String instanceName,
            final String username, final String password,
            final String cartOwnerName, boolean isDba,
            final String connectionType) {

        if (username == null) {
            throw new IllegalArgumentException("userame must not be null");
        }
        this.username = username;
        this.password = password;
        this.cartOwnerName = cartOwnerName;
        this.isDba = isDba;
        this.connectionString = ConnectionString.getConnectionUrl(hostName, port, instanceName, connectionType);
    }

    /**
     * Idempotent: an existing connection is reused, and only after disconnect() has reset conn to
     * null is a new one opened.
     */
    public void connect() throws SQLException {
        if (conn == null) {
            conn = ConnectUtil.getConnection(connectionString, this.username, this.password);
        }
    }

    public void disconnect() throws SQLException {
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    public void buildFromDatabase() throws SQLException {

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Building schema model for " + username.toUpperCase() + "...");
        }

        // The collect methods use conn directly, so the connection must exist before any of them
        // runs.
        connect();
        collectSequences();
        collectPlSqlPrograms();
        collectOperators();
        collectIndexTypes();
        collectPlSqlProgramDependencies();
    }

    private void collectSequences() throws SQLException {

        // upper(?) lets a lower- or mixed-case username match the upper-case owner names stored in
        // the dictionary.
        final String sql = "select sequence_name from all_sequences "
                + "where sequence_owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            final ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    final String sequenceName = rs.getString("sequence_name");
                    sequences.add(new Sequence(this, sequenceName));
                }

            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    private void collectPlSqlPrograms() throws SQLException {

        // MINUS drops units that are only in the recycle bin and also removes duplicate rows,
        // because all_source has one row per source line.
        final String sql = "select distinct type, name from all_source where owner = upper(?) "
                + " MINUS SELECT type, object_name from user_recyclebin";
        final String sqlParam1 = username;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, sqlParam1);
            final ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    PlSqlProgram p = null;
                    String type = rs.getString(1);
                    String name = rs.getString(2);
                    // Names such as PACKAGE BODY or TYPE BODY become bodies, only the exact type
                    // TYPE becomes an object type, and anything else (PROCEDURE, FUNCTION,
                    // PACKAGE, ...) is a plain program.
                    if (type.endsWith("BODY")) {
                        p = new PlSqlProgramBody(this, type, name);
                    } else if (type.equals("TYPE")) {
                        p = new PlSqlObjectType(this, name);
                    } else {
                        p = new PlSqlProgram(this, type, name);
                    }
                    plSqlPrograms.add(p);
                }

            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    private void collectOperators() throws SQLException {

        final String sql = "select distinct operator_name from all_operators where owner = upper(?)";
        final String sqlParam1 = username;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, sqlParam1);
            final ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    operators.add(new PlSqlOperator(this, rs.getString(1)));
                }

            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Linear search using equals(); it returns the element from the list, not the peer passed in,
     * so callers get the object of that list's own version. Returns null when nothing matches or
     * the list is empty.
     */
    private <E> E getDbObject(final List<? extends E> list, final E peer) {

        for (E e : list) {
            if (e.equals(peer)) {
                return e;
            }
        }

        return null;
    }

    private void collectIndexTypes() throws SQLException {

        final String sql = "select indextype_name, implementation_name, partitioning "
                + "from all_indextypes where owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing " + sql + " using " + username + " for owner...");
            }
            final ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    final String indexTypeName = rs.getString("indextype_name");
                    final String implementationName = rs.getString("implementation_name");
                    final String partitioning = rs.getString("partitioning");
                    // One IndexType per dictionary row, keeping the implementation type name and
                    // the partitioning value alongside the name.
                    indexTypes.add(new IndexType(this, indexTypeName,
                            implementationName, partitioning));
                }


            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Adds a new object to the list of new <code>SchemaObject</code>s.
     */
    public void add(SchemaObject dbObject) {

        this.newDbObjects.add(dbObject);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(dbObject + " added to " + getUsername());
        }
    }

    private void collectPlSqlProgramDependencies() {

        //XXX not implemented yet
    }


    /**
     * Called on the schema holding the current version, with newVersion as the target; both
     * schemas' lists are read as they are filled at that moment. Each kind of object is matched
     * only against objects of the same kind.
     */
    public UpgradePlan createUpgradePlan(final Schema newVersion) throws Exception {
        UpgradePlan plan = new UpgradePlan();

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Preparing upgrade of JChem Cartridge in " + username.toUpperCase()
                    + " based on " + newVersion.username.toUpperCase() + "...");
        }

        // groups of DB objects that have peers(=same name, essentially same function) in current version
        prepareUpgrade(newVersion.sequences, sequences);
        // Every object ends up in exactly one of three cases: new only (create), in both
        // (upgrade), or current only (drop).
        prepareUpgrade(newVersion.plSqlPrograms, plSqlPrograms);
        prepareUpgrade(newVersion.operators, operators);
        prepareUpgrade(newVersion.indexTypes, indexTypes);

        plan.addSteps(getUpgradeSteps(newVersion));

        return plan;
    }

    /**
     * Finds the peer entities for objects listed in <code>newVersion</code>, then prepares
     * the upgrade of them.
     */
    private <E> void prepareUpgrade(final List<? extends SchemaObject> newVersions,
            final List<? extends SchemaObject> currentVersions) throws SQLException {

        for (SchemaObject nvObject : newVersions) {
            // Peers are found by SchemaObject.equals, so an object counts as new when no current
            // object is equal to it.
            final SchemaObject cvObject = getDbObject(currentVersions, nvObject);
            if (cvObject == null) {
                // must add if new version, but missing in current
                nvObject.prepareCreatePlan(this);
            } else {
                // there is peer, so we upgrade
                cvObject.prepareUpgradePlan(nvObject);
            }
        }
        // The second pass runs the other way to find current objects with no counterpart in the
        // new version; objects handled in the first pass are not visited again here.
        for (SchemaObject co : currentVersions) {
            final SchemaObject no = getDbObject(newVersions, co);
            if (no == null) {
                co.prepareDropPlan();
            }
        }
    }

    /**
     * Early-drop steps of every object come before all other steps, and the remaining steps are
     * ordered by the dependency graph built from the new version.
     */
    private List<UpgradeStep> getUpgradeSteps(final Schema newVersion)
            throws Exception {

        List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
        SchemaObjectDependencies deps = new SchemaObjectDependencies();
        deps.build(newVersion);
        List<SchemaObject> allObjects = new ArrayList<SchemaObject>();
        // Newly added objects go first, so their steps precede those of the dictionary-built lists
        // wherever the dependency ordering keeps list order.
        allObjects.addAll(newDbObjects);
        allObjects.addAll(sequences);
        allObjects.addAll(plSqlPrograms);
        allObjects.addAll(operators);
        allObjects.addAll(indexTypes);
        for (SchemaObject schemaObject : allObjects) {
            steps.addAll(schemaObject.getUpgradeEarlyDropSteps());
        }
        steps.addAll(deps.getUpgradeSteps(allObjects));
        return steps;
    }


    /**
     * Verifies all objects of this <code>Schema</code> against a <code>Schema</code>
     * representing the new version.
     * This verification might be final in the process of upgrading the cartridge,
     * such as recompiling objects, flipping flags, etc.
     *
     * @param newVersion the schema representing the new version
     */
    public void verifyBasedOn(final Schema newVersion) throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Verifying schema objects...");
        }
        // Compiles the whole schema first, then each non-body unit of the new version separately,
        // so errors are checked one unit at a time.
        compileFullSchema();
        compilePlSqlPrograms(newVersion);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Schema objects verified.");
        }
    }

    private void compileFullSchema() throws SQLException {

        /*
         * This command calls DBMS_UTILITY.COMPILE_SCHEMA, using as parameter uppercase schema name
         * For more info see API docs for DBMS_UTILITY.COMPILE_SCHEMA
         */

        final String sql = "call DBMS_UTILITY.compile_schema(" + toSqlLiteral(this.username) + ")";
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sql);
        }

        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, sql, e);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    private void compilePlSqlPrograms(final Schema newVersion) throws Exception {

        // Units are taken from newVersion but compiled through this schema's connection; bodies
        // are skipped.
        for (PlSqlProgram p : newVersion.plSqlPrograms) {
            if (!(p instanceof PlSqlProgramBody)) {
                compile(p);
            }
        }
    }

    private void compile(final PlSqlProgram p) throws Exception {

        // For a unit of type PROCEDURE named FOO this gives "alter PROCEDURE FOO compile".
        final String sql = "alter " + p.id.getType() + " " + p.id.getName() + " compile";
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sql);
        }
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
            // After a successful ALTER, the unit's compile errors are looked up under the
            // upper-cased owner name; the statement is closed even if this check throws.
            PlSqlLoader.checkErrors(this.conn, getUsername().toUpperCase(), p.id.getName(), null);
        } finally {
            stmt.close();
        }
    }


    /**
     * Gets all indexes associated with this cartridge.
     */
    public ArrayList<String[]> getJcIndexes(final ArrayList<String[]> badIndexes) throws Exception {
        final ArrayList<String[]> jcIndexes = new ArrayList<String[]>();
        String viewName = "all_indexes";
        if (isDba) {
            viewName = "dba_indexes";
        }
        final String sql = new StringBuilder().append("select owner, index_name, ").append(
                "partitioned from ").append(viewName).append(
                " where ityp_owner = ?").append(
                " and ityp_name = 'JC_IDXTYPE' ").append(" ORDER BY owner,index_name ").toString();
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1, cartOwnerName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) { // got one jc index
                    String idxOwner = rs.getString("owner");
                    String idxName = rs.getString("index_name");
                    String partioned = rs.getString("partitioned");
                    // Any Throwable while handling one index is caught, so a single broken index
                    // does not stop the scan. It is recorded as {"OWNER.INDEX", message} when
                    // badIndexes is given, and otherwise just left out.
                    try {
                        // A partitioned index whose partition query returns no rows adds nothing
                        // to the result.
                        if (partioned.equals("YES")) {
                            String sqlPartitions = "select partition_name from all_ind_partitions "
                                    + "where index_owner = ? and index_name = ?";
                            PreparedStatement stmtPartitions = conn.prepareStatement(sqlPartitions);
                            try {
                                stmtPartitions.setString(1, idxOwner);
                                stmtPartitions.setString(2, idxName);
                                ResultSet rsPartitions = stmtPartitions.executeQuery();
                                try {
                                    while (rsPartitions.next()) {
                                        String partName = rsPartitions.getString(1);
                                        String[] p = {idxOwner, idxName, partName};
                                        jcIndexes.add(p);
                                    }
                                } finally {
                                    rsPartitions.close();
                                }
                            } finally {
                                stmtPartitions.close();
                            }
                        } else {
                            String[] p = {idxOwner, idxName};
                            jcIndexes.add(p);
                        }
                    } catch (Throwable th) {
                        if (badIndexes != null) {
                            String[] p1 = {idxOwner + "." + idxName, th.getMessage()};
                            badIndexes.add(p1);
                        }
                    }
                }
            } finally {
                rs.close();
            }
            if (logger.isLoggable(Level.FINE) && badIndexes != null) {
                logger.fine("Found " + badIndexes.size() + " indexes in total.");
            }
            return jcIndexes;
        } finally {
            stmt.close();
        }
    }


    /**
     * Only objects registered through add() are searched; the name comparison ignores case and the
     * first match wins, with null when none matches.
     */
    public SchemaObject findDbObjectByName(final String identifier) {

        for (Iterator<? extends SchemaObject> iterator = newDbObjects.iterator(); iterator.hasNext(); ) {
            SchemaObject entity = iterator.next();
            if (entity.id.getName().equalsIgnoreCase(identifier)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Returns the first non-body program, in collection order, whose source mentions the
     * component; null if none does.
     */
    public PlSqlProgram findDbObjectByComponentName(final String componentName) throws SQLException {

        for (Iterator<PlSqlProgram> iterator = plSqlPrograms.iterator(); iterator.hasNext(); ) {
            PlSqlProgram p = iterator.next();
            if (specifiesComponent(p, componentName)) {
                return p;
            }
        }

        return null;
    }

    private boolean specifiesComponent(final PlSqlProgram p, final String component)
            throws SQLException {

        if (p instanceof PlSqlProgramBody) {
            return false;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking entity " + p.id + " for component " + component + "...");
        }
        // This is a case-insensitive substring test, so "foo" also matches a source that contains
        // only "foobar".
        boolean retval = p.getSource().toLowerCase().indexOf(component.toLowerCase()) != -1;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Component " + component
                    + (retval ? "" : " NOT") + " found in entity " + p.id);
        }

        return retval;
    }


    /**
     * Requires DBA rights, since the query reads dba_roles; without them an InstallationException
     * with ILLEGAL_PARAM_COMBO is thrown before any query runs.
     */
    public Role getRole(final String roleName) throws InstallationException, SQLException {

        if (isDba) {
            Role role;
            PreparedStatement pstmt = getConnection().prepareStatement(
                    "select count(*) cnt from dba_roles where upper(role) = upper(?)");
            try {
                pstmt.setString(1, roleName);
                ResultSet rs = pstmt.executeQuery();
                try {
                    // The role name is compared case-insensitively. An empty result or a count of
                    // 0 gives a Role marked as not existing rather than an exception.
                    role = new Role(roleName, rs.next() && rs.getInt("cnt") > 0);
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
            return role;
        } else {
            throw new InstallationException("Finding a role requires DBA privileges",
                    InstallationStatus.ILLEGAL_PARAM_COMBO);
        }
    }

    /**
     * Class files are first stored as rows of a staging table and then turned into Java classes
     * from those rows. The finally block drops the table and its sequence even when loading or
     * creation fails.
     */
    public void loadJar(final String jarfile) throws SQLException, IOException {

        String tableName = createJarTable();
        try {
            loadClasses(jarfile, tableName);
            createJava(tableName);
        } finally {
            dropTable(tableName);
        }

    }

    private String createJarTable() throws SQLException {

        // The table always has the same name, and its primary-key sequence is that name plus
        // "_pksq"; dropTable relies on this pairing.
        final String tableName = "cls";
        // Declaring the LOB as CACHE keeps the class bytes in the buffer cache while createJava
        // reads them back.
        final String sql = "create table " + tableName + " (id number primary key, cl blob not null)"
                + " lob(cl) store as (cache)";
        executeSql(sql);
        executeSql(OracleColumnSettings.INSTANCE.createSequenceString(tableName + "_pksq"));

        return tableName;
    }

    private void dropTable(final String tableName) throws SQLException {

        // The table is dropped before its sequence; if the first drop throws, the second never
        // runs.
        executeSql("drop table " + tableName);

        executeSql("drop sequence " + tableName + "_pksq");
    }

    private void loadClasses(final String jarfile, final String tableName)
            throws IOException, SQLException {

        // Each row takes its id from the sequence, so ids stay unique across commits.
        final String sql = "insert into " + tableName + " values("
                + tableName + "_pksq.nextval, ?)";
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try {
            final JarFile jf = new JarFile(jarfile);
            try {
                Enumeration<JarEntry> entries = jf.entries();
                int count = 0;
                while (entries.hasMoreElements()) {
                    final JarEntry e = entries.nextElement();
                    // Only entries ending in .class are stored; resources and directory entries
                    // are skipped.
                    if (!e.getName().endsWith(".class")) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("Not processing " + e.getName());
                        }
                        continue;
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Processing " + e.getName());
                    }
                    byte[] classAsBytes = toBytes(jf.getInputStream(e));
                    // A temporary BLOB, when one is created, is freed right after its insert, even
                    // when the insert fails.
                    BLOB tmpBlob = setBlobValue(pstmt, classAsBytes);
                    try {
                        pstmt.execute();
                    } finally {
                        if (tmpBlob != null) {
                            tmpBlob.freeTemporary();
                        }
                    }
                    // The post-increment commits after the 1st class (count 0), then after the
                    // 1001st (count 1000), the 2001st and so on; the commit after the loop covers
                    // the rest.
                    if (count++ % 1000 == 0) {
                        getConnection().commit();
                    }
                }
                getConnection().commit();
            } finally {
                jf.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Values up to 2000 bytes are bound directly with setBytes and null is returned; larger ones
     * go through a temporary BLOB, which is returned so the caller can free it. For example, a
     * 1500-byte class uses setBytes, while a 5000-byte class uses the BLOB path.
     */
    private BLOB setBlobValue(final PreparedStatement pstmt, final byte[] bytes)
            throws SQLException, IOException {

        BLOB blob = null;
        if (bytes.length > 2000) {
            blob = JccImporterOracleSupport.getTmpBLOB(getConnection(), bytes);
            if (blob == null) {
                // A missing temporary BLOB is turned into an exception, so no row is inserted
                // without a value for its NOT NULL column.
                throw new NullPointerException();
            } else {
                pstmt.setBlob(1, blob);
            }
        } else {
            pstmt.setBytes(1, bytes);
        }

        return blob;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. A 10000-byte entry can arrive as 4096,
     * 4096 and 1808 bytes, though read may return fewer per call.
     */
    private byte[] toBytes(final InputStream inputStream) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int readCount = inputStream.read(buffer);
        while (readCount != -1) {
            baos.write(buffer, 0, readCount);
            readCount = inputStream.read(buffer);
        }

        return baos.toByteArray();
    }

    private void createJava(final String tableName) throws SQLException {

        final String sql = "select id from " + tableName;
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    // One CREATE JAVA statement is run per stored row, each choosing its class
                    // bytes by id, while the id cursor stays open on the same connection.
                    final String createSql = "create or replace java class using blob "
                            + "select cl from " + tableName + " where id = " + id;
                    executeSql(createSql);

                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Runs the bundled empty-schema script, then counts what is left in the connected user's
     * objects. Leftover objects only produce a warning; no row at all raises a RuntimeException.
     */
    public void makeEmpty() throws SQLException, IOException {

        PlSqlLoader plSqlLoader = new PlSqlLoader(getConnection());
        plSqlLoader.loadFromResource(EMPTY_SCHEMA_SQL_RESRC);

        Statement stmt = conn.createStatement();
        try {
            final String sql = "select count(*) from user_objects";
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (!rs.next()) {
                    throw new RuntimeException("No results for " + sql);
                }
                final int objectCount = rs.getInt(1);
                if (objectCount != 0) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Schema \"" + getUsername() + "\" could not be emptied, "
                                + objectCount + " object(s) left.");
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * True when the connected user owns no objects at all.
     */
    public boolean isEmpty() throws SQLException {

        final String sql = "select count(*) from user_objects";
        final Statement stmt = getConnection().createStatement();
        try {
            final ResultSet rs = stmt.executeQuery(sql);
            try {
                rs.next();
                return rs.getInt(1) == 0;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    public void executeSqls(final List<String> sqls) throws SQLException {

        for (String sql : sqls) {
            executeSql(sql);
        }
    }

    /**
     * Every statement goes through this method. It connects lazily, refuses one fixed statement
     * text, honours dry-run mode, and logs then rethrows failures.
     */
    public void executeSql(final String sql) throws SQLException {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getUsername() + ": " + sql);
        }
        connect();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("After connect: " + conn.getMetaData().getUserName());
        }
        // This check comes before the dry-run test, so the text is refused in dry-run mode as
        // well.
        if (sql.equalsIgnoreCase("create or replace null")) {
            throw new IllegalArgumentException(sql);
        }
        // In dry-run mode nothing is executed. The SQL is printed to standard output only when
        // FINE logging is off, because at FINE it was already logged above.
        if (JccInstallConfig.dryrun) {
            if (!logger.isLoggable(Level.FINE)) {
                System.out.println(sql);
            }
            return;
        }
        Statement stmt;
        stmt = conn.createStatement();
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("About to execute `" + sql + "`...");
            }
            stmt.execute(sql);
        } catch (SQLException sqlException) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Sql failed: " + sql, sqlException);
            }
            throw sqlException;
        } finally {
            stmt.close();
        }
    }

    public String getUsername() {

        return username;
    }

    public String getPassword() {

        return password;
    }

    /**
     * Opens the connection on first use, so callers never receive null.
     */
    public Connection getConnection() throws SQLException {

        connect();
        return conn;
    }

    /**
     * With a null owner name, use_password is called unqualified and the owner setup call is
     * skipped. With owner JCHEM the calls are "call
     * JCHEM.jchem_core_pkg.set_jccowner_schema('JCHEM')" and then "call
     * JCHEM.jchem_core_pkg.use_password('...')".
     */
    public void setPasswordForJcc() throws SQLException {

        String cartOwnerRef;
        if (cartOwnerName == null) {
            cartOwnerRef = "";
        } else {
            cartOwnerRef = cartOwnerName + ".";
            executeSql("call " + cartOwnerRef + "jchem_core_pkg.set_jccowner_schema("
                    + toSqlLiteral(cartOwnerName) + ")");
        }
        executeSql("call " + cartOwnerRef + "jchem_core_pkg.use_password("
                + toSqlLiteral(getPassword()) + ")");
    }

    /**
     * Turns null into the SQL keyword NULL and doubles embedded quotes, so "a'b" becomes 'a''b'.
     */
    private static String toSqlLiteral(final String value) {

        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Oracle package state belongs to a session, so the password and owner setup is repeated on
     * each new connection.
     */
    public void reconnect() throws SQLException {

        disconnect();
        connect();
        setPasswordForJcc();
    }

    public void setJccOwnerName(final String cartOwnerName) {

        this.cartOwnerName = cartOwnerName;
    }

    public String getJccOwnerName() {

        return this.cartOwnerName;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String toString() {
        return "Schema[username=" + username + ", cartOwnerName=" + cartOwnerName
                + ", isDba=" + isDba + ", connectionString=" + connectionString + "]";
    }

    /**
     * Each string is run as a query, and the first column of every row is appended, in query order
     * and then row order, to one list. A query with no rows adds nothing.
     */
    public List<String> executeSQLsIntoStringList(final List<String> sqls) throws SQLException {
        final List<String> list = new ArrayList<String>();
        for (String doubleIndirectedSQL : sqls) {
            if (Installer.logger.isLoggable(Level.INFO)) {
                Installer.logger.info(doubleIndirectedSQL);
            }
            final PreparedStatement pstmt = getConnection().prepareStatement(doubleIndirectedSQL);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        }

        return list;
    }


    /**
     * Creates a test procedure, compiles it, and checks its compile errors on a separate direct
     * connection; any Throwable prints its stack trace and ends the process with status 1.
     */
    public static void main(String[] args) {

        try {
            final String sql = "create or replace procedure zazi as begin ; end;";
            final Connection conn = ConnectUtil.getConnection("localhost", 1521, "mydb",
                    "demo_schema", "password_placeholder", ConnectionType.SID);
            try {
                final Statement stmt = conn.createStatement();
                try {
                    stmt.execute(sql);
                    System.out.println(sql + " executed");
                    String sql2 = "alter procedure zazi compile";
                    stmt.execute(sql2);
                    System.out.println(sql2 + " executed");
                    PlSqlLoader.checkErrors(conn, "DEMO_SCHEMA", "ZAZI", null);
                } finally {
                    stmt.close();
                }
            } finally {
                conn.close();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The username is compared exactly, with no case folding, against dba_users, so it must be
     * given in stored case; this also needs the right to read that view. A count query with no row
     * at all raises IllegalStateException.
     */
    public boolean userExists(final String userName) throws SQLException {
        final PreparedStatement pstmt = getConnection().prepareStatement(
            "select count(*) from dba_users where username = ?");
        try {
            pstmt.setString(1, userName);
            ResultSet rs = pstmt.executeQuery();
            try {
                if (!rs.next()) {
                    throw new IllegalStateException("select count(*) from dba_users where username = '" 
                                    + userName + "' returned now rows");
                }
                return rs.getInt(1) > 0;
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }
}
