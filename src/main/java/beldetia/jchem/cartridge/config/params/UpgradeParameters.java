package beldetia.jchem.cartridge.config.params;

import java.io.File;
import java.io.IOException;

/**
 * The parameters of a cartridge upgrade: those of an installation, plus where the old
 * installation is, the staging schema the old cartridge objects are moved into and how the
 * domain indexes are rebuilt. Descriptions and defaults come from
 * <code>upgrade-parameters.xml</code> beside this class.
 */
public class UpgradeParameters extends InstallParameters {

    /**
     * This is the old JChem home. It is checked by checkOldJChemHome and is the base of
     * pathToOldJcc.
     */
    public ConfigurationParameter pathToOldJChem = new ConfigurationParameter("path.to.old.jchem");
    /** Name of the old cartridge directory inside the old JChem home. */
    public ConfigurationParameter oldJccDir = new ConfigurationParameter("old.jcc.dir");
    /** Full path of the old cartridge directory, made by {@link #constructPathToOldJcc()}. */
    public ConfigurationParameter pathToOldJcc = new ConfigurationParameter("path.to.old.jcc");
    public ConfigurationParameter oldStructureCacheId = new ConfigurationParameter("old.structure.cache.id");
    public ConfigurationParameter stagingSchema = new ConfigurationParameter("staging.schema");
    public ConfigurationParameter stagingSchemaPassword = new ConfigurationParameter("staging.schema.password");
    public ConfigurationParameter dropRecreatStagingSchema = new ConfigurationParameter("drop.recreate.staging.schema");
    public ConfigurationParameter makeStagingSchemaEmpty = new ConfigurationParameter("make.staging.schema.empty");
    public ConfigurationParameter rebuildIndexes = new ConfigurationParameter("rebuild.indexes");
    public ConfigurationParameter skipRebuildAutoCalcCt = new ConfigurationParameter("skip.rebuild.auto.calc.ct");

    public UpgradeParameters() throws Exception {
        // The superclass constructor loaded the defaults before the fields above existed.
        initParameters("upgrade-parameters.xml");
    }

    /**
     * @throws IllegalArgumentException if the old JChem home is not an existing directory
     */
    public void checkOldJChemHome() {
        String p = pathToOldJChem.getUserInput();
        // A missing answer and a path that is not a directory fail alike. In the first case the
        // message shows "null".
        if (p == null || !new File(p).isDirectory()) {
            throw new IllegalArgumentException("The old JChem home " + p + " is not a directory.");
        }
    }

    /** Sets {@link #pathToOldJcc} from the old JChem home and the old cartridge directory name. */
    public void constructPathToOldJcc() throws IOException {
        // The canonical path resolves relative parts and "..". A null old directory name makes the
        // File constructor throw NullPointerException.
        pathToOldJcc.setUserInput(new File(pathToOldJChem.getUserInput(),
                oldJccDir.getUserInput()).getCanonicalPath());
    }

    /**
     * Whether the old cartridge is of version 5.0 or later, which keeps its settings in
     * <code>conf/jcart.properties</code>.
     */
    public boolean isOldJChem50OrLater() {
        // Without the full path of the old cartridge the answer is false, so call
        // constructPathToOldJcc first.
        return pathToOldJcc.hasUserInput()
                && jccPropFileInJccHome(new File(pathToOldJcc.getUserInput())).isFile();
    }

    /**
     * @throws IllegalArgumentException if the staging schema is not given, is a system schema
     *         or is the cartridge owner itself
     */
    public void checkStagingSchema() {
        String s = stagingSchema.getUserInput();
        if (s == null || s.trim().length() == 0) {
            throw new IllegalArgumentException("The staging schema must be given.");
        }
        // The name is compared trimmed and upper-cased, so " sys " is refused like SYS, as is any
        // name starting with "SYS " followed by more text.
        String u = s.trim().toUpperCase();
        if (u.equals("SYS") || u.equals("SYSTEM") || u.startsWith("SYS ")) {
            throw new IllegalArgumentException("The staging schema must not be " + s + ".");
        }
        // This is checked only when the owner login is known. It compares ignoring case, with the
        // owner's surrounding spaces trimmed.
        if (jccOwnerLogin.hasUserInput() && u.equalsIgnoreCase(jccOwnerLogin.getUserInput().trim())) {
            throw new IllegalArgumentException(
                    "The staging schema must differ from the JChem Cartridge owner " + s + ".");
        }
    }
}
