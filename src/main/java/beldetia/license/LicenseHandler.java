package beldetia.license;

import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that handles the loading, checking and validation of licenses.
 * <p>
 * This is a singleton class. The object cannot be instantiated explicitly, instead it can be accessed via the
 * {@link #getInstance()} method. The actual reloading of the license files can be triggered with the
 * {@link #refresh()} method.
 */
public class LicenseHandler {

    /**
     * See JChem Base License in the Marvin Documentation.
     */
    public static final String JCHEM = "JChem Base";
    /**
     * See Instant JChem License in the Marvin Documentation.
     */
    public static final String INSTANT_JCHEM = "Instant JChem";
    /**
     * See Instant JChem License in the Marvin Documentation.
     */
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    /**
     * See Instant JChem License in the Marvin Documentation.
     */
    public static final String INSTANT_JCHEM_SERVER = "Instant JChem Server";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String POSTGRES_CARTRIDGE = "Postgres Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    
    /**
     * See Markush Editor License in the Marvin Documentation.
     */
    public static final String MARKUSH_EDITOR = "Markush Editor";
    
    /**
     * See Markush Composer License in the Marvin Documentation.
     */
    public static final String MARKUSH_COMPOSER = "Markush Composer";
  
    /**
     * See Overlap Detection License in the Marvin Documentation.
     */
    public static final String MARKUSH_OVERLAP = "Markush Overlap";
    public static final String MARKUSH_SEARCH = "Markush Search";
    
    public static final String CHEM_CURATOR_VIEWER = "ChemCurator Viewer";
    public static final String CHEM_CURATOR_COMPOUND = "ChemCurator Compound";
    public static final String CHEM_CURATOR_FULL = "ChemCurator Full";
    public static final String DOCUMENT_ANNOTATOR = "Document Annotator";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String CHINESE_NAME_TO_STRUCTURE = "Chinese Name to Structure";
    public static final String JAPANESE_NAME_TO_STRUCTURE = "Japanese Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";
    public static final String DOCUMENT_TO_DATABASE = "Document to Database";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String JCHEM_FOR_OFFICE = "JChem for Office";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";
    public static final String JCHEM_FOR_SHAREPOINT = "JChem for SharePoint";
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH = "JChem for SharePoint Search";
    public static final String CHEMLOCATOR = "ChemLocator";
    /**
     * See Structure Checker Plugin License in the Marvin Documentation.
     *
     */
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    public static final String ALIGNMENT = "3D Alignment";
    /**
     * See 3D Screen Plugin License in the Marvin Documentation.
     */
    public static final String SCREEN_3D = "3D Screen";
    public static final String MCES = "MCES";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String NMR = "NMR Predictor";
    public static final String PLEXUS = "Plexus";
    
    /**
     * Required for using any of the tools provided in the
     * Protonation Plugins Package included in the Marvin Documentation.
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    /**
     * Required for using any of the tools provided in the
     * Partitioning Plugins Package included in the Marvin Documentation.
     */
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    /**
     * Required for using any of the tools provided in the
     * Charge Plugins Package included in the Marvin Documentation.
     */
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    /**
     * Required for using any of the tools provided in the
     * Isomer Plugins Package included in the Marvin Documentation.
     */
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    /**
     * Required for using any of the tools provided in the
     * Conformation Plugins Package included in the Marvin Documentation.
     */
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    /**
     * Required for using any of the tools provided in the
     * Geometry Plugins Package included in the Marvin Documentation.
     */
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    
    /**
     * Required for using any of the tools provided in the
     * Huckel Analysis Plugin Package included in the Marvin Documentation.
     */
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    
    /**
     * Required for using any of the tools provided in the
     * Refractivity Plugin Package included in the Marvin Documentation.
     */
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    
    /**
     * Required for using any of the tools provided in the
     * HBDA Plugin included in the Marvin Documentation.
     */
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    
    /**
     * See Markush Enumeration Plugin Package in the Marvin Documentation.
     */
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    
    /**
     * See Structure to Name License in the Marvin Documentation.
     */
    public static final String STRUCTURE_TO_NAME = "Structure to Name Plugin";
    /**
     * See IUPAC naming Plugin in the Marvin Documentation.
     */
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    
    /**
     * Required for using any of the tools provided in the
     * Structural Frameworks License in the Marvin Documentation.
     */
    public static final String STRUCTURAL_FRAMEWORKS = "Structural Frameworks Plugin";
    
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";
    public static final String FREE_PLUGIN = "Free Plugin";
    
    
    /**
     * See Pharmacophore Recognition Plugins in the Marvin Documentation.
     */
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    
    /**
     * See Synthesizer in the Marvin Documentation.
     */
    public static final String SYNTHESIZER = "Synthesizer";
    
    /**
     * See Optimize Metrics in the Marvin Documentation.
     */
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    
     /**
     * See Library MCS in the Marvin Documentation.
     */
    public static final String LIBRARY_MCS = "Library MCS";
    
    /**
     * See MolSearch in the Marvin Documentation.
     */
    public static final String MOLSEARCH = "Structure Search";
    
    
    static final String LICENSE_PROBLEM = "No valid license has been found";
    
    static final String LICENSE_CONTACT = "Please visit http://www.vendor.example/contact-us/ or contact "
        + "sales@vendor.example to obtain the corresponding license.\n";
    static final String LICENSE_CONTACT_HTML = "Please visit <a href=\"http://www.vendor.example/contact-us/\">"
        + "http://www.vendor.example/contact-us/</a> "
        + "or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> "
        + "to obtain the corresponding license.<br>\n";
    
    private static ArrayList<String> productList = new ArrayList<String>(Arrays.asList(LicenseConverter.products));  

    /**
     * The list of plugin names.
     */
    private static ArrayList<String> pluginList = new ArrayList<String>(Arrays.asList(LicenseConverter.plugins));
    
    
    private boolean processed = false;    
    
    boolean addTestLicenses = false;
    boolean allowIJCRegistration = false;
    
    /**
     * HashMap that contains the current licenses.
     * <br>Key: product; Value: expiration time (long) 
     */
    private final Map<String, Long> validLicenses = new HashMap<String, Long>();
    private final Map<String, Map<String, Long>> internalLicenseUsages = new HashMap<String, Map<String, Long>>();
    private String globalLicenseEnvironment;
    
    private final InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();
    
  
    boolean ignoreReadLicenses = false;
    
    boolean ignoreRefresh = false;
    
    private final ArrayList<License> academicRestrictedLicenses = new ArrayList<License>();
    
    /**
     * Lock shared by the license checks.
     * <p>
     * If you have a series of synchronized methods and you call one from one another, you have to synchronize
     * also on other (or the same) object, otherwise other threads can jump into the execution between the 
     * synchronized methods.
     */
    private static Object isLicensedLock = new Object();
    
    /**
     * Logger for processing logs. Writes logs to the lic.log file in the dot directory.
     */
    static Logger installLogger = LoggingUtil.getLogger("cxl.license.install");
    
    /**
     * Logger for verifying logs. Writes logs to the lic.log file in the dot directory.
     */
    static Logger verifyLogger = LoggingUtil.getLogger("cxl.license.verify");
    
    /**
     * <p>LicenseHandler constructor.</p>
     *
     */
    protected LicenseHandler() {        
        // Loggers are set up before the reader runs so that the first read is logged, and built-in
        // licenses are added before the read files.
        initLoggers();
        LicenseReader.getInstance().setLoggers(installLogger, verifyLogger);
        addBuiltInLicenses();
        LicenseReader.getInstance().read();
    }
    
    /**
     * The holder class creates the instance on first use of getInstance, and class initialisation
     * makes that creation thread safe.
     */
    private static class SingletonHolder {
        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }
    
    /**
     * A singleton accesser to a LicenseHandler object.
     * @return LicenseHandler object
     */      
    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Calls the process() method if the file has not been read yet.
     */
    public synchronized void init() {        
        // process runs at most once successfully; after a failure each call to init tries again.
        if (!processed) {
            try {                
                process();
            } catch (LicenseProcessingException e) {
                installLogger.warning("Problem reading license file: " + 
                    LicenseReader.getInstance().getLastLicensePath());
            }
        }
    }
    
    /**
     * Fetches and processes the prerequisited licenses.
     * @throws beldetia.license.LicenseProcessingException if problems occurred during the processing
     */
    public synchronized void process() throws LicenseProcessingException {
        /**
         * Processes all the prerequisite license files 
         */
        processed = false;
        LicenseProcessingException exception = null;
        try {
            LicenseReader.getInstance().fetch();
        } catch (LicenseProcessingException lpe) {
            exception = lpe;
        }
        final List<License> readLicenses = LicenseReader.getInstance().getReadLicenses();

        // Academic licenses with an "Academic Use" restriction are removed from the read list and
        // kept aside, so they grant nothing until the remote IP check passes.
        Iterator<License> licenseIter = readLicenses.iterator();
        while (licenseIter.hasNext()) {
            final License license = licenseIter.next();
            if (hasIPRestriction(license)) {
                academicRestrictedLicenses.add(license);
                licenseIter.remove();
            }
        }

        // Conversion runs even when fetching failed, so licenses read before the failure still
        // become usable.
        convertToTechnicalLicense(readLicenses);

        // The fetch exception is rethrown only after conversion, and processed stays false, so
        // init will call process again on its next call.
        if (exception != null) {
            throw exception;
        }
        processed = true;
    }
    
    /**
     * License for academic usage also has a hidden IP restriction.
     * @param license
     * @return true if the IP check is required.
     */
    private boolean hasIPRestriction(final License license) {

        // Only the two academic terms can carry the hidden IP restriction; other terms return
        // false even if they have an "Academic Use" restriction.
        if (!license.getLicenseTerm().equals("Academic Research") &&
                !license.getLicenseTerm().equals("Academic Teaching")) {
            return false;
        }

        return license.getRestriction("Academic Use") != null;
    }

    /**
     * The method reloads and reprocesses the license files.
     * <p>This method is useful when you have changed the properties of the {@link LicenseHandler} and would like to
     * reprocess them. The method is synchronized, this way the changes are thrown into process "atomically".
     * <p>It has to be called also if one of the following has been changed:<br>
     * 1) The path of a license file.<br>
     * 2) The properties of a read license.<br>
     * 3) A lock item (e.g. IP).
     */
    public synchronized void refresh() {
        // The files are read again before processing so that changed paths or contents take
        // effect.
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            installLogger.warning("Problem reading license file: " + 
                    LicenseReader.getInstance().getLastLicensePath());
        }
    }
    
    /**
     * Sets the license file 
     * @param licensePath String
     * @throws LicenseProcessingException
     */
    public void setLicenseFile(final String licensePath) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicenseFile(licensePath);
        // Not synchronized itself; process takes the monitor, so the path change and the
        // processing are two separate steps.
        process();
    }
    
    /**
     * Sets license content
     * @param licenseText String
     * @throws LicenseProcessingException
     */
    public void setLicense(final String licenseText) throws LicenseProcessingException {
    	LicenseReader.getInstance().setLicense(licenseText);
    	process();
    }
    
    /**
     * Add built-in licenses
     */
    private synchronized void addBuiltInLicenses() {
    	LicenseConverter.addBuiltInLicenses(addTestLicenses, validLicenses, internalLicenseUsages);
    }
    
    /**
     * Reads the system properties in order to determine how the logger can deliver information.
     *
     * If the property "beldetia.license.verify.verbose" is set, no matter what, set the level of all verify-related logger to FINER
     * same for the option to install.
     *
     * The result of the method is that the installLogger and verifyLogger will be ready to write FINER levelled messages into the
     * lic.log.
     */
    private synchronized void initLoggers() {
        try {
            File licenseLog = new File(DotfileUtil.getDotDir().getAbsolutePath(), "lic.log");
            // Appends to lic.log in the dot directory; the same handler is shared by both loggers.
            FileHandler handler = new FileHandler(licenseLog.getAbsolutePath(), true);
            handler.setFormatter(new LicenseLogFormatter());
            installLogger.addHandler(handler);
            verifyLogger.addHandler(handler);
            
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                installLogger.setLevel(Level.FINER);
                setFinerLevel(installLogger, installLogger.getHandlers());
            }
            
            if (System.getProperty("beldetia.license.verify.verbose") != null) {
                verifyLogger.setLevel(Level.FINER);
                setFinerLevel(verifyLogger, verifyLogger.getHandlers());
            }
        } catch (SecurityException e) {
        } catch (IOException e) {}
    }

    /**
     * Ads a ConsoleHandler to the logger if there is no handler.
     * Otherwise, sets the handler to print out all FINER messages.
     * @param logger
     * @param handlers
     */
    private void setFinerLevel(Logger logger, Handler[] handlers) {
        // Without handlers a FINER console handler is added; otherwise only existing console
        // handlers are lowered to FINER.
        if (handlers.length == 0) { //there are no handlers, adds a new ConsoleHandler
            Handler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.FINER);
            try {
                logger.addHandler(consoleHandler);
            } catch (SecurityException e1) {}
        } else {
            for (int i=0; i<handlers.length; i++) {
                if (handlers[i] instanceof ConsoleHandler) {
                    handlers[i].setLevel(Level.FINER);
                }
            }
        }
    }
    
    /**
     * The method returns the list of products.
     * @param includePlugins
     * If the input parameter is TRUE, the list includes the plugins.
     * @return ArrayList
     */
    public synchronized ArrayList<String> getProductList(boolean includePlugins) {
        if (includePlugins) {
            // With plugins a new list is returned, but without them the shared static list itself
            // is returned, so a caller's change to it affects every later call.
            ArrayList<String> list = new ArrayList<String>(productList);
            list.addAll(pluginList);
            return list;
        } else
            return productList;
    }
    
    /**
     * @return the list of plugin names
     */
    public synchronized ArrayList<String> getPluginList() {
        return pluginList;
    }
    
    /**
     * Provides the message stored in LicenseExceptionHandler class
     * @return String
     */
    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }
    
    /**
     * Provides the message stored in LicenseExceptionHandler class
     * @param product
     * @return String
     */
    public String getLicenseExceptionMessage(final String product) {
    	return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
    }
    
    /**
     * Provides the full path to the last license file that has been processed for the current LicenseHandler.
     *
     * The file may have not been read successfully.
     * The path might be changed before calling any "process" method.
     * @return the last license file path processed for the current LicenseHandler
     */
    public String getFullLicensePath() {
        return LicenseReader.getInstance().getFullLicensePath();
    }
    
    /**
     * Provides the current license file path.
     * @return the path of the license file
     */
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }
    
    /**
     * Resets the current LicenseHandler.
     *
     * Removes all valid licenses previously read in and processed. Internal license usages as well.
     */
    public synchronized void removeAllReadLicenses() {
        // Built-in licenses are added back after clearing, so they survive a reset.
        LicenseReader.getInstance().clear();
        validLicenses.clear();
        internalLicenseUsages.clear();
        academicRestrictedLicenses.clear();
        addBuiltInLicenses();
    }
    
    /**
     * A convenience feature that allows Marvin Suite functions to be temporarily locked out in the application.
     * 
     * @param action The task that should be run without any access to Marvin Suite.
     */
    public void runWithoutAnyLicense(final Runnable action) {
        runWithoutAnyLicenseExcept(null, action);
    }

    /**
     * A convenience feature that allows Marvin Suite functions to be temporarily locked out in the application.
     * 
     * @param keepLicense A product/feature that will stay licensed during the execution of the task.
     * @param action The task that should be run without any access to Marvin Suite except the keepLicense parameter.
     */
    public void runWithoutAnyLicenseExcept(final String keepLicense, final Runnable action) {
        synchronized (getIsLicensedLock()) {
            try {
                // Refreshed first so that the state restored afterwards starts from the same
                // freshly read files, and refresh is disabled during the action so a failed
                // checkLicense cannot reload the licenses.
                refresh();
                ignoreRefresh(true);
                LicenseReader.getInstance().clear();

                // Every direct license except keepLicense is dropped; with a null keepLicense all
                // of them go.
                final Iterator<String> licenses = validLicenses.keySet().iterator();
                while (licenses.hasNext()) {
                    final String license = licenses.next();
                    if ((keepLicense == null) || !keepLicense.equals(license)) {
                        licenses.remove();
                    }
                }
                internalLicenseUsages.clear();
                // Built-in licenses are put back, so the action still sees them even though all
                // read licenses were removed.
                addBuiltInLicenses();
                action.run();
            } finally {
                // Always run, even if the action throws, so the read licenses and refresh
                // behaviour are restored.
                ignoreRefresh(false);
                refresh();
            }
        }
    }

    /**
     * Checks whether a plugin that has a demo mode can only be used in demo mode:
     * 
     * 1) Name to Structure and Structure to Name, or a licensed Calculations Pack, give false.
     * 2) Otherwise true if the plugin has no valid license of its own but is allowed through an internal license usage.
     * 
     * @param product
     * @return
     */
    public synchronized boolean isDemoModePluginOnly(final String product) {
        // These two products always report full mode, and a licensed Calculations Pack turns demo
        // mode off for every plugin.
        if (NAME_TO_STRUCTURE.equals(product) || STRUCTURE_TO_NAME.equals(product)) {
            return false;
        }
        
        if (LicenseHandler.getInstance().isLicensed(CALCULATIONS_PACK)) {
            return false;
        }

        init();
        
        convertIPRestrictedLicenses();
        
        final long time = System.currentTimeMillis();
        // True only when the plugin has no direct license of its own but an environment on the
        // call stack grants it.
        return !hasValidLicense(product, time) && internalUsageChecker.isLicensed(product, time, null);
    }

    /**
     * <p>isLicensed.</p>
     *
     * @param product a {@link java.lang.String} object.
     * @return a boolean.
     */
    public synchronized boolean isLicensed(final String product) {
        return isLicensed(product, "");
    }

    /**
     * <p>isLicensed.</p>
     *
     * @param product a {@link java.lang.String} object.
     * @param env a {@link java.lang.String} object.
     * @return a boolean.
     */
    public synchronized boolean isLicensed(final String product, final String env) {
        return isLicensed(product, env, null);
    }
    
    /**
     * Checks whether a product is licensed. Should be used for internal checks only.
     * 
     * @param product     Item/product name, see static fields starting with capital letters.
     * @param env 		  Environment (e.g. CARTRIDGE, SYNTHESIZER). null is also accepted.
     * @param classDeniedInternalUsage This method is used for checking internal dependencies between products. If a certain 
     *                                 runtime component is not allowed to access the given product in the background, this
     *                                 parameter can specify it.
     * @return True if the product is allowed to run, false otherwise.
     */
    public synchronized boolean isLicensed(final String product, final String env, final Class<?> classDeniedInternalUsage) {
        // Taken inside the instance monitor so that a check and a possible second check after
        // converting IP-restricted licenses run as one step; runWithoutAnyLicenseExcept holds the
        // same lock while licenses are stripped.
        synchronized (getIsLicensedLock()) {
            boolean licensed = licenseCheck(product, env, classDeniedInternalUsage);
            
            // The remote IP check is contacted only after an ordinary check has failed, and a
            // second check is made only when that conversion added licenses.
            if (!licensed && convertIPRestrictedLicenses()) {
                licensed = licenseCheck(product, env, classDeniedInternalUsage);
            }
            
            return licensed;
        }
    }
    
    /**
     * Returns true only when academic licenses were held back and the remote IP check accepted
     * them in this call; once any IP check has been done, isValidIPChecked makes later calls
     * return false without contacting the checker again.
     */
    private boolean convertIPRestrictedLicenses() {
        boolean addRestrictedLicenses = false;
        if (!academicRestrictedLicenses.isEmpty() && !RestrictedLicenseChecker.isValidIPChecked()) {
            addRestrictedLicenses = RestrictedLicenseChecker.checkAcademicRestriction();
            if (addRestrictedLicenses) {
                convertToTechnicalLicense(academicRestrictedLicenses);
                // Cleared after conversion so that the same academic licenses are never converted
                // twice.
                academicRestrictedLicenses.clear();
            } else {
                verifyLogger.warning("The remote IP address checker did not validate the user's IP address");
                // On rejection the held-back licenses are kept, so a later call may try again only
                // if the checker reports that no valid IP check has happened yet.
                LicenseExceptionHandler.getInstance().setRemoteLicenseCheckFailed(true);
            }
        }
        return addRestrictedLicenses;
    }
    
    /**
     * Check if the parameters given belong to a valid license.
     *
     * @param product the requested product, see static fields (e.g.JCHEM) 
     * @param env the environment to which the product applies
     * @param classDeniedInternalUsage if not null, another license cannot use that class as client. 
     * @return true if there's a valid license
     */
    private boolean licenseCheck(final String product, final String env, final Class<?> classDeniedInternalUsage) {
        // When set, every check fails, including internal usages and built-in licenses.
        if (ignoreReadLicenses) {
            return false;
        }
        
        init();
        
        final long time = System.currentTimeMillis();
        
        // Reactor is licensed only through internal usage when called from the cartridge interop
        // class, or from the cartridge stub when test licenses are enabled; in those environments
        // the result is final and no other check is tried.
        if (product.equals(LicenseHandler.REACTOR)) {
            if (internalUsageChecker.isLegalEnvironment("beldetia.jchem.cartridge.servlets.react.InteropReactor")) {
                return internalUsageChecker.isLicensed(LicenseHandler.REACTOR, time, classDeniedInternalUsage);
            } else if (addTestLicenses && internalUsageChecker.isLegalEnvironment("beldetia.license.util.CartridgeStub")) {
                return internalUsageChecker.isLicensed(LicenseHandler.REACTOR, time, classDeniedInternalUsage);
            }
        }

        // The cheapest check comes first: a directly converted license for the product that has
        // not yet expired.
        if (hasValidLicense(product, time)) {
            if (verifyLogger.isLoggable(Level.FINE)) {
                verifyLogger.fine("Quick check passed: " + product);
            }
            return true;
        }

        // The global environment is tried before the caller's env; an empty or null global
        // environment is skipped.
        if (globalLicenseEnvironment != null && globalLicenseEnvironment.length() > 0 && 
                isLicensedQuickCheck(product, globalLicenseEnvironment, time)) {
            return true;
        }

        // env may be null or empty here; it simply fails to match any registered environment
        // unless one was registered under that key.
        if (isLicensedQuickCheck(product, env, time)) {
            return true;
        }

        if (internalUsageChecker.isLicensed(product, time, classDeniedInternalUsage)) {
            return true;
        }

        // Additional check for 'Structure to Name' plugin:
        // Check if the user has 'IUPAC Naming Plugin' or 'Structure to Name' licenses.
        if (STRUCTURE_TO_NAME.equals(product)) {
            // Falls back to the IUPAC Naming Plugin or to the older "Structure to Name" product
            // name; these nested calls re-enter the same locks, which Java monitors allow.
            return isLicensed(IUPAC_NAMING_PLUGIN, env) || isLicensed("Structure to Name", env);
        }
        
        return false;
    }
    
    /**
     * Expired entries are removed on first sight, so later checks for the product miss quickly; an
     * expiry equal to the current time still counts as valid.
     */
    private boolean hasValidLicense(final String product, final long currentTime) {
        final Long expTime = validLicenses.get(product);
        if (expTime != null) {
            if (currentTime <= expTime) {
                return true;
            }
            validLicenses.remove(product);
        }
        return false;
    }
    
    /**
     * This method is for quick service-time checking license environments if an internal license.
     *
     * @param product a {@link java.lang.String} object.
     * @param environment a {@link java.lang.String} object.
     * @param currentTime a long.
     * @return a boolean.
     */
    private boolean isLicensedQuickCheck(final String product, final String environment, final long currentTime) {
        if (internalLicenseUsages.containsKey(product)) {
            final Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {
                final long expTime = extraLicenses.get(environment);
                if (currentTime <= expTime) {
                    verifyLogger.fine("Quick check passed: " + product + ", " + environment);
                    return true;
                }
                // An expired environment removes the whole usage map of the product, including
                // other environments that registered it.
                internalLicenseUsages.remove(product);
            }
        }
        return false;
    }
    
    /**
     * Get the strongest license of the product as provided by the license reader.
     * 
     * @param product
     * @return
     */
    @Deprecated
    public synchronized License getStrongestLicense(final String product) {
        init();
        return LicenseReader.getInstance().getStrongestLicense(product);
    }
    
    public synchronized String getProductEdition(final String product) {
        init();
        final List<License> licenses = new ArrayList<License>(LicenseProvider.getAvailableLicenses(product));
        // Sort order puts Enterprise first, then Professional, then Standard, then other named
        // editions, then Basic, and licenses without an edition last; the first entry is reported.
        Collections.sort(licenses, new Comparator<License>() {
            
            @Override
            public int compare(final License o1, final License o2) {
                String restriction1 = o1.getRestriction("B/S/P/E");
                String restriction2 = o2.getRestriction("B/S/P/E");
                
                int result = 0;
                // For example Enterprise against Basic gives -1, so Enterprise comes first; two
                // unknown editions compare equal and keep their order, since the sort is stable.
                if (restriction1 == null && restriction2 == null) {
                    result = 0;
                } else if (restriction1 == null && restriction2 != null) {
                    result = 1;
                } else if (restriction1 != null && restriction2 == null) {
                    result = -1;
                } else if (restriction1.equals("Enterprise") && !restriction2.equals("Enterprise")) {
                    result = -1;
                } else if (!restriction1.equals("Enterprise") && restriction2.equals("Enterprise")) {
                    result = 1;
                } else if (restriction1.equals("Basic") && !restriction2.equals("Basic")) {
                    result = 1;
                } else if (!restriction1.equals("Basic") && restriction2.equals("Basic")) {
                    result = -1;
                } else if (restriction1.equals("Standard") && restriction2.equals("Professional")) {
                    result = 1;
                } else if (restriction1.equals("Professional") && restriction2.equals("Standard")) {
                    result = -1;
                }
                return result;
            }
        });
        
        String edition = null;
        if (!licenses.isEmpty()) {
            edition = licenses.get(0).getRestriction("B/S/P/E");
        }

        // Returns an empty string when no license exists or the best one has no edition
        // restriction.
        return edition == null ? "" : edition;
    }
    
    /**
     * <p>getJChemSearchPerMin.</p>
     *
     * @return a int.
     */
    public synchronized int getJChemSearchPerMin() {
        // These global environments have no search-rate limit and skip reading the license files.
        if ("InstantJChemLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "TaylorAndFrancisPublicationLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "JChemForSharePointLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "JChemOracleCartridgeLicenseEnvironment".equals(globalLicenseEnvironment)) {
            return Integer.MAX_VALUE;
        }
        init();
        convertIPRestrictedLicenses();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }
    
    /**
     * <p>getJChemSearchPerMin.</p>
     *
     * @param env a {@link java.lang.String} object.
     * @return a int.
     * @deprecated use getJChemSearchPerMin() instead
     */
    @Deprecated
    public synchronized int getJChemSearchPerMin(final String env) {
    	// Only this one env value bypasses the limit; every other value defers to the global
    	// environment check.
    	if ("InstantJChemLicenseEnvironment".equals(env)) {
    		return Integer.MAX_VALUE;
    	}
        return getJChemSearchPerMin();
    }
    
    /**
     * Checks a product license. Quietly returns if product is licensed,
     * throws LicenseException else. First time it really checks the license
     * file, later returns immediately if a license was found then.
     *
     * @param product a {@link java.lang.String} object.
     * @throws beldetia.license.LicenseException if any.
     */
    public synchronized void checkLicense(final String product) throws LicenseException {
        checkLicense(product, "");
    }
    
    /**
     * <p>checkLicense.</p>
     *
     * @param product a {@link java.lang.String} object.
     * @param env a {@link java.lang.String} object.
     * @throws beldetia.license.LicenseException if any.
     */
    public final synchronized void checkLicense(final String product, final String env) throws LicenseException {
        checkLicense(product, env, null);
    }
    
    /**
     * Checks a product license. Quietly returns if product is licensed, throws LicenseException else. First time it really checks
     * the license file, later returns immediately if a license was found then.
     * 
     * @param product
     * @param env
     * @param classDeniedInternalUsage
     * @throws LicenseException
     */
    public final synchronized void checkLicense(final String product, final String env, final Class<?> classDeniedInternalUsage) throws LicenseException {
        if (!isLicensed(product, env, classDeniedInternalUsage)) {
            // While refresh is disabled a failed check fails at once without reloading the license
            // files.
            if (ignoreRefresh) {
                throw new LicenseException(product, env);
            } else {
                //checkLicense will be 'slow' here also a second time if the reader had marked the license as expired;
                //otherwise when quick-checks fail in isLicensed, we come here giving a chance for server licenses to run in
                refresh();
                if (!isLicensed(product, env, classDeniedInternalUsage)) {
                
                    // For Reactor in the cartridge environment the exception names the
                    // Professional edition.
                    if (product.equals(LicenseHandler.REACTOR) && env != null && env.equals(LicenseHandler.CARTRIDGE)) {
                        throw new LicenseException(product + " " + "Professional", env);
                    } else {
                        throw new LicenseException(product, env);
                    }
                }
            }
        }
    }
    
    /**
     * Global license environment is the default environment for every check.
     *
     * @param globalLicenseEnvironment a {@link java.lang.String} object.
     */
    public synchronized void setGlobalLicenseEnvironment(final String globalLicenseEnvironment) {
        this.globalLicenseEnvironment = globalLicenseEnvironment;
    }

    /**
     * Method for 'registering' a certain product as a background feature in another product.
     * 
     * Only works when called from com.im.commons.misc.LicenseRegistration. Licenses other than JCHEM are only
     * registered if IJC registration is allowed; registration stops at the first such license otherwise.
     * 
     * @param clazz the class name used as the runtime environment
     * @param licenses the product names to register
     */
    public synchronized void registerInternalLicense(final String clazz, final List<String> licenses) {
        // Registration happens only when the registration class is on the call stack; otherwise
        // the call does nothing.
        if (internalUsageChecker.isLegalEnvironment("com.im.commons.misc.LicenseRegistration")) {
            for (String license : licenses) {
                if (license.equals(JCHEM) || allowIJCRegistration) {
                    registerAnInternalLicense(clazz, license);
                } else {
                    // Stops at the first license that may not be registered, so the licenses after
                    // it are skipped even if one of them is JCHEM.
                    break;
                }
            }
        }
    }
    
    /**
     * Method for adding an internal license with unlimited expiration.
     * 
     * @param clazz      The containing class (as the runtime environment)
     * @param license    The product/license name
     */
    void registerAnInternalLicense(final String clazz, final String license) {
        // Adds to the existing environment map of the license so that earlier registrations are
        // kept.
        Map<String, Long> extraLicenses = internalLicenseUsages.get(license);
        if (extraLicenses == null) {
            extraLicenses = new HashMap<String, Long>();
        }
        extraLicenses.put(clazz, Long.MAX_VALUE);
        internalLicenseUsages.put(license, extraLicenses);
    }
    
    /**
     * Returns the list of the licenses of the current LicenseHandler that matches the product and the term.
     *
     * @param product a {@link java.lang.String} object.
     * @param term a {@link java.lang.String} object.
     * @return a {@link java.util.ArrayList} object.
     * @deprecated Use {@link beldetia.license.LicenseProvider#getAvailableLicenses(String)} instead.
     */
    @Deprecated
    public synchronized ArrayList<License> getLicenses(final String product, final String term) {
        init();
        return LicenseReader.getInstance().getLicenses(product, term);
    }
    
    /**
     * Returns a license report that contains the "human-readable" licensed products, their disposability, expiration date 
     * and the read license files.
     *
     * @return String
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }
    
    /**
     * Creates a short report of the licenses read for the current LicenseHandler for a given product.
     *
     * @param product a {@link java.lang.String} object.
     * @param term a {@link java.lang.String} object.
     * @return String
     */
    public synchronized String report(final String product, final String term) {
        init();
        return LicenseReader.report(product, term);
    }
    
    /**
     * Generates a short report on the licenses of a product.
     * 
     * @param product
     *            Item/product name, see static fields starting with capital letters.
     * @param term
     *            License term.
     * @param expired
     *            Passed on to the license reader's report.
     * @return
     *            A short report about the status of that product.
     */
    public synchronized String report(final String product, final String term, final boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, term, expired);
    }

    /**
     * Method for creating a technical report to support technical support.
     *
     * @return a {@link java.lang.String} object.
     */
    public synchronized String techreport() {
        init();
        final StringBuffer sb = new StringBuffer();
        return sb.toString();
    }
    
    /**
     * Checks if the product is not licensed.
     *
     * @param product a {@link java.lang.String} object.
     * @return a boolean.
     * @deprecated Use {@link #isLicensed(java.lang.String)} instead
     */
    @Deprecated
    public synchronized boolean isExpired(final String product) {        
        return !isLicensed(product);
    }
    
    /**
     * Checks if a license read for a product is about to expire.
     *
     * @param product a {@link java.lang.String} object.
     * @return a boolean.
     */
    @Deprecated
    public synchronized boolean isAboutToExpire(final String product) {
        init();
        return LicenseReader.getInstance().isAboutToExpire(product);
    }

    /**
     * Enabling and disabling the ability to read licenses from given licence files.
     * In other words: disable and enable licence checks.
     *
     * @param ignore True to ignore reading.
     */
    public void ignoreReadLicenses(final boolean ignore) {
        ignoreReadLicenses = ignore;
    }

    /**
     * By calling this method, you can allow or prohibit checking licenses after a failed check.
     *
     * @param ignore True to skip refreshing after a failed check.
     */
    public void ignoreRefresh(final boolean ignore) {
        ignoreRefresh = ignore;
    }

	public Object getIsLicensedLock() {
		return isLicensedLock;
	}
	
	/**
     * This method is for allowing or prohibiting adding test-purpose licenses to the available licenses.
     * This way you won't need to use the common licenses in the testcases.
     * @param add True if adding artificial licenses.
     */
    public void addTestLicenses(boolean add) {
        addTestLicenses = add;
    }
    
    private void convertToTechnicalLicense(final List<License> readLicenses) {
        for (final License license : readLicenses) {
            LicenseConverter.convert(license, validLicenses, internalLicenseUsages);
        }
    }
    
    /**
     * <p>main.</p>
     *
     * @param args an array of {@link java.lang.String} objects.
     */
    public static void main(final String[] args) {
        try {
            // Expects the license file path as the first argument; a missing argument ends in the
            // printed exception. The handler is made first, as it sets the reader's loggers.
            getInstance().setLicenseFile(args[0]);
            System.out.println(getInstance().report());
            System.out.println("----------");
            System.out.println(getInstance().techreport());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Debugging method for checking the environment.
     * Returns the current call stack in form of a Vector of Strings (class names).
     *
     * @return a {@link java.util.Vector} object.
     */
    public Vector<String> getCurrentCallStack() {
        return internalUsageChecker.getCallStack();
    }
    
    /**
     * Extends SecurityManager only to reach the protected getClassContext; it is never installed
     * as the system security manager here.
     */
    final class InternalLicenseUsageChecker extends SecurityManager {
        
        /**
         * Checks if another library is internally using the given product and whether that library is actually using it.
         * 
         * @param product                  Product name
         * @param time                     Time of checking
         * @param classDeniedInternalUsage If we check this for a certain set of classes (indirect calling method), it will
         *                                 not pass because of the stack-walking.
         * @return
         */
        public boolean isLicensed(final String product, final long time, final Class<?> classDeniedInternalUsage) {
            // A product with no internal usage map is never licensed through this path.
            final Map<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }
            
            // Iterates the registered environments of one product; the denied class is skipped by
            // name, so it can only pass through the ordinary checks and never through its own
            // registration.
            for (String environment : internalUsages.keySet()) {
                
                //Denied classes should be check in the classic hierarchic way!
                if (classDeniedInternalUsage != null && environment.equals(classDeniedInternalUsage.getName())) {
                    continue;
                }
            
                // An environment counts only while its class name is on the current call stack and
                // its expiry time has not passed; registered entries carry Long.MAX_VALUE and so
                // never expire.
                if (this.isLegalEnvironment(environment) && time <= internalUsages.get(environment)) {
                    verifyLogger.fine("License environment checker passed: " + product);
                    return true;
                }
            }
            return false;
        }
        
        public boolean isLegalEnvironment(final String environment) {
            Vector<String> callStack = getCallStack();
            // A LicenseThread carries an extra call stack, which is appended so that work handed
            // to such a thread still sees the classes that started it.
            if (Thread.currentThread() instanceof LicenseThread) {
                callStack.addAll(((LicenseThread) Thread.currentThread()).getCallStack());
            }
            return callStack.contains(environment);
        }

        public Vector<String> getCallStack() {
            final Vector<String> cs = new Vector<String>();
            // getClassContext lists the classes of the methods currently executing, one entry per
            // frame, so the same class may appear more than once; only membership is tested.
            for (final Class<?> cls : super.getClassContext()) {
                cs.add(cls.getName());
            }
            return cs;
        }
    }

}
