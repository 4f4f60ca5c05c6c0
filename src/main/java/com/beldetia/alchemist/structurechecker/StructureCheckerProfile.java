/*
 * Wizard profile for the structure-checker workflow. It holds a profile name and a
 * StructureCheckerState through WizardProfile, and stores one Mode per wizard step under fixed
 * string keys through getMode and setMode. clone gives a profile with its own copy of the state.
 */
package com.beldetia.alchemist.structurechecker;

import com.beldetia.alchemist.framework.features.profile.Profile;
import com.beldetia.alchemist.structurechecker.workflow.StructureCheckerState;
import com.beldetia.alchemist.wizard.WizardProfile;

@Profile
public class StructureCheckerProfile extends WizardProfile<StructureCheckerState> {

    /**
     * Each key belongs to exactly one getter/setter pair below, so changing a key value changes
     * where that mode is stored and read.
     */
    private static final String INPUT_MODE = "inputMode";

    private static final String CHECKER_CONFIG = "checkerConfigurationMode";

    private static final String RUN_OPTIONS = "runOptions";

    private static final String REPORT_MODE = "reportMode";

    private static final String OUTPUT_MODE = "outputMode";

    private static final String ERROR_MODE = "errorMode";

    /**
     * Protected, so subclasses can read and set the name directly.
     */
    protected String name = null;

    /**
     * Gives a profile with null state and null name, to be filled in later through the setters.
     */
    public StructureCheckerProfile() {
        this(null, null);
    }

    public StructureCheckerProfile(final StructureCheckerState state, final String profileName) {
        super(state);
        name = profileName;
    }

    /**
     * Typed view of the workflow state kept by WizardProfile; setState stores through the same
     * slot.
     */
    public StructureCheckerState getState() {
        return super.getWorkflowState();
    }

    public void setState(final StructureCheckerState state) {
        super.setWorkflowState(state);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Each mode pair simply reads and writes the Mode stored under its key in WizardProfile.
     */
    public Mode getInputFileMode() {
        return getMode(INPUT_MODE);
    }

    public void setInputFileMode(final Mode mode) {
        setMode(INPUT_MODE, mode);
    }

    public Mode getCheckerConfigurationMode() {
        return getMode(CHECKER_CONFIG);
    }

    public void setCheckerConfigurationMode(final Mode mode) {
        setMode(CHECKER_CONFIG, mode);
    }

    public Mode getRunOptionsMode() {
        return getMode(RUN_OPTIONS);
    }

    public void setRunOptionsMode(final Mode mode) {
        setMode(RUN_OPTIONS, mode);
    }

    public Mode getReportMode() {
        return getMode(REPORT_MODE);
    }

    public void setReportMode(final Mode mode) {
        setMode(REPORT_MODE, mode);
    }

    public Mode getOutputMode() {
        return getMode(OUTPUT_MODE);
    }

    public void setOutputMode(final Mode mode) {
        setMode(OUTPUT_MODE, mode);
    }

    public Mode getErrorMode() {
        return getMode(ERROR_MODE);
    }

    public void setErrorMode(final Mode mode) {
        setMode(ERROR_MODE, mode);
    }

    @Override
    public StructureCheckerProfile clone() {
        // The name and the workflow state are set again after super.clone: the state is
        // deep-copied with cloneState, so the clone does not share it. A null state stays null.
        StructureCheckerProfile clone = (StructureCheckerProfile) super.clone();
        clone.name = name;
        clone.setWorkflowState(getState() == null ? null : getState().cloneState());
        return clone;
    }
}
