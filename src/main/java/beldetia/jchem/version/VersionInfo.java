package beldetia.jchem.version;

public class VersionInfo extends com.beldetia.version.VersionInfo {
    /**
     * The latest table version according to the default regeneration config file.
     */
    private static final int INTERNAL_TABLE_VERSION = RegenConfigUtil.getLatestVersionFromXML(null).toInt();

    /**
     * Gets the latest table version according to the latest regeneration config file.
     *
     * @return An int representing the latest table version of a jchem table = the highest version tag id in the regeneration-config.xml
     */
    public static int getJChemTableVersion() {
        return INTERNAL_TABLE_VERSION;
    }

    /**
     * Prints a version summary to standard output; the table version shown is the value fixed at
     * class load time.
     */
    public static void main(String[] args) {
        System.out.println();
        System.out.println("JChem version:      " + getVersion());
        System.out.println("Internal version:   " + getInternalVersionId());
        System.out.println("DB table version:   " + getJChemTableVersion());
        System.out.println("Build time:         " + getBuildTimestampStr());
        System.out.println();
        System.out.println("Java version:       " + getJavaVersionStr());
        System.out.println("Operating system:   " + getOsVersionStr());
        System.out.println();
    }
}
