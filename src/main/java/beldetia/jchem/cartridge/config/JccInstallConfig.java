package beldetia.jchem.cartridge.config;

/**
 * Switches of an install or upgrade run. With {@link #dryrun} set (system property
 * <code>beldetia.jchem.cartridge.install.dryrun=true</code>) the SQL an installation would run
 * is printed instead of executed.
 */
public class JccInstallConfig {

    /**
     * The property is read once at class load. Setting it later has no effect, though the field
     * itself can be assigned.
     */
    public static boolean dryrun = Boolean.getBoolean("beldetia.jchem.cartridge.install.dryrun");

    private JccInstallConfig() {
    }
}
