/*
 * Holds one immutable snapshot of JDBC connection settings, read either from a ConnectionHandler's
 * getters or from a Properties object under "connection.*" keys, and writes it back to Properties.
 * ConnectionHandler uses it both ways: loadValuesFromProperties builds one from Properties and
 * copies its fields, and storeValuesToProperties builds one from the handler and calls
 * storeValuesToProperties here. The password is written only when rememberPassword is set.
 */
package beldetia.util;

import beldetia.jchem.db.DatabaseConstants;

import java.util.Properties;

/**
 * Container for database connection parameters
 */
public class ConnectionParameters {
	public static final String CONNECTION_JDBC_URL = "connection.jdbcUrl";
    public final String url;
    public final String driverName;
    public final String driver;
    public final String loginName;
    public final String password;
    public final boolean rememberPassword;
    public final String propertyTableName;

    public ConnectionParameters(ConnectionHandler conh) {
		driverName = conh.getDriverName();
		driver = conh.getDriver();
		url = conh.getUrl();
		loginName = conh.getLoginName();
		password = conh.getPassword();
		propertyTableName = conh.getPropertyTable();
		rememberPassword = conh.getRememberPassword();
	}
	
	/**
	 * A missing key gives null, except that login falls back to "" and the property table to the
	 * handler's default table name.
	 */
	public ConnectionParameters(Properties settings) {
        driverName = settings.getProperty("connection.jdbcDriverName");
        driver = settings.getProperty("connection.jdbcDriver");
        url = settings.getProperty(CONNECTION_JDBC_URL);
        loginName = settings.getProperty("connection.login", "");
        password = settings.getProperty("connection.password");
        propertyTableName = settings.getProperty("connection.propertyTable",
        		ConnectionHandler.DEFAULT_PROPERTY_TABLE);
        // rememberPassword is true exactly when a password key exists, so a stored empty password
        // still counts as remembered.
        rememberPassword = password != null;
	}
	
	/**
	 * Only driverName is skipped when null; the other values go to Hashtable.put unchecked, which
	 * throws NullPointerException on a null value, so they must be set.
	 */
	public void storeValuesToProperties(Properties settings) {
        if (driverName != null) {
            settings.put("connection.jdbcDriverName", driverName);
        }
        settings.put("connection.jdbcDriver", driver);
        settings.put(CONNECTION_JDBC_URL, url);
        settings.put("connection.login", loginName);
        settings.put("connection.propertyTable", propertyTableName);
        // Removing the key when the password is not remembered keeps a previously saved password
        // from staying in the settings.
        if (rememberPassword) {
            settings.put("connection.password", password);
        } else {
            settings.remove("connection.password");
        }
	}

	/**
	 * Points an embedded Derby database at a "Database" folder under user.home, created on first
	 * connect through create=true; the driver name is DatabaseConstants.DBMS_NAMES at index 8, and
	 * the empty password makes a later load set rememberPassword to true.
	 */
	public static Properties getDefaultDerbySettings() {
		String home = System.getProperty("user.home");
		
        Properties settings = new Properties();
        settings.put("connection.jdbcDriverName", DatabaseConstants.DBMS_NAMES[8]);
        settings.put("connection.jdbcDriver", "org.apache.derby.jdbc.EmbeddedDriver");
        settings.put(CONNECTION_JDBC_URL, "jdbc:derby:" + home + "/Database;create=true");
        settings.put("connection.login", "");
        settings.put("connection.password", "");
        settings.put("connection.propertyTable", "JChemProperties");
        return settings;
	}
}
