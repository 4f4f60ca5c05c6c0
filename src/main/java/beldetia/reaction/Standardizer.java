package beldetia.reaction;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.dom4j.Element;

/**
 * The Standardizer is used to standardize reaction components according
 * to a custom standardizer configuration. The configuration is provided in the
 * form of a Standardizer configuration XML file. Custom configuration files can be
 * exported from MarvinSketch, or they can be found in the
 * MarvinSuite_folder/examples/config subfolder of your MarvinSuite installation.
 *
 * @see Reactor
 * @deprecated use {@link beldetia.standardizer.Standardizer} directly
 */
@Deprecated
public class Standardizer implements Licensable, Serializable, beldetia.jep.Standardizer {

    /**
     * The stream layout is custom (see writeObject); changing its field order breaks older
     * serialized data regardless of this id.
     */
    private static final long serialVersionUID = -900091638841535081L;

    @Deprecated
    public static final String GROUP_QUERY = "query";

    @Deprecated
    public static final String GROUP_TARGET = "target";
    public static final String FINAL_CLEAN_ID = "FINAL_CLEAN";

    /**
     * Clean templates.
     */
    private Molecule[] templates;
    /**
     * Every operation delegates to this wrapped instance; only the clean templates are also kept
     * here for serialization.
     */
    private beldetia.standardizer.Standardizer standardizer;

    /**
     * Creates a new Standardizer based on the content of the specified configuration file
     * absolute path.
     *
     * @param config the absolute path of the standardizer configuration file to be used
     * @throws StandardizerException if the standardizer configuration file is not found
     * @see beldetia.standardizer.Standardizer#Standardizer(String)
     */
    @Deprecated
    public Standardizer(String config)
            throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(config);
        } catch (IllegalArgumentException e) {
            // The unchecked IllegalArgumentException from the wrapped class is turned into the
            // checked exception of this API. The same pattern repeats in the other constructors.
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new Standardizer based on the content of the specified configuration string.
     *
     * @param config the standardizer configuration string to be used
     * @param path the path passed to the underlying {@link beldetia.standardizer.Standardizer}
     * @throws StandardizerException if the standardizer configuration file is not found
     */
    @Deprecated
    public Standardizer(String config, String path)
            throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(config, path);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new Standardizer based on the content of the specified configuration file.
     *
     * @param file the File pointing to the standardizer configuration file to be used
     * @throws StandardizerException if the standardizer configuration file is not found or not valid
     * @see beldetia.standardizer.Standardizer#Standardizer(File)
     */
    @Deprecated
    public Standardizer(File file) throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(file);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new Standardizer based on the content of the specified InputStream.
     *
     * @param is InputStream to be used to read the standardizer configuration
     * @throws StandardizerException if some I/O error occurs
     * @see beldetia.standardizer.Standardizer#Standardizer(InputStream)
     */
    @Deprecated
    public Standardizer(InputStream is) throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(is);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new Standardizer based on the content of the specified *.cxn or default config xml Element object.
     *
     * @param configElement the XML element that contains the standardizer configuration. 
     * The element has to be in the standard MarvinSketch standardizer configuration XML
     * node structure and attributes. The Element object can be created using the dom4j package,
     * see more details in the programmer's guide or the dom4j documentation 
     * at <a href='http://www.dom4j.org/docu/single/dom4j-1x-guide.html'> 
     * http://www.dom4j.org/docu/single/dom4j-1x-guide.html</a>
     * @param dir the directory passed to the underlying {@link beldetia.standardizer.Standardizer}
     * @throws StandardizerException if the standardizer configuration file could not be created/is not valid.
     * @see beldetia.standardizer.Standardizer#Standardizer(String)
     */
    @Deprecated
    public Standardizer(Element configElement, String dir) throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(configElement.asXML(), dir);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new Standardizer based on the content of the specified *.cxn or default config xml Element object.
     *
     * @param configElement the XML element that contains the standardizer configuration. 
     * The element has to be in the standard MarvinSketch standardizer configuration XML
     * node structure and attributes. The Element object can be created using the dom4j package,
     * see more details in the programmer's guide or the dom4j documentation 
     * at <a href='http://www.dom4j.org/docu/single/dom4j-1x-guide.html'> 
     * http://www.dom4j.org/docu/single/dom4j-1x-guide.html</a>
     * @throws StandardizerException if the standardizer configuration file could not be created/is not valid.
     * @see beldetia.standardizer.Standardizer#Standardizer(String)
     */
    @Deprecated
    public Standardizer(Element configElement) throws StandardizerException {
        try {
            standardizer = new beldetia.standardizer.Standardizer(configElement.asXML());
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage());
        }
    }

    /**
     * Creates a new instance of Standardizer by deep cloning.
     *
     * @param standardizer the Standardizer to be cloned
     * @return new instance
     */
    @Deprecated
    public static Standardizer newInstance(Standardizer standardizer) {
        return new Standardizer(standardizer);
    }

    /**
     * Creates a new instance of Standardizer by deep cloning.
     *
     * @param standardizer the Standardizer to be cloned
     */
    private Standardizer(Standardizer standardizer) {
        // Uses the copy constructor of the wrapped class. The clean templates are not carried over
        // to the new wrapper.
        this.standardizer = new beldetia.standardizer.Standardizer(standardizer.standardizer);
    }

    /**
     * validate license
     */
    @Override
    @Deprecated
    public boolean isLicensed() {
        return standardizer.isLicensed();
    }

    /**
     * Sets the license environment string
     */
    @Override
    @Deprecated
    public void setLicenseEnvironment(String licenseEnvironment) {
        standardizer.setLicenseEnvironment(licenseEnvironment);
    }

    /**
     * Has no effect.
     */
    @Deprecated
    public void setAtomIndexQuery(boolean atomIndexQuery) {
    }

    /**
     * @deprecated use {@link beldetia.standardizer.Standardizer#getOldToNew()} instead
     */
    @Override
    @Deprecated
    public int[] getOldToNew() {
        return standardizer.getOldToNew();
    }

    /**
     * @deprecated use {@link beldetia.standardizer.Standardizer#getNewToOld()} instead
     */
    @Override
    @Deprecated
    public int[] getNewToOld() {
        return standardizer.getNewToOld();
    }

    /**
     * Sets the clean templates to the specified array.
     *
     * @param templates array holding the clean templates to be used
     */
    @Deprecated
    public void setCleanTemplates(Molecule[] templates) {
        this.templates = templates;
        // Stored locally as well, since writeObject serializes them from this field.
        StandardizerUtil.setCleanTemplates(standardizer, templates);
    }

    //--------------- Group handling methods: deprecated ------------------//
    /**
     * @deprecated use {@link #setActiveGroups(java.lang.String[])} instead
     */
    @Deprecated
    public void setActiveGroup(String group) {
        // Replaces all active groups with this single one.
        standardizer.setActiveGroups(new String[] {group});
    }

    /**
     * Sets the array of the group names to indicate the active groups within the standardizer.
     * These groups are used to tag various tasks and resources so the tasks and the resources can be
     * allocated into and selected from the active groups.
     *
     * @param groups the names of the active groups to be set.
     */
    @Deprecated
    public void setActiveGroups(String[] groups) {
        standardizer.setActiveGroups(groups);
    }

    /**
     * Returns the array of the active groups within the standardizer.
     *
     * @return the array of the active groups.
     */
    @Deprecated
    public String[] getActiveGroups() {
        return standardizer.getActiveGroups();
    }
    //------------ End of group handling methods ------------------------------------//


    /**
     * Sets the own clean actions such inactive actions as string.
     *
     * @throws StandardizerException if the string is not a valid standardizer
     * configuration tag list.
     */
    @Deprecated
    public void setInactiveTasks(final String configuration)
            throws StandardizerException {
        StandardizerUtil.setInactiveTasks(standardizer, configuration);
    }

    /**
     * Added to the already inactive clean actions.
     * @param configuration tags representing clean actions
     * @return if any new  clean action has been added
     */
    @Deprecated
    public boolean addInactiveTasks(final String configuration) throws StandardizerException {
        try {
            return StandardizerUtil.addInactiveTasks(standardizer, configuration);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Remove the specified clean actions from the already inactive ones.
     * @param configuration tags representing clean actions
     * @return if any clean action has been removed
     */
    @Deprecated
    public boolean removeInactiveTasks(final String configuration) throws StandardizerException {
        try {
            return StandardizerUtil.removeInactiveTasks(standardizer, configuration);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Cleanup all inactive cleaning actions.
     */
    @Deprecated
    public void clearInactiveTasks() {
        StandardizerUtil.clearInactiveTasks(standardizer);
    }

    /**
     * Last Clean 3D.
     *
     * @throws StandardizerException if the standardizer configuration doesn't support final clean 3D
     */
    @Deprecated
    public void setFinalClean() throws StandardizerException {
        try {
            standardizer.setFinalClean();
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Last Clean 2D/3D.
     *
     * @param dimension int the dimension of the molecule after the clean
     * @throws StandardizerException if the standardizer configuration doesn't support final clean 2D/3D
     */
    @Deprecated
    public void setFinalClean(final int dimension) throws StandardizerException {
        try {
            standardizer.setFinalClean(dimension);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e);
        }
    }

    /**
     * Last Clean 2D/3D.
     *
     * @param dimension int the dimension of the molecule after the clean
     * @param partial   boolean partial clean
     * @throws StandardizerException if the standardizer configuration doesn't support final clean 2D/3D
     */
    @Deprecated
    public void setFinalClean(final int dimension, final boolean partial) throws StandardizerException {
        try {
            standardizer.setFinalClean(dimension, partial);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e);
        }
    }
    //------------ MAIN METHOD: PROCESSING ----------------------------//

    //-- standardize the given molecule
    @Override
    @Deprecated
    public Molecule standardize(Molecule mol) throws SearchException, LicenseException {
        // Fails fast with a message instead of a failure deeper in the wrapped standardizer. The
        // molecule is changed in place and the same reference is returned.
        if (mol == null) {
            throw new NullPointerException("Molecule is not valid!");
        }
        standardizer.standardize(mol);
        return mol;
    }

    /**
     * Returns the indices of the last cleaned tasks according to the provided configuration file.
     * It can be used by the client systems to keep track of all significant modifications.
     *
     * @return int[] the array of the task index values of the cleaner's last called actions
     * @see beldetia.standardizer.Standardizer#getAppliedTaskIndexes()
     */
    @Deprecated
    public int[] getAppliedTaskIndexes() {
        return standardizer.getAppliedTaskIndexes();
    }

    /**
     * Getter for the IDs of the last cleaned tasks according to the provided configuration file.
     * If the tasks does not have ID it is returned by its index appended to '#'.
     * It can be used by the client systems to keep track of all significant modifications.
     *
     * @return the string array of the IDs of the cleaner's last called tasks
     * @see beldetia.standardizer.Standardizer#getAppliedTaskIDs()
     */
    @Deprecated
    public String[] getAppliedTaskIDs() {
        return standardizer.getAppliedTaskIDs();
    }

    /**
     * Utility method to check is the last cleaned tasks configuration is or not ends with
     * a final clean task.
     *
     * @return true if the final task is FINAL_CLEAN false
     */
    @Deprecated
    public boolean isLastTaskClean() {
        return StandardizerUtil.isLastTaskClean(standardizer);
    }

    StandardizerConfiguration getConfiguration() {
        return standardizer.getConfiguration();
    }

    /**
     * Returns the last index of the tags starting map counted from 0
     * or -1 if no actions starting with the parameter exist or -2 if
     * the task is inactive.
     */
    @Deprecated
    public int getLastIndexOfTask(String task) {
        // The result can be -1 (no such action) or -2 (inactive task), as well as a valid index.
        return getConfiguration().getLastIndexOfAction(task);
    }

    @Deprecated
    public void setFinalStereoFix(boolean finalStereoFix) {
        standardizer.setFinalStereoFix(finalStereoFix);
    }

    /**
     * Stream order: config XML, group count and names, template count and molecules, license
     * environment (empty string for null), stereo fix flag. readObject must read in exactly this
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // the configuration is written in its XML format
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new StandardizerXMLWriter().writeConfiguration(getConfiguration(), output);
        // writeUTF limits the encoded string to 65535 bytes, so a larger configuration fails here.
        // The bytes are decoded with the platform default charset.
        out.writeUTF(new String(output.toByteArray()));
        String[] groups = standardizer.getActiveGroups();
        // A null group array is written as count 0, so after reading it comes back as no groups
        // set.
        out.writeInt((groups == null) ? 0 : groups.length);
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                out.writeUTF(groups[i]);
            }
        }
        out.writeInt((templates == null) ? 0 : templates.length);
        if (templates != null) {
            for (int i = 0; i < templates.length; i++) {
                out.writeObject(templates[i]);
            }
        }
        // Null is written as an empty string because writeUTF does not accept null.
        out.writeUTF((standardizer.getLicenseEnvironment() == null) ? "" : standardizer.getLicenseEnvironment());
        out.writeBoolean(standardizer.isStereoFix());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String config = in.readUTF();
        // The configuration is rebuilt from XML text, so state outside the XML is restored only
        // through the fields that follow.
        standardizer = new beldetia.standardizer.Standardizer(config);
        int count = in.readInt();
        if (count > 0) {
            String[] groups = new String[count];
            for (int i = 0; i < count; i++) {
                groups[i] = in.readUTF();
            }
            standardizer.setActiveGroups(groups);
        }
        count = in.readInt();
        // With a count of 0 an empty array, not null, is passed to setCleanTemplates.
        Molecule[] cleanTemplates = new Molecule[count];
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                cleanTemplates[i] = (Molecule) in.readObject();
            }
        }
        setCleanTemplates(cleanTemplates);
        String environment = in.readUTF();
        // readUTF never returns null, so an empty environment is also applied.
        if (environment != null) {
            standardizer.setLicenseEnvironment(environment);
        }
        standardizer.setFinalStereoFix(in.readBoolean());
    }

    /**
     * Used when the stream has no data for this class; without it the wrapped standardizer would
     * stay null.
     */
    private void readObjectNoData() throws ObjectStreamException {
        // falls back to an empty configuration
        standardizer = new beldetia.standardizer.Standardizer("");
    }

    /**
     * Package-private hook that passes the setting straight to the wrapped standardizer.
     */
    void setIgnoreConfigurationErrors(boolean value) {
        standardizer.setIgnoreConfigurationErrors(value);
    }

}
