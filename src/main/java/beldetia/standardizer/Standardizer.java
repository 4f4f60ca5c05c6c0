package beldetia.standardizer;

import beldetia.calculations.stereo.StereoCorrector;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.standardizer.configuration.ConfigurationUtility;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.standardizer.runner.BasicStandardizerRunner;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for the Standardizer functionality for standardization based on different rules defined in a
 * configuration file.
 * <p>
 * Sample code:
 * <p>
 * <CODE>
 * Molecule mol = MolImporter.importMol("C(--:1)c1ccc[n-:2]1");<br>
 * Standardizer std = new Standardizer(&quot;charges&quot;);<br>
 * std.standardize(mol);<br>
 * </CODE>
 */
public class Standardizer {

    /**
     * Stays null if cloning fails in the copy constructor; getConfiguration guards against that,
     * but most other methods dereference it directly.
     */
    private BasicStandardizerRunner runner;
    private boolean stereoFix = false;

    private String licenseEnvironment = "";
    /**
     * Holds the changes from the most recent standardize call and is null before the first one.
     * getOldToNew and getNewToOld read it against the runner's current molecule, so they describe
     * only the latest run.
     */
    private List<Changes> changeList;

    public static final String FINAL_CLEAN_ID = "FINAL_CLEAN";

    private static final Logger logger = StandardizerLogger.getLogger();

    /**
     * Creates a Standardizer instance using a predefined configuration
     *
     * @param configuration
     *            the configuration identifier or the relative path to the configuration file
     *
     * @throws IllegalArgumentException
     *             when the configuration identifier or file is invalid
     */
    public Standardizer(String configuration) throws IllegalArgumentException {
        StandardizerConfigurationReader reader = StandardizerUtil.initializeReader(configuration);
        runner = new BasicStandardizerRunner(reader);
    }

    /**
     * Creates a Standardizer instance using a predefined configuration
     *
     * @param configuration
     *            the configuration identifier or the relative path to the configuration file
     * @param path
     *            the absolute path to the configuration file
     *
     * @throws IllegalArgumentException
     *             when the configuration identifier or file is invalid
     */
    public Standardizer(String configuration, String path) throws IllegalArgumentException {
        StandardizerConfigurationReader reader = StandardizerUtil.initializeReader(configuration);
        // The path is set after the reader is created and before the runner takes it, so files
        // referenced by the configuration are resolved against it.
        reader.setPath(path);
        runner = new BasicStandardizerRunner(reader);
    }

    /**
     * Creates a Standardizer instance using a configuration file
     *
     * @param file
     *            configuration file
     *
     * @throws IllegalArgumentException
     *             when Standardizer parameters fail to be set, or the selected file is invalid or does not exist
     */
    public Standardizer(File file) throws IllegalArgumentException {
        try {
            StandardizerConfigurationReader reader = new StandardizerXMLReader(new FileInputStream(file));
            // Relative references inside the configuration file resolve against the file's own
            // directory.
            reader.setPath(file.getAbsoluteFile().getParent());
            runner = new BasicStandardizerRunner(reader);
        } catch (FileNotFoundException ex) {
            throw new IllegalArgumentException("Counfiguration file can not be found:\n" + file.getAbsolutePath(), ex);
        }
    }

    /**
     * Creates a Standardizer instance using configuration parameters from the InputStream
     *
     * @param stream
     *            the configuration resource containing the settings
     *
     * @throws IllegalArgumentException
     *             when the resource contains invalid configuration
     */
    public Standardizer(InputStream stream) throws IllegalArgumentException {
        this.runner = new BasicStandardizerRunner(new StandardizerXMLReader(stream));
    }

    /**
     * Creates a Standardizer instance using a predefined configuration
     *
     * @param configuration
     *            the predefined configuration
     *
     * @throws IllegalArgumentException
     *             when the configuration object is invalid
     */
    public Standardizer(StandardizerConfiguration configuration) throws IllegalArgumentException {
        runner = new BasicStandardizerRunner(configuration);
    }

    /**
     * Clones an existing Standardizer instance
     *
     * @param standardizer
     *            the Standardizer instance to be cloned
     */
    public Standardizer(Standardizer standardizer) {
        try {
            // The change list is not copied, so a clone has no index mapping until it runs
            // standardize itself.
            this.runner = standardizer.runner.clone();
        } catch (CloneNotSupportedException ex) {
            // A clone failure is only logged; the new instance is left without a runner.
            Standardizer.logger.log(Level.SEVERE, "Standardizer can not be cloned:" + standardizer.runner.getClass().getName(),
                    ex);
        }

        this.stereoFix = standardizer.stereoFix;
        this.licenseEnvironment = standardizer.licenseEnvironment;
    }

    /**
     * @return {@code true} if the user is licensed to use the Standardizer
     */
    public boolean isLicensed() {
        // The license check uses the environment stored here, while setLicenseEnvironment also
        // passes it on to the runner so both stay in step.
        return LicenseHandler.getInstance().isLicensed("Standardizer", this.licenseEnvironment);
    }

    /**
     * Sets the License environment to be used by this Standardizer instance.
     * <p>
     * If the combination of a valid license and license environment is specified, license verification will be done
     * based on the content of the license environment file.
     *
     * @param env
     *            license environment file
     *
     * @see LicenseHandler
     */
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
        this.runner.setLicenseEnvironment(env);
    }

    /**
     * Provides update information about the object translation, converting the old indices to the new ones.
     *
     * @return int[] If atom {@code i} was not changed its current index is {@code int[i]} otherwise
     *         {@code int[i]} is {@code -1}
     */
    public int[] getOldToNew() {
        return Changes.oldToNew(changeList, runner.getMolecule());
    }

    /**
     * Provides update information about the object translation, converting the new indices to the old ones.
     *
     * @return int[] the old index of the atom with current index {@code i} is {@code int[i]}
     */
    public int[] getNewToOld() {
        return Changes.newToOld(changeList, runner.getMolecule());
    }

    /**
     * Sets the final clean step 2D partial. The final clean removes D parity, CIP parity and reorients the structure.
     *
     * @throws IllegalArgumentException
     *             when the configuration of this Standardizer instance is invalid
     * @see #setFinalClean(int , boolean)
     */
    @Deprecated
    public void setFinalClean() throws IllegalArgumentException {
        // These deprecated setters change the runner's live configuration object, so the change
        // affects every later standardize call on this instance.
        ConfigurationUtility.setFinalClean(getConfiguration());
    }

    /**
     * Sets the final clean step 2D partial or allDim. The final clean removes D parity, CIP parity and reorients the
     * structure.
     *
     * @param dim
     *            preserve the partial parity if dimension is 2. for other dimensionality it removes all parity
     *
     * @throws IllegalArgumentException
     *             when the configuration of this Standardizer instance is invalid
     *
     * @see #setFinalClean(int, boolean)
     */
    @Deprecated
    public void setFinalClean(int dim) throws IllegalArgumentException {
        ConfigurationUtility.setFinalClean(getConfiguration(), dim);
    }

    /**
     * Sets the final clean step.
     *
     * @param dim
     *            preserve the partial parity if dimension is 2. for other dimensionality it removes all parity
     * @param partial
     *            whether the final clean is partial
     *
     * @throws IllegalArgumentException
     *             when the configuration of this Standardizer instance is invalid
     */
    @Deprecated
    public void setFinalClean(int dim, boolean partial) throws IllegalArgumentException {
        ConfigurationUtility.setFinalClean(getConfiguration(), dim, partial);
    }

    /**
     * Standardizes the molecule based on the configuration
     *
     * @param mol
     *            the molecule to be standardized
     *
     * @return the information about all the produced changes in the molecule.
     *
     * @throws LicenseException
     *             there is no valid license for the Standardizer product
     */
    public List<Changes> standardize(Molecule mol) throws LicenseException, IllegalArgumentException {
        // The molecule is set on the runner and modified in place; the stereo corrections below
        // also act on this same object.
        runner.setMolecule(mol);
        changeList = runner.standardizeAndWait();
        // Stereo correction runs only after all configured actions have finished, so it sees the
        // final structure.
        if (stereoFix) {
            StereoCorrector.removeInvalidWedges(mol);
            StereoCorrector.removeInvalidEnhancedStereo(mol);
        }
        // The returned list comes from the runner and is not necessarily the same list kept in
        // changeList.
        return runner.getChanges();
    }

    /**
     * Gets the zero-based list of the indexes used for applying the tasks.
     *
     * @return the configuration indexes of the tasks used during the standardization
     *
     */
    public int[] getAppliedTaskIndexes() {
        // Maps each applied action back to its position in the configured list. When an action
        // matches more than one configured entry, the last match wins. When it matches none, its
        // slot stays 0, which looks the same as index 0. Cost is applied count times configured
        // count.
        final List<StandardizerAction> config = runner.getConfiguration().getActions();
        final List<StandardizerAction> applied = runner.getAppliedActions();

        final int[] result = new int[applied.size()];

        for (int i = 0; i < result.length; i++) {
            int counter = 0;
            for (final StandardizerAction action : config) {
                if (applied.get(i).equals(action)) {
                    result[i] = counter;
                }
                counter++;
            }
        }
        return result;
    }

    /**
     * Get the list of the identifiers of the tasks used for applying the tasks.
     *
     * @return the list of tasks id used during the standardization
     *
     */
    public String[] getAppliedTaskIDs() {
        // IDs are taken in the order the runner applied the actions and may repeat.
        final List<StandardizerAction> applied = runner.getAppliedActions();

        String[] result = new String[applied.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = applied.get(i).getID();
        }
        return result;
    }

    /**
     * Realign stereo parity if it was corrupted, by calling StereoCorrector.
     *
     * @param clean
     *            true to turn on stereo correction (corrupted wedges are removed) false to turn off stereo correction
     */
    public void setFinalStereoFix(boolean clean) {
        this.stereoFix = clean;
    }

    /**
     * Sets target groups manually based on taketags
     *
     * @param groups
     *            string array with target groups
     *
     * @deprecated use Filter task with takeAtoms=true&lt;Name&gt; setting
     */
    @Deprecated
    public void setActiveGroups(String[] groups) {
        runner.setTargetGroups(groups);
    }

    /**
     * Return target groups if exists
     *
     * @return string array containing target group names
     *
     * @deprecated use Filter task with takeAtoms=true&lt;Name&gt; setting
     */
    @Deprecated
    public String[] getActiveGroups() {
        return runner.getTargetGroups();
    }

    /**
     * Gets the underlying configuration of the Standardizer instance. The default set of transforms can be modified or
     * extended through this configuration. When the base configuration is modified, the Standardizer instance needs to
     * be reinitialized.
     *
     * @return the configuration of the Standardizer instance or null if configuration is invalid
     */
    public StandardizerConfiguration getConfiguration() {
        if (runner != null) {
            return runner.getConfiguration();
        } else {
            return null;
        }
    }

    /**
     * @return the current licenseenvironment if exists
     */
    public String getLicenseEnvironment() {
        return licenseEnvironment;
    }

    /**
     * @return is stereo fix is enabled
     */
    public boolean isStereoFix() {
        return stereoFix;
    }

    /**
     * Sets if the Standardizer should continue running after a standardizer action failes due to configuration error or not. This method does not affect errors
     * thrown by actions at runtime like ActiveGroup when target doesn't exists.
     *
     * @param ignore
     *            true to continue after configuration errors
     */
    public void setIgnoreConfigurationErrors(boolean ignore) {
        this.runner.setIgnoreConfigurationErrors(ignore);
    }
}
