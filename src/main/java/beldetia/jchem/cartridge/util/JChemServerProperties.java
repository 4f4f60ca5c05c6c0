/*
 * Keeps the cartridge configuration as a Properties map backed by one file. load creates the file
 * if it is absent, reads it, and then derives the Marvin service settings and the dot directory
 * from it; store writes the map back after making a one-time backup. Typed getters read keys from
 * the map and fall back to defaults such as the CPU count, 64 or 5000 when a key is missing.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.util.DotfileUtil;
import beldetia.util.StringConverter;
import beldetia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Cartridge configuration properties. Should be used with {@link #load()}
 * and {@link #store()}.
 */
public class JChemServerProperties extends Properties implements JccConfigConstants {
	
    /**
     * These are the keys for per-call worker counts; getThreadCount also tries each key in lower
     * case.
     */
    public static final String THREADS_PER_CALL_KEY_SEARCH = "jcSearchThreadsPerCall";
    
    public static final String THREADS_PER_CALL_KEY_REACT = "jcReactThreadsPerCall";

    public static final String THREADS_PER_CALL_KEY_INDEXING = "indexingThreadsPerCall";
    
    public static final String JCHEM_SERVER_RMI_PORT = "jchem.server.rmi.port";
    
    protected String propsFileName;

	/**
	 * This is kept in a field, not in the map, so load and store neither read nor write it.
	 */
	private boolean jcSearchInfoToStdError;
    
    public JChemServerProperties(String propsFileName) {
        super();
        this.propsFileName = propsFileName;
 	}

    /**
     * Loads the properties from {@link #propsFileName}.
     * @throws IOException
     */
    public synchronized void load() throws IOException {
        
        File propsFile = new File(propsFileName);

        // A missing file is created empty, so a first load yields an empty configuration instead
        // of failing.
        if (!propsFile.exists()) {
            propsFile.createNewFile();
        }

        InputStream is = new FileInputStream(propsFile);
        try {
	        load(is);
	    } finally {
            is.close();
        }
        // Derived entries are built after loading so that they reflect the values just read, and
        // they are recomputed on every load.
        createDerivedProperties();
        
        setJccLocalCxnHome();
    }
    
    private void setJccLocalCxnHome() {
		String jccLocalCxnHome = getProperty("jcc.local.beldetia.home");
		// The dot directory is switched only when the key is set and names an existing directory;
		// otherwise it is left as it was.
		if (jccLocalCxnHome == null) {
			return;
		}
		File dir = new File(jccLocalCxnHome);
		if (dir.isDirectory()) {
			DotfileUtil.setDotDirName(jccLocalCxnHome);
		}
	}

    public void createDerivedProperties() throws IOException {
        createMarvinServiceConfiguration();
    }
    
    private void createMarvinServiceConfiguration() throws IOException{
    	String configFilePath = getProperty("marvin.services.config.file");
    	// With no config file key, both the JVM system property and the derived entry are cleared,
    	// so a reload does not keep values from an earlier configuration.
    	if (configFilePath == null) {
    	    System.clearProperty("beldetia.marvin.services.ServiceConfigurationPath");
    	    remove("marvin.services.config");
    	    return;
    	}
    	
    	// The path goes into a JVM-wide system property, so it applies to the whole process.
    	System.setProperty ("beldetia.marvin.services.ServiceConfigurationPath",configFilePath);    	
    	
    	// the file content if the file exists, otherwise the path itself
    	String configKey = null;
    	File file = new File(configFilePath);
    	// An existing regular file contributes its whole content, decoded with the platform
    	// default charset, and a directory is rejected. A path that does not exist is itself
    	// stored as the derived value.
    	if (file.exists()) {
    		if (file.isDirectory()) {
    			throw new IllegalArgumentException("marvin.services.config.file" +
    					" is a directory: " + configFilePath);
    		}
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte[] buffer = new byte[4096];
    		FileInputStream inputStream = new FileInputStream(file);
    		try {
    			int count = inputStream.read(buffer);
    			while (count != -1) {
    				baos.write(buffer, 0, count);
    				count = inputStream.read(buffer);
    			}
    			configKey = baos.toString();
    		} finally {
    			inputStream.close();
    		}
    	} else {
    		configKey = configFilePath;
    	}
    	setProperty("marvin.services.config", configKey);
    }

    /**
     * Stores the properties in file {@link #propsFileName}. The original file is
     * backed up with an <code>.orig</code> suffix if no backup exists yet.
     */
    public synchronized void store() throws IOException {
        File propFile = new File(propsFileName);
        File origFile = new File(propsFileName + ".orig");
        // The backup is made only once, so later stores keep the very first version. The
        // properties file must exist at this point, because FileInputStream fails on a missing
        // one.
        if (!origFile.exists()) {
            FileInputStream fin = new FileInputStream(propFile);
            try {
            	FileOutputStream fout = new FileOutputStream(origFile);
            	try {
            		byte[] buffer = new byte[4096];
            		int rcount = fin.read(buffer);
            		while (rcount != -1) {
            			fout.write(buffer, 0, rcount);
            			rcount = fin.read(buffer);
            		}
            	} finally {
            		fout.close();
            	}
            } finally {
            	fin.close();
            }
        }
        // The whole map is rewritten, including derived entries such as marvin.services.config.
        OutputStream ostream = new FileOutputStream(propFile);
        try {
        	store(ostream, "Cartridge Configuration");
        } finally {
            ostream.close();
        }
    }

    /**
     * Returns the database driver.
     * @return the database driver
     */
    public synchronized String getDriver() {
    	return getProperty("driver");
    }
    
    /**
     * Sets the database driver.
     * @param driver the database driver to set
     */
    public synchronized void setDriver(String driver) {
    	setProperty("driver", driver);
    }
    
    /**
     * Returns the database connection url.
     * @return the database connection url
     */
    public synchronized String getUrl() {
        String url = getProperty("url");
        // An explicit url entry wins; otherwise the URL is built by ConnectionString from the four
        // oracle.server.* entries.
        if (url == null) {
            String host = getProperty("oracle.server.host");
            String port = getProperty("oracle.server.port");
            String sid = getProperty("oracle.server.instance");
            String connectionType = getProperty("oracle.server.connectiontype");
            url = ConnectionString.getConnectionUrl(host, port, sid, connectionType);
        }
    	return url;
    }
    
    /**
     * Sets the database connection url.
     * @param url <code>String</code> containing the new connection url.
     */
    public synchronized  void setUrl(String url) {
    	setProperty("url", url);
    }
    
    /**
     * Returns the account name used for connection.
     * @return the account name used for connection
     */
    public synchronized String getLogin() {
    	return getProperty("login");
    }

    /**
     * Sets the account name used for connection.
     * @param login the account name to set
     */
    public synchronized void setLogin(String login) {
    	setProperty("login", login);
    }
    
    /**
     * Returns the password of the account used for connection.
     * The password is encrypted.
     * @return the password of the account used for connection
     */
    public synchronized String getPassword() {
    	// The stored value is returned as it is, without decrypting.
    	return getProperty("password");
    }
    
    /**
     * Sets the password of the account used for connection.
     * The password is encrypted.
     * @param password the password to set
     */
    public synchronized void setPassword(String password) {
    	String pw = "";
    	// Null or empty input stores an empty string rather than an encrypted one.
    	if (password != null && password.length() > 0) {
    		pw = StringUtil.encrypt(password);
    	}
    	setProperty("password", pw);
    }

	public synchronized String getAdminPassword() {
    	String pw = getProperty("adminPassword");
    	if (pw == null) {
    		return null;
    	}
    	// The stored value is passed through StringConverter.megfejt before it is returned; null
    	// is returned when the key is absent.
    	return StringConverter.megfejt(pw);
	}

	public synchronized void setAdminPassword(String adminPassword) {
		// Null or empty input leaves any existing value in place. Other input is stored exactly as
		// given, without the transform that getAdminPassword applies on reading.
		if (adminPassword == null || adminPassword.length() == 0) {
			return;
		}
		setProperty("adminPassword", adminPassword);
	}

    public synchronized String getFallbackOnSuperUser() {
    	return getProperty("fallbackOnSuperUser");
    }

    public synchronized void setFallbackOnSuperUser(String fallbackOnSuperUser) {
        setProperty("fallbackOnSuperUser", fallbackOnSuperUser);
    }

    public synchronized String getReservedMemory() {
        return getProperty("reservedMemory");
    }
    
    public synchronized void setReservedMemory(String reservedMemory) {
        setProperty("reservedMemory", reservedMemory);
    }

	public synchronized boolean isJcSearchInfoToStdError() {
		return jcSearchInfoToStdError;
	}


	public synchronized void setJcSearchInfoToStdError(boolean jcSearchInfoToStdError) {
		this.jcSearchInfoToStdError = jcSearchInfoToStdError;
	}
	
	public int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}


	public synchronized boolean isThreadCountLimitedToCpuCount() {
		String p = getProperty("threadCountLimitedToCpuCount");
		// This defaults to true when the key is absent, and any value other than true, ignoring
		// case, reads as false.
		if (p == null) {
			return true;
		}
		return Boolean.valueOf(p).booleanValue();
	}


	public synchronized void setThreadCountLimitedToCpuCount(boolean limit) {
		setProperty("threadCountLimitedToCpuCount", String.valueOf(limit));
	}



	public synchronized int getJcSearchThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_SEARCH);
	}
	
	public synchronized int getIndexingThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_INDEXING);
	}

	public synchronized int getJcReactThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_REACT);
	}
	
	/**
	 * The lookup tries the exact key, then its lower-case form, then falls back to the CPU count.
	 * A set value is capped at the CPU count unless the limit is switched off: 16 configured on 8
	 * processors gives 8, or 16 when unlimited. A non-integer value throws NumberFormatException.
	 */
	public int getThreadCount(String workerCountPropertyName) {
		String str = getProperty(workerCountPropertyName);
		if (str == null) {
			// fall back to the lower case form of the key
			str = getProperty(workerCountPropertyName.toLowerCase());
		}
		if (str == null) {
			return getAvailableProcessors();
		}
		if (isThreadCountLimitedToCpuCount()) {
			return Math.min(Integer.parseInt(str), getAvailableProcessors());
		}
		return Integer.parseInt(str);
	}

	public synchronized int getReservedMemoryEffective() {
		String str = getReservedMemory();
		if (str == null) {
			// 64 is the default when reservedMemory is unset.
			return 64;
		}
		return Integer.parseInt(str);
	}


	public int getIndexQueueCapacity() {
		String value = getProperty("indexQueueCapacity");
		if (value == null) {
			return 5000;
		}
		return Integer.parseInt(value);
	}


	public String getServerConfigFileName() {
		return propsFileName;
	}


	/**
	 * These helpers return the default only when the key is absent. A present value is always
	 * parsed, so a malformed number in getInt or getLong throws NumberFormatException, while
	 * getBoolean reads anything but true as false.
	 */
	public boolean getBoolean(String key, boolean dfltValue) {
		String value = getProperty(key);
		if (value == null) {
			return dfltValue;
		}
		return Boolean.parseBoolean(value);
	}
	
	public int getInt(String key, int dflt) {
		String value = getProperty(key);
		if (value == null) {
			return dflt;
		}
		return Integer.parseInt(value);
	}
	
	public long getLong(String key, long dflt) {
		String value = getProperty(key);
		if (value == null) {
			return dflt;
		}
		return Long.parseLong(value);
	}

}
