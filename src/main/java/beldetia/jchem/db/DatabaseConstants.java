/*
 * Holds the fixed data for each supported database system: an integer type code, an upper-case
 * type name, a display name, a JDBC driver class, a connection URL template and a sample URL. Type
 * codes run from UNKNOWN at 0 to COMPOSITE at 10, and the arrays below are parallel tables looked
 * up by those codes. The arrays repeat the literal strings rather than referencing the named
 * constants, so any edit to a named constant must also be made in the matching array slot.
 */
package beldetia.jchem.db;

public class DatabaseConstants {
    //Number of rows to be saved to the database at once
	public static final int DEFAULT_COMMIT_INTERVAL = 50;

	/**
	 * Kept apart from DEFAULT_COMMIT_INTERVAL; the two values are independent.
	 */
	public static final int DEFAULT_BATCH_SIZE = 30;

    
	/**
	 * Codes are contiguous from 0 so that they can index DBMS_TYPE_NAMES directly. Adding a system
	 * means taking the next code and appending an entry, in the same order, to every array below.
	 */
	public static final int UNKNOWN = 0;
	public static final String UNKNWON_TYPE_NAME = "UNKNOWN"; //used on type attribute of non-supported DBMS
	public static final int ORACLE = 1;
	public static final String ORACLE_TYPE_NAME = "ORACLE";
	public static final int MSSQL = 2;
    /**
     * Aliases MSSQL, so both names resolve to code 2 and share the same array slots.
     */
    public static final int MSSQL2005 = MSSQL;
    public static final String MSSQL2005_TYPE_NAME = "MICROSOFT SQL SERVER";
	public static final int MYSQL = 3;
	public static final String MYSQL_TYPE_NAME = "MYSQL";
	public static final int ACCESS = 4;
	public static final String ACCESS_TYPE_NAME = "ACCESS";
	public static final int INTERBASE = 5;
	public static final String INTERBASE_TYPE_NAME = "INTERBASE";
	public static final int DB2 = 6;
	public static final String DB2_TYPE_NAME = "DB2";
	public static final int POSTGRESQL = 7;
	public static final String POSTGRESQL_TYPE_NAME = "POSTGRESQL";
	public static final int HSQLDB = 8;
	public static final String HSQLDB_TYPE_NAME = "HSQL";
	public static final int DERBY = 9;
	public static final String DERBY_TYPE_NAME = "APACHE DERBY";
	public static final int COMPOSITE = 10;
	public static final String COMPOSITE_TYPE_NAME = "COMPOSITE";

	/**
	 * Indexed directly by type code, including UNKNOWN at 0. For example, DBMS_TYPE_NAMES[DERBY]
	 * is index 9, which holds "APACHE DERBY".
	 */
	public static final String[] DBMS_TYPE_NAMES = new String[]{UNKNWON_TYPE_NAME, 
        ORACLE_TYPE_NAME, MSSQL2005_TYPE_NAME, MYSQL_TYPE_NAME, ACCESS_TYPE_NAME, INTERBASE_TYPE_NAME, 
        DB2_TYPE_NAME, POSTGRESQL_TYPE_NAME, HSQLDB_TYPE_NAME, DERBY_TYPE_NAME, COMPOSITE_TYPE_NAME};
    
    //driver classes
    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * The deprecated driver for the older server has no slot in DBMS_DRIVERS; code 2 maps to
     * MSSQL2005_DRIVER there.
     */
    @Deprecated
    public static final String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver"; //MSSQL server 2000
    public static final String MSSQL2005_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public static final String ACCESS_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
    public static final String INTERBASE_DRIVER = "interbase.interclient.Driver";
    public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
    public static final String HSQLDB_DRIVER = "org.hsqldb.jdbcDriver";
    public static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
    public static final String POSGRESQL_DRIVER = "org.postgresql.Driver";
    public static final String COMPOSITE_DRIVER = "cs.jdbc.driver.CompositeDriver";
    //url templates 
    public static final String ORACLE_URL_TEMPLATE = "jdbc:oracle:thin:@[host][:port]:<SID>";
    /**
     * Like the deprecated driver, this template is absent from DBMS_URL_TEMPLATES, which holds the
     * newer form at index 1.
     */
    @Deprecated
    public static final String MSSQL_URL_TEMPLATE = "jdbc:microsoft:sqlserver://[host][:port][;databaseName=database][;options]";
    public static final String MSSQL2005_URL_TEMPLATE = "jdbc:sqlserver://[host][:port][;databaseName=database][;options]";
    public static final String MYSQL_URL_TEMPLATE = "jdbc:mysql://[host][:port]/<database>[?options]";
    public static final String ACCESS_URL_TEMPLATE = "jdbc:odbc[:odbc data source][;options]";
    public static final String INTERBASE_URL_TEMPLATE = "jdbc:interbase:<path to interbase data file (.gdb file)>";
    public static final String DB2_URL_TEMPLATE = "jdbc:db2://[host][:port]/<database>";
    public static final String POSGRESQL_URL_TEMPLATE = "jdbc:postgresql://[host][:port]/<database>";
    /**
     * Unlike the MySQL or DB2 templates, the database part here is in square brackets, and
     * HSQLDB_URL_EXAMPLE leaves it out.
     */
    public static final String HSQLDB_URL_TEMPLATE = "jdbc:hsqldb:hsql://[host][:port]/[database]";
    public static final String DERBY_URL_TEMPLATE = "jdbc:derby:[subprotocol]:<database with path>[;create=true][;options]";
    public static final String COMPOSITE_URL_TEMPLATE = "jdbc:compositesw:dbapi@[host][:port]?domain=<domain name>&dataSource=<database>";

    //url example
    public static final String ORACLE_URL_EXAMPLE = "jdbc:oracle:thin:@localhost:1521:XE";
    @Deprecated
    public static final String MSSQL_URL_EXAMPLE = "jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=mydb;selectMethod=cursor";
    public static final String MSSQL2005_URL_EXAMPLE = "jdbc:sqlserver://localhost:1433;databaseName=mydb;selectMethod=cursor";
    public static final String MYSQL_URL_EXAMPLE = "jdbc:mysql://localhost:3306/mydb?useCursorFetch=true&defaultFetchSize=1000";
    public static final String ACCESS_URL_EXAMPLE = "jdbc:odbc:mydatasource";
    //path is inside host!!!
    public static final String INTERBASE_URL_EXAMPLE = "jdbc:interbase://localhost/c:/interbase/interbasedb.gdb";
    public static final String DB2_URL_EXAMPLE = "jdbc:db2://localhost:50000/mydb";
    public static final String POSGRESQL_URL_EXAMPLE = "jdbc:postgresql://localhost:5432/mydb";
    public static final String HSQLDB_URL_EXAMPLE = "jdbc:hsqldb:hsql://localhost/";
    public static final String DERBY_URL_EXAMPLE = "jdbc:derby:/c:/databases/mydb;create=true";
    public static final String COMPOSITE_URL_EXAMPLE = "jdbc:compositesw:dbapi@10.0.0.100:9401?domain=composite&dataSource=virtualdb";

    /**
     * Unlike DBMS_TYPE_NAMES, this array has no UNKNOWN entry and starts at ORACLE, so the index
     * is the type code minus one. For example, MYSQL (3) reads index 2, "MySQL". Its length is 10,
     * one less than DBMS_TYPE_NAMES.
     */
    public static final String[] DBMS_NAMES = new String[]{"Oracle", "MS SQL Server (2005 or newer)", "MySQL", "MS Access", "Interbase",
        "IBM DB2", "PostgreSQL", "HSQLDB", "Apache Derby Embedded", "Composite"};

    /**
     * Uses the same code-minus-one indexing as DBMS_NAMES; for example, INTERBASE (5) reads index
     * 4, "interbase.interclient.Driver".
     */
    public static final String[] DBMS_DRIVERS = new String[]{"oracle.jdbc.OracleDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
        "com.mysql.jdbc.Driver", "sun.jdbc.odbc.JdbcOdbcDriver", "interbase.interclient.Driver", "com.ibm.db2.jcc.DB2Driver",
        "org.postgresql.Driver", "org.hsqldb.jdbcDriver", "org.apache.derby.jdbc.EmbeddedDriver", "cs.jdbc.driver.CompositeDriver"};

    public static final String[] DBMS_URL_TEMPLATES = new String[]{"jdbc:oracle:thin:@[host][:port]:<SID>", "jdbc:sqlserver://[host][:port][;databaseName=database][;options]",
        "jdbc:mysql://[host][:port]/<database>[?options]", "jdbc:odbc[:odbc data source][;options]",
        "jdbc:interbase:<path to interbase data file (.gdb file)>", "jdbc:db2://[host][:port]/<database>",
        "jdbc:postgresql://[host][:port]/<database>", "jdbc:hsqldb:hsql://[host][:port]/[database]",
        "jdbc:derby:[subprotocol]:<database with path>[;create=true][;options]",
        "jdbc:compositesw:dbapi@[host][:port]?domain=<domain name>&dataSource=<database>"};

    public static final String[] DBMS_URL_EXAMPLES = new String[]{
        "jdbc:oracle:thin:@localhost:1521:XE", "jdbc:sqlserver://localhost:1433;databaseName=mydb;selectMethod=cursor",
        "jdbc:mysql://localhost:3306/mydb?useCursorFetch=true&defaultFetchSize=1000", "jdbc:odbc:mydatasource",
        "jdbc:interbase://localhost/c:/interbase/interbasedb.gdb", "jdbc:db2://localhost:50000/mydb",
        "jdbc:postgresql://localhost:5432/mydb", "jdbc:hsqldb:hsql://localhost/",
        "jdbc:derby:/c:/databases/mydb;create=true", "jdbc:compositesw:dbapi@10.0.0.100:9401?domain=composite&dataSource=virtualdb"};

    
    
}
