package com.beldetia.alchemist.standardizer;

import com.beldetia.alchemist.framework.features.profile.Profile;
import com.beldetia.alchemist.standardizer.workflow.StandardizerState;
import com.beldetia.alchemist.wizard.WizardProfile;

/**
 * {@link WizardProfile} storing the user preferences and the latest
 * {@link StandardizerState}.
 *
 */
@Profile
public class StandardizerProfile extends WizardProfile<StandardizerState> {

    /**
     * Keys for the file path modes stored in the profile.
     */
    private static final String INPUT_MODE = "inputMode";
    private static final String STANDARDIZER_CONFIG = "standardizerConfigurationMode";
    private static final String OUTPUT_MODE = "outputMode";
    private static final String ERROR_MODE = "errorMode";

    /** Profile name */
    protected String name = null;

    /**
     * Constructs a {@link StandardizerProfile} with no state
     * and no profile name.
     */
    public StandardizerProfile() {
        this(null, null);
    }

    /**
     * Constructs a {@link StandardizerProfile} with <code>state</code>
     * and profile name.
     * @param state workflow state to use
     * @param profileName profile name
     */
    public StandardizerProfile(final StandardizerState state,
            final String profileName) {
        super(state);
        this.name = profileName;
    }

    public StandardizerState getState() {
        return super.getWorkflowState();
    }

    public void setState(final StandardizerState state) {
        super.setWorkflowState(state);
    }

    /**
     * Returns the file path mode used for the input files.
     */
    public Mode getInputFileMode() {
        return getMode(INPUT_MODE);
    }

    /**
     * Sets the file path mode used for the input files.
     * @param mode file path mode
     */
    public void setInputFileMode(final Mode mode) {
        setMode(INPUT_MODE, mode);
    }

    /**
     * Returns the file path mode used for the standardizer configurations.
     */
    public Mode getStandardizerConfigurationMode() {
        return getMode(STANDARDIZER_CONFIG);
    }

    /**
     * Sets the the file path mode used for the standardizer configurations.
     * @param mode file path mode
     */
    public void setStandardizerConfigurationMode(final Mode mode) {
        setMode(STANDARDIZER_CONFIG, mode);
    }

    /**
     * Returns the file path mode used for the output files.
     */
    public Mode getOutputMode() {
        return getMode(OUTPUT_MODE);
    }

    /**
     * Sets the file path mode used for the output files.
     * @param mode file path mode
     */
    public void setOutputMode(final Mode mode) {
        setMode(OUTPUT_MODE, mode);
    }

    /**
     * Returns the file path mode used for the error files.
     */
    public Mode getErrorMode() {
        return getMode(ERROR_MODE);
    }

    /**
     * Sets the file path mode used for the error files.
     * @param mode file path mode
     */
    public void setErrorMode(final Mode mode) {
        setMode(ERROR_MODE, mode);
    }

    /**
     * Returns the profile name.
     * @return name of the profile or {@code null} if no name has been set
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the profile.
     * @param name profile name
     */
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public StandardizerProfile clone() {
        StandardizerProfile clone = (StandardizerProfile) super.clone();
        clone.name = name;
        // Copies the workflow state so the clone does not share it; a null state stays null.
        clone.setWorkflowState(getState() == null ? null : getState().clone());
        return clone;
    }

}
