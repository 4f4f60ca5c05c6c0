/*
 * Loads build metadata once, when the class is first used, from a `version.properties` resource
 * next to this class and keeps it in static finals. A missing resource or unreadable stream raises
 * a RuntimeException. A missing key makes `trim()` throw NullPointerException. Either one fails
 * class initialization. The build timestamp is parsed from its text form, with the unreplaced
 * token meaning "now". The getters hand out the stored values, and the Date getter returns a copy.
 * The protected helpers build display strings from the timestamp and from JVM and OS system
 * properties.
 */
package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Product version information.
 */
public class VersionInfo {

    /**
     * When `build.timestamp` still equals this literal, the build did not substitute it, and
     * `parseBuildTimestamp` falls back to the current time.
     */
    private static final String TIMESTAMP_TOKEN = "@build.timestamp@";
    /**
     * Used both to parse the stored timestamp and to format it back in UTC. The trailing `z`
     * expects a zone name after the time.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    private static final String VERSION;
    private static final String MAJOR_VERSION;
    private static final String INTERNAL_VERSION;
    private static final Date BUILD_TIMESTAMP;

    static {
        // Field assignment order does not matter, but all four must succeed, or the class cannot
        // be loaded and every later access fails.
        Properties prop = readPropertyFile("version.properties");
        VERSION = prop.getProperty("version").trim();
        MAJOR_VERSION = prop.getProperty("version.major").trim();
        INTERNAL_VERSION = prop.getProperty("version.internal").trim();
        BUILD_TIMESTAMP = parseBuildTimestamp(prop.getProperty("build.timestamp").trim());
    }

    static Properties readPropertyFile(String fileName) {
        // A relative resource name resolves against this class's package directory, not the
        // classpath root.
        InputStream inputStream = VersionInfo.class.getResourceAsStream(fileName);
        if (inputStream == null) {
            throw new RuntimeException("Failed to open file: '" + fileName + "'.");
        }

        try {
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Error reading file: '" + fileName + "'.", e);
        } finally {
            // Closing happens on every path. A close failure is only logged, so it cannot replace
            // the loaded properties or an earlier read exception.
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.getLogger(VersionInfo.class.getName()).log(Level.WARNING, "Error closing resource stream.", e);
            }
        }
    }

    static Date parseBuildTimestamp(String buildTime) {
        if (TIMESTAMP_TOKEN.equals(buildTime)) {
            // token not substituted: development version
            return new Date();
        }
        else {
            try {
                // A new formatter per call because SimpleDateFormat holds mutable parse state. An
                // unparsable value aborts class initialization through the RuntimeException below.
                return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(buildTime);
            } catch (ParseException e) {
                throw new RuntimeException("Build timestamp cannot be parsed: '" + buildTime + "'.", e);
            }
        }
    }

    /**
     * Product version string.
     * @return product version string
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Major version number.
     * @return major version number
     */
    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Internal revision identifier.
     * @return Internal revision identifier
     */
    public static String getInternalVersionId() {
        return INTERNAL_VERSION;
    }

    /**
     * Build timestamp.
     * @return copy of the build timestamp
     */
    public static Date getBuildTimestamp() {
        // The stored Date is mutable and shared. Returning a clone keeps callers from changing the
        // build timestamp.
        return (Date) BUILD_TIMESTAMP.clone();
    }

    /**
     * Build date. Local time zone.
     * @return build date
     */
    public static String getBuildDate() {
        // Formats in the JVM default time zone, unlike `getBuildTimestampStr`, which forces UTC.
        return new SimpleDateFormat("yyyy-MM-dd").format(BUILD_TIMESTAMP);
    }

    /**
     * Build time. Local time zone.
     * @return build time
     */
    public static String getBuildTime() {
        return new SimpleDateFormat("HH:mm:ss").format(BUILD_TIMESTAMP);
    }

    protected static String getBuildTimestampStr() {
        DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        // UTC gives a machine-independent string in the same pattern the properties file is parsed
        // with.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(getBuildTimestamp());
    }

    protected static String getJavaVersionStr() {
        // An unset system property appears as the text `null` in the result.
        return String.format("%s (%s %s)",
            System.getProperty("java.version"),
            System.getProperty("java.vm.vendor"),
            System.getProperty("java.vm.version")
        );
    }

    protected static String getOsVersionStr() {
        return String.format("%s %s (%s)",
            System.getProperty("os.name"),
            System.getProperty("os.version"),
            System.getProperty("os.arch")
        );
    }

}
