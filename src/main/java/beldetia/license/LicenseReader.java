/*
 * Gathers license file texts from several sources into a shared set, then verifies each text into
 * a list of licenses that the query and report methods search. The sources are a Java system
 * property, an environment variable, a classpath resource and the user's dot directory. All state
 * sits in static fields, so every instance shares the same contents, licenses, path history,
 * verifier and search limit. setLoggers has to run before read, setLicenseFile or
 * readLicensesFromFile, because those methods log through the install logger directly. read only
 * collects text, and fetch must follow to turn it into licenses; clear empties both collections so
 * a later read starts fresh.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class to read licenses from file.
 */
class LicenseReader {
    /**
     * Environment variable for URL path.
     */
    public static final String ENVIRONMENT_VARIABLE_PATH = "BELDETIA_LICENSE_URL";

    /**
     * Java property for URL path.
     */
    public static final String JAVA_PROPERTY_PATH = "beldetia.license.url";

    /**
     * List of contents of the cxl files (License data).
     */
    private static Set<LicenseFileContent> cxlFileContents = new HashSet<LicenseFileContent>();

    /**
     * Default license file name.
     */
    static final String DEFAULT_LICENSE_FILE = "license.cxl";
    /**
     * Subdirectory of the dot directory; readUserHome hands every entry in it to
     * readFileFromUserHome.
     */
    static final String DEFAULT_LICENSE_DIRECTORY = "licenses";

    /**
     * List of read licenses.
     */
    private static ArrayList<beldetia.license.License> licenses = new ArrayList<License>();

    /**
     * XML Verifier.
     */
    private static XMLVerifier verifier = null;

    /**
     * String containing the last license file path.
     */
    private static String lastLicensePath = "";

    /**
     * String containing the whole license paths.
     */
    private static String fullLicensePath = "";
    
    /**
     * WebService MaxSearchPerMin.
     */
    private static int maximumSearchPerMin = 0;

    /**
     * install Logger.
     */
    private static Logger installLogger = null;

    /**
     * verify Logger.
     */
    private static Logger verifyLogger = null;

    /**
     * Default value.
     */
    private static final String DEFAULT = "default";


    /**
     * Singleton pattern.
     *
     * @return only instance.
     */
    public static LicenseReader getInstance() {
        // The holder class is loaded on the first call, and class initialization builds INSTANCE
        // exactly once, even when several threads make that first call.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final LicenseReader INSTANCE = new LicenseReader();
    }

    /**
     * Sets loggers.
     *
     * @param newInstallLogger install Logger
     * @param newVerifyLogger verify Logger
     */
    public void setLoggers(Logger newInstallLogger, Logger newVerifyLogger) {
        // Both fields are static, so these loggers replace the ones used by every caller.
        installLogger = newInstallLogger;
        verifyLogger = newVerifyLogger;
    }

    /**
     * Clears the read licenses, the cached file contents and the search limit.
     */
    public void clear() {
        // The path history in fullLicensePath and lastLicensePath and the cached verifier are kept
        // here, so paths keep accumulating over repeated clear and read cycles.
        licenses.clear();
        cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().clearCache();
        // The reset is needed because setJChemSearchPerMin only ever raises the stored value.
        maximumSearchPerMin = 0;
    }

    /**
     * Reads cxl files.
     */
    public void read() {
        // This order sets the order of entries in fullLicensePath and decides which path ends up
        // in lastLicensePath. Contents go into a set, so the same text from two sources is kept
        // once. Nothing is verified here.
        readSystemProperty();
        readEnvironmentVariable();
        readBuiltIn();
        readUserHome();
    }
    
    /**
     * Fetches Licenses.
     * @throws LicenseProcessingException if problem occurred.
     */
    public void fetch() throws LicenseProcessingException {
        // Every content is tried even after one fails, so one bad file cannot block licenses from
        // the others. Only the last failure is rethrown, and which one is last depends on the
        // set's iteration order.
        LicenseProcessingException exception = null;
        for (LicenseFileContent license : cxlFileContents) {
            try {
                verifyCXLContents(license, licenses);
            } catch (LicenseProcessingException lpe) {
                exception = lpe;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Returns the maximum search per minute.
     * @return requested MaxSPM
     */
    synchronized public int getJChemSearchPerMin() {
        return maximumSearchPerMin;
    }

    /**
     * Sets JChem Search Per Min.
     * @param spm given search per min
     */
    void setJChemSearchPerMin(final String spm) {
        // After "Unlimited" the value stays at Integer.MAX_VALUE, because no parsed int can be
        // larger.
        if ("Unlimited".equals(spm)) {
            maximumSearchPerMin = Integer.MAX_VALUE;
        } else {
            try {
                final int s = Integer.parseInt(spm);
                // Only raises the limit: the calls "10", "5", "20" leave 20, and "5" alone after a
                // clear leaves 5.
                if (s > maximumSearchPerMin) {
                    maximumSearchPerMin = s;
                }
            } catch (NumberFormatException e) {
                // Text that is not a number, and also null, which Integer.parseInt rejects the
                // same way, leaves the limit unchanged.
                return;
            }
        }
    }

    /**
     * Adds the given license file content.
     *
     * @param s The license file content
     */
    synchronized public void setLicense(String s) {
        // Text passed here counts as URL-sourced, so during verification its licenses whose
        // "Server Use" restriction is "Not Allowed" are dropped. Its path is null, so error
        // messages for it show null.
        cxlFileContents.add(new LicenseFileContent(s, true, null));
    }

    /**
     * Sets the path of a license file.
     *
     * @param licensePath Path of license file
     *
     * @throws LicenseProcessingException if problems occurred in verification
     *                                    process.
     */
    synchronized void setLicenseFile(String licensePath)
        throws LicenseProcessingException {
        // The path goes into the history before the stream is opened, so a file that turns out to
        // be missing is still listed in fullLicensePath.
        setLastLicensePath(licensePath);
        installLogger.config("Setting license file: " + licensePath);
        // getInputStream tries a local file, then a classpath resource, then a URL. Null comes
        // back only when all of them fail or the file attempt raises a SecurityException.
        final LicenseInputStream is = getInputStream(licensePath);
        if (is == null) {
            installLogger.warning("License file not found: "
                                  + licensePath);
            throw new LicenseProcessingException(3,
                                                 null,
                                                 licensePath);
        }
        try {
            // The text is only queued in the shared set; it becomes licenses when fetch runs.
            addLicenseFileContent(is.getInputStream(),
                                  is.isUrlPath(),
                                  cxlFileContents,
                                  licensePath);
        } catch (IOException ioex) {
            installLogger.warning("Problem reading license file: "
                                  + licensePath);
            installLogger.throwing(getClass().getName(),
                                   "setLicenseFile",
                                   ioex);
            throw new LicenseProcessingException(
                    2,
                    ioex,
                    licensePath);
        }
    }

    /**
     * Reads all licenses from given path. If the path cannot be opened,
     * an empty list is returned.
     *
     * @param path path to check
     *
     * @return list of licenses
     *
     * @throws LicenseProcessingException if any problem occurred during
     *                                    reading
     */
    synchronized ArrayList<License> readLicensesFromFile(final String path) throws LicenseProcessingException {
        // These locals shadow the static fields, so this method neither reads nor changes the
        // shared contents and licenses. It still uses, and creates if needed, the shared static
        // verifier.
        final Set<LicenseFileContent> contents = new HashSet<LicenseFileContent>();
        final ArrayList<License> licenses = new ArrayList<License>();
        final LicenseInputStream is = getInputStream(path);
        if (is == null) {
            return licenses;
        }
        try {
            addLicenseFileContent(is.getInputStream(), is.isUrlPath(), contents, path);
            for (LicenseFileContent license : contents) {
                verifyCXLContents(license, licenses);
            }
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + path);
            installLogger.throwing(getClass().getName(), "readLicensesFromFile", e);
            throw new LicenseProcessingException(
                2, e, path);
        }
        return licenses;
    }

    /**
     * Adds license path to full license path and sets the last license path to
     * the new license path.
     * @param path Path of license file
     */
    private void addLicensePath(String path) {
        // Starting from "", adding "a" and then "b" gives "a;b". Paths are not checked for
        // repeats, so adding "a" again gives "a;b;a".
        fullLicensePath = "".equals(fullLicensePath)
                        ? path
                        : fullLicensePath + ";" + path;

        lastLicensePath = path;
        installLogger.config("fullLicensePath is set to "
                             + fullLicensePath);
        // Only the newest path is passed on to the exception handler, not the joined history.
        LicenseExceptionHandler.getInstance().setLicensePath(path);
    }

    /**
     * Sets the path of a license file.
     *
     * @param path Path of license file
     */
    public void setLastLicensePath(String path) {
        addLicensePath(path);
    }

    /**
     * Gets the full path of the used license files.
     *
     * @return Full license path.
     */
    public String getFullLicensePath() {
        return fullLicensePath;
    }

    /**
     * Gets the path of the last license file.
     *
     * @return Path of accessed license file
     */
    public String getLastLicensePath() {
        return lastLicensePath;
    }

    /**
     * Gets a copy of the read licenses.
     *
     * @return ArrayList of License.
     */
    @Deprecated
    synchronized public ArrayList<beldetia.license.License> getReadLicenses() {
        // A new list holding the same License references as the internal list.
        ArrayList<beldetia.license.License> list = new ArrayList<beldetia.license.License>();
        list.addAll(licenses);
        return list;
    }

    /**
     * Returns a copy of the first non-expired license of the given product.
     *
     * @param product Name of the product
     */
    @Deprecated
    synchronized public License getStrongestLicense(String product) {        
        // The builder is built even when no license matches, so callers always get an object back.
        final License.LicenseBuilder licenseBuilder = License.builder();
        int strongest = -1;
        for (int i = 0; i < licenses.size(); i++) {
            License lic = licenses.get(i);
            // Names are lowercased on both sides, so the match ignores case. The strongest == -1
            // test makes the first non-expired match in list order win.
            if (lic.getSoftware().toLowerCase().equals(
                    product.toLowerCase())
                    && LicenseStateChecker.isExpired(lic) == false
                    && strongest == -1) {
                strongest = i;
                licenseBuilder.setLicensee(lic.getLicensee());
                licenseBuilder.setLicenseTerm(lic.getLicenseTerm());
                licenseBuilder.setSoftware(lic.getSoftware());
                licenseBuilder.setExpirationDate(lic.getExpirationDate());
            }
        }
        return licenseBuilder.build();
    }

    /**
     * Returns the list of the licenses related to the given product with the given licenseTerm.
     *
     * @param product Name of the product
     * @param term license term
     *
     * @return ArrayList of Licences.
     */
    @Deprecated
    synchronized public ArrayList<License> getLicenses(String product, String term) {
        ArrayList<License> retlic = new ArrayList<License>();
        for (License lic : licenses) {
            // A null product or null term matches everything. Product names are compared without
            // case, while terms must match exactly.
            if ((product != null && !lic.getSoftware().toLowerCase().equals(product.toLowerCase()))
                || (term != null && !lic.getLicenseTerm().equals(term))) {
                continue;
            } else {
                try {
                    // Each match is added as lic.clone() rather than the stored object.
                    retlic.add(lic.clone());
                } catch (CloneNotSupportedException cne) {
                    // If a clone fails, the matches gathered so far are returned and the remaining
                    // licenses are not examined.
                    return retlic;
                }
            }
        }
        return retlic;
    }

    private void readSystemProperty() {
        String licPath = null;
        installLogger.config("Searching for license file " +
                                 "given with Java system property: "
                + JAVA_PROPERTY_PATH);
        // The property may hold several paths separated by semicolons. If System.getProperty
        // itself throws, licPath is still null in the message.
        try {
            licPath = getURLSystemProperty();
            installLogger.config(JAVA_PROPERTY_PATH + " is " + licPath);
            if (licPath != null) {
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance()
                .addPermissionProblem("Reading Java system property "
                                      + "is not allowed: " + licPath);
            installLogger.warning("Reading Java system property "
                                 + "is not allowed: " + licPath);
        }
    }

    /**
     * Returns null when the property is not set, which makes readSystemProperty skip reading
     * entirely.
     */
    String getURLSystemProperty() {
        return System.getProperty(JAVA_PROPERTY_PATH);
    }
    
    String getURLEnvironmentVariable() {
        return System.getenv(ENVIRONMENT_VARIABLE_PATH);
    }

    /**
     * Each semicolon-separated entry is handled on its own. The literal "default" is only recorded
     * in the path history and no file is read for it. Any other entry is recorded only after its
     * content has been read, so "default;/x/a.cxl;bad" leaves "default;/x/a.cxl" when /x/a.cxl is
     * readable and "bad" is not.
     */
    private void readPaths(final String pathString) {

        String[] paths = pathString.split(";");
        for (int i = 0; i < paths.length; i++) {
            if ("default".equals(paths[i])) {
                addLicensePath(paths[i]);
            } else {
                final LicenseInputStream is = getInputStreamFromVariable(paths[i]);
                // An entry that opens neither as a URL nor as a file is skipped with only a config
                // log.
                if (is != null) {
                    try {
                        addLicenseFileContent(is.getInputStream(), is.isUrlPath(), cxlFileContents, paths[i]);
                        addLicensePath(paths[i]);
                        installLogger.config("Reading license file from: " + paths[i]);
                    } catch (IOException e) {
                        installLogger.warning("Reading file given "
                                + "as Java system property failed:"
                                + paths[i]);
                    }
                }
            }
        }
    }

    private void readEnvironmentVariable() {
        String licPath = null;
        installLogger
                .config("Searching for license file "
                        + "given with environment variable: "
                        + ENVIRONMENT_VARIABLE_PATH);
        try {

            // Null when the variable is unset; a value may list several paths in the same format
            // that readPaths splits.
            licPath = getURLEnvironmentVariable();
            installLogger.config(ENVIRONMENT_VARIABLE_PATH + " is " + licPath);
            if (licPath != null) {
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem(
                    "Reading environment variable "
                            + "is not allowed: " + licPath);
            installLogger.warning("Reading environment variable "
                            + "is not allowed: " + licPath);
        }
    }

    /**
     * Looks up /beldetia/license.cxl on the classpath, relative to LicenseHandler. The content is
     * marked as not URL-sourced, so the server-use filter does not apply to it, and its path is
     * not added to the history.
     */
    private boolean readBuiltIn() {
        try {
            String path = "/beldetia/" + DEFAULT_LICENSE_FILE;
            InputStream is = BasicEnvironment.getResourceAsStream(LicenseHandler.class, path);
            if (is != null) {
                installLogger.fine("Reading built-in " + DEFAULT_LICENSE_FILE);
                addLicenseFileContent(is, false, cxlFileContents, path);
                return true;
            }
        } catch (IOException ioex) {
        }
        installLogger.fine("Reading built-in " + DEFAULT_LICENSE_FILE + " is failed");
        return false;
    }

    /**
     * For example, a dot directory D gives D plus the separator plus "license.cxl".
     */
    public String getDefaultLicensePath() {
        return DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_FILE;
    }

    /**
     * The default file is read first, then each entry of the licenses directory in listFiles
     * order. A subdirectory entry fails to open as a stream and is only logged. A
     * SecurityException ends the whole scan, and the message names lastLicensePath, which is the
     * last path recorded, not necessarily the one that failed.
     */
    private void readUserHome() {
        try {
            readFileFromUserHome(getDefaultLicensePath());
            File f = new File(DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_DIRECTORY);
            if (f.exists() && f.isDirectory()) {
                File[] licenseFiles = f.listFiles();
                for (int i = 0; i < licenseFiles.length; i++) {
                    readFileFromUserHome(licenseFiles[i].getPath());
                }
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem(
                    "Reading " + DEFAULT_LICENSE_FILE + " file from user home is not allowed: " + lastLicensePath);
            installLogger.warning(
                    "Reading " + DEFAULT_LICENSE_FILE + " file from user home is not allowed: " + lastLicensePath);
        }
    }

    private void readFileFromUserHome(final String path) {
        try {
            final InputStream is = new FileInputStream(path);
            // The path is recorded once the file opens but before its content is read, so a file
            // that fails partway through is still listed in the history.
            addLicensePath(path);
            addLicenseFileContent(is, false, cxlFileContents, path);
            installLogger.config("Reading license file from user home: " + path);
        } catch (IOException e) {
            installLogger.config("Reading license file from user home failed: " + path);
        }
    }

    /**
     * The handler's license-read flag is set before any reading, so it is true even when reading
     * then fails. Lines are decoded as UTF-8 and joined with "\n", so "a\r\nb" is stored as
     * "a\nb\n". The trailing newline is always added.
     */
    private void addLicenseFileContent(InputStream is, boolean urlPath, Set<LicenseFileContent> licenseFileContents, String path) throws IOException {
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        StringBuilder fileContent = new StringBuilder();
        final BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        String line;
        while ((line = br.readLine()) != null) {
            fileContent.append(line).append("\n");
        }
        LicenseFileContent lfc = new LicenseFileContent(fileContent.toString(), urlPath, path);
        // Contents with equal text are treated as duplicates, so the first path seen for a given
        // text is the one kept.
        if (!licenseFileContents.contains(lfc)) {
            licenseFileContents.add(lfc);
        }
        br.close();
        is.close();
    }

    /**
     * A classpath resource found here is marked as URL-sourced, unlike the built-in resource in
     * readBuiltIn, so the server-use filter applies to it.
     */
    private LicenseInputStream getInputStream(final String path) {
        InputStream is;
        try {
            final File f = new File(path);
            final FileInputStream fis = new FileInputStream(f);
            installLogger.fine("Creating FileInputStream from " + path);
            return new LicenseInputStream(fis,false);
        } catch (FileNotFoundException fnf) {
            is = BasicEnvironment.getResourceAsStream(LicenseHandler.class, path);
            if (is != null) {
                installLogger.fine("Creating ResourceStream from " + path);
                return new LicenseInputStream(is, true);
            }
            installLogger.fine("Creating URLStream from " + path);
            // getURLStream returns null on any failure, which callers treat as not found.
            return getURLStream(path);
        } catch (SecurityException se) {
            installLogger.fine("returning null"
                               + " because of security Exception "
                               + se.getMessage());
            return null;
        }
    }

    /**
     * Tries a URL before a local file, the reverse of getInputStream, and never looks on the
     * classpath. "/x/license.cxl" has no protocol, so new URL throws and the file is used. A
     * "file:" URL opens through the URL branch and is marked URL-sourced.
     */
    private LicenseInputStream getInputStreamFromVariable(final String licPath) {
        final LicenseInputStream is = getURLStream(licPath);
        if (is != null) {
            return is;
        }
        try {
            return new LicenseInputStream(new FileInputStream(licPath), false);
        } catch (FileNotFoundException fne) {
            installLogger.config(
                    "FileInputStream could not created from " + licPath);
        }
        return null;
    }

    private LicenseInputStream getURLStream(final String path) {
        try {
            final URL url = new URL(path);
            // Any stream obtained through a URL is flagged as URL-sourced, whatever the protocol.
            return new LicenseInputStream(url.openConnection().getInputStream(), true);
        } catch (Exception ex) {
            installLogger.config("URL stream could not be created from " + path);
            return null;
        }
    }

    /**
     * Verifies the content of a given cxl file.
     *
     * @param licenseFileContent license file
     * @param licenses The licenses of the product
     *
     * @throws LicenseProcessingException if the verifier cannot be created
     *                                    or the verification fails.
     */
    synchronized private void verifyCXLContents(LicenseFileContent licenseFileContent,
                                                List<License> licenses)
        throws LicenseProcessingException {
        // Contents are stored as strings, so the text is encoded back to UTF-8 bytes before it
        // goes to the verifier.
        final InputStream licenseInputStream = new ByteArrayInputStream(
                licenseFileContent.getContent().getBytes(Charset.forName("UTF-8")));
        Collection<License> readLicenses;
        // The verifier is created on the first call and then reused; clear does not discard it.
        if (verifier == null) {
            try {
                verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException e) {
                installLogger.severe("Fatal error - required java "
                                     + "cryptography algorithm is not"
                                     + " available.");
                throw new LicenseProcessingException(
                        4,
                        e);
            }
        }
        // A LicenseProcessingException from the verifier is rethrown unchanged. Any other
        // exception has its stack trace printed and is wrapped together with the source path.
        try {
            readLicenses = verifier.verifyXML(licenseInputStream,
                                              verifyLogger);
        } catch (LicenseProcessingException e) {
            installLogger.warning(e.getMessage());
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            installLogger.warning("Problem reading license file: "
                                  + licenseFileContent.getPath());
            throw new LicenseProcessingException(
                    1,
                    e,
                    licenseFileContent.getPath());
        }
        // Licenses already in the target list are skipped, which relies on License equality. This
        // also keeps the shared list free of duplicates across repeated fetch calls.
        for (License lic : readLicenses) {
            if (!licenses.contains(lic)) {
                // licenses loaded from URLs are skipped when server use is not allowed
                if (!licenseFileContent.isUrlPath() || !lic.getRestriction("Server Use").equals("Not Allowed")) {
                    licenses.add(lic);
                }
            }
        }
    }

    /**
     * One line of license data per license, in list order; the result is an empty string when no
     * licenses have been read.
     */
    synchronized public String report() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < licenses.size(); i++) {
            sb.append(licenses.get(i).getLicenseData());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * This overload is static, so it locks the class object, while the instance methods lock the
     * instance. Here product names must match case exactly, unlike in getLicenses.
     */
    synchronized static public String report(String product, String term) {
        StringBuffer sb = new StringBuffer();
        for (License lic : licenses) {
            if ((product != null && !lic.getSoftware().equals(product))
                    || (term != null && !lic.getLicenseTerm().equals(term))) {
                continue;
            }
            sb.append(lic.toString());
            sb.append("\n");
        }
        // When nothing matches, a fixed message is returned instead of an empty string.
        if (sb.length() == 0) {
            sb.append("License is not found with the given condition.");
        }
        return sb.toString();
    }

    /**
     * The expired filter calls isExpired on the license's product, which asks whether every
     * license of that product has expired. With one expired and one valid license of product P,
     * passing true yields neither license and passing false yields both.
     */
    synchronized public String report(String product, String term, boolean expired) {
        StringBuffer sb = new StringBuffer();
        for (License lic : licenses) {
            if ((product != null && !lic.getSoftware().equals(product))
                || (term != null && !lic.getLicenseTerm().equals(term))
                || isExpired(lic.getSoftware()) != expired) {
                continue;
            }
            sb.append(lic.toString());
            sb.append("\n");
        }
        if (sb.length() == 0) {
            sb.append("License is not found with the given condition.");
        }
        return sb.toString();
    }

    /**
     * Decides whether the state of the given product is about-to-expire or not.
     *
     * @param product Name of the product
     *
     * @return True if product is about-to-expire
     */
    synchronized public boolean isAboutToExpire(String product) {
        // Non-expired licenses of the product are checked in list order. Returns true only when at
        // least one exists and all of them are about to expire. The first one that is not about to
        // expire returns false at once. For example, A about to expire plus B valid for years
        // gives false, and A alone gives true.
        boolean expires = false;
        for (License lic : licenses) {
            if (lic.getSoftware().toLowerCase().equals(
                    product.toLowerCase()) && !LicenseStateChecker.isExpired(lic)) {
                if (LicenseStateChecker.isAboutToExpire(lic)) {
                    expires = true;
                } else {
                    return false;
                }
            }
        }
        return expires;
    }

    /**
     * Decides whether all the licenses of the given product are expired or not.
     *
     * @param product Name of the product
     *
     * @return True if product is expired
     */
    synchronized public boolean isExpired(String product) {
        // The time is read once, so every license is judged against the same moment. A product
        // with no licenses at all also counts as expired.
        long time = System.currentTimeMillis();
        for (License lic : licenses) {
            if (lic.getSoftware().toLowerCase().equals(
                    product.toLowerCase()) && !LicenseStateChecker.isExpired(lic, time)) {
                return false;
            }
        }
        return true;
    }

    

    /**
     * Returns License State.
     * 
     * @param lic
     *            license
     * @return State of License
     */
    @Deprecated
    public String getValidationState(final License lic) {
        return getValidationState(lic, System.currentTimeMillis());
    }

    /**
     * Returns License State.
     * 
     * @param lic
     *            license
     * @param timeStamp the timestamp, 0 means the current time
     *
     * @return State of License
     */
    public String getValidationState(final License lic, final long timeStamp) {
        // A timestamp of 0 is replaced with the current time through a single recursive call.
        if (timeStamp == 0L) {
            return getValidationState(lic, System.currentTimeMillis());
        }
        // The checks run in a fixed order, so a license that is both expired and invalid reports
        // "Expired". A state found before the membership check wins even for a license that was
        // never read.
        if (LicenseStateChecker.isExpired(lic, timeStamp)) {
            return "Expired";
        }
        if (LicenseStateChecker.isAboutToExpire(lic, timeStamp)) {
            return "About to Expire";
        }
        if (LicenseStateChecker.isInvalid(lic, timeStamp)) {
            return "Invalid";
        }
        // A license whose dates pass every check is still "Invalid" unless an equal license is
        // among the ones read.
        if (!licenses.contains(lic)) {
            return "Invalid";
        }
        return "Valid";
    }

    /**
     * Holds one file's text, whether it counts as URL-sourced for the server-use filter, and the
     * path used in error messages. As a non-static inner class, each instance refers to the
     * LicenseReader that created it.
     */
    private final class LicenseFileContent {
        private LicenseFileContent(String content, boolean urlPath, String path) {
            this.content = content;
            this.urlPath = urlPath;
            this.path = path;
        }

        private String content;
        private boolean urlPath;
        private String path;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LicenseFileContent that = (LicenseFileContent) o;

            // Only the text is compared, so the same text read from two different paths gives
            // equal objects.
            return content == null ? that.content == null : content.equals(that.content);
        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (urlPath ? 1 : 0);
            return result;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Pairs an opened stream with the flag that addLicenseFileContent stores on the resulting
     * content, which later decides whether the server-use filter applies.
     */
    private final class LicenseInputStream {
        private LicenseInputStream(InputStream inputStream, boolean urlPath) {
            this.inputStream = inputStream;
            this.urlPath = urlPath;
        }

        private InputStream inputStream;

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }

        private boolean urlPath;
    }
}
