package beldetia.jchem.cartridge.util;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

/**
 * JCartridge config.
 * <p/>
 * JCartridge config file path is set by default to <code>.cartridge</code> in the BeldeTia dot directory.
 * Other location of the config file
 * can be set using the following JVM property:
 * <code>-Dbeldetia.jchem.cartridge.config.file=/../config/.cartridge</code>.
 */

public class JccConfig extends JChemServerProperties {
    /**
	 * System property giving the JChem Cartridge Configuration file. In general, it doesn't have to be specified.
	 */
	public static final String CONFIG_FILE_KEY = "beldetia.jchem.cartridge.config.file";
	
    /**
     * Configuration key: users who may specify login/password
     */
    public static final String ALLOW_SPEC_CREDENTIALS_KEY = "allowed.to.specify.credentials";
    public static final String ALLOW_SPEC_CREDENTIALS_SEP = ",";
    public static final String PASSW_ALWAYS_REQD_KEY = "password.always.required";
    
    public static final String SKIP_CONN_CONFIG_SANITY_CHECK_KEY = "skip.conn.config.sanity.check";
    
    public static final String JCHEM_SERVER_PORT = "jchem.server.port";
    
    
    public static final String IDX_COMMIT_INTERVAL_KEY = "idx.commit.interval";
    
	public static final String LOGGING_CONFIG_FILE_KEY = "logging.config.file";
    
    public static final String LOGGING_CONFIG_FILE_SYSPROP_KEY = "beldetia.jchem.cartridge.logging.config.file";
    
    /**
     * Timeout key for long-running indexing tasks.
     */
    public static final String ZOMBIE_TASK_TIMEOUT_KEY = "beldetia.jchem.cartridge.zombie.task.timeout";
    /**
     * One day / 24 hours.
     */
    public static final int DEFAULT_ZOMBIE_TASK_TIMEOUT = 60 * 60 * 24;
    
    private static JccConfig instance;

    /**
     * Lazy singleton; creation and the first load happen under the class lock, so only one
     * instance is loaded.
     */
    public static JccConfig getInstance() throws IOException {
        synchronized (JccConfig.class) {
            if (instance == null) {
                instance = new JccConfig();
                instance.load();
            }
        }
        return instance;
    }

    private JccConfig() throws IOException {
        super(getPropsFileName());
    }
    
    /**
     * Switches files by clearing all properties and reloading from the new path.
     */
    public synchronized void setPropsFileName(String propsFileName) throws IOException {
    	this.propsFileName = propsFileName;
    	clear();
    	load();
    }
    

    /**
     * returns the path of the config file. 
     * @return the path of the config file
     * @throws IOException 
     */
    public static String getPropsFileName() throws IOException {
		// An explicit system property must name an existing file and is made canonical; otherwise
		// the default is ".cartridge" in the dot directory.
		String configFilePath = System.getProperty(CONFIG_FILE_KEY);
		if (configFilePath != null) {
			File f = new File(configFilePath);
			if (!f.exists()) {
				throw new IllegalArgumentException("Config file cannot be found: " + configFilePath);
			}
			return f.getCanonicalPath();
		}
		
        String fileSep = System.getProperty("file.separator");
        
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        // Drops a trailing separator so the join below does not double it.
        if (chemDir.endsWith(fileSep)) {
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        }
        File d = new File(chemDir);
        // Creates the dot directory so load can create the file in it.
        d.mkdirs();
        return chemDir + fileSep + ".cartridge";
	}
    
}
