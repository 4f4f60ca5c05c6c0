package beldetia.standardizer.runner;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the actions of a configuration, in order, to one molecule in place, and keeps the
 * changes and the list of actions applied. Inactive actions are skipped; with target groups set,
 * an action that belongs to groups runs only if one of them is a target group.
 */
public class BasicStandardizerRunner implements Cloneable {

    /**
     * Replaced with a fresh list on every run; getChanges and getAppliedActions hand out copies of
     * it.
     */
    private StandardizerConfiguration configuration;
    private Molecule molecule;
    private String[] targetGroups;
    private boolean ignoreConfigurationErrors;
    private String licenseEnvironment;
    private List<Changes> changes = new ArrayList<Changes>();
    private List<StandardizerAction> appliedActions = new ArrayList<StandardizerAction>();

    public BasicStandardizerRunner(StandardizerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the configuration at once.
     *
     * @throws IllegalArgumentException if the reader finds the configuration malformed
     */
    public BasicStandardizerRunner(StandardizerConfigurationReader reader) throws IllegalArgumentException {
        this(reader.getConfiguration());
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setTargetGroups(String[] groups) {
        // The array is copied both ways, so later edits to the caller's array do not change the
        // groups of a run.
        this.targetGroups = groups == null ? null : groups.clone();
    }

    public String[] getTargetGroups() {
        return targetGroups == null ? null : targetGroups.clone();
    }

    /** With true, invalid actions are skipped instead of stopping the run. */
    public void setIgnoreConfigurationErrors(boolean ignore) {
        this.ignoreConfigurationErrors = ignore;
    }

    /** Passes the licence environment on to every action of the configuration. */
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
        // The configuration must be non-null here, because every action it holds is updated at
        // once.
        for (StandardizerAction action : configuration.getActions()) {
            action.setLicenseEnvironment(env);
        }
    }

    /** The changes of the last run, one entry per applied action. */
    public List<Changes> getChanges() {
        return new ArrayList<Changes>(changes);
    }

    /** The actions applied in the last run, in order. */
    public List<StandardizerAction> getAppliedActions() {
        return new ArrayList<StandardizerAction>(appliedActions);
    }

    /**
     * Standardizes the molecule set by {@link #setMolecule(Molecule)} in place, and returns the
     * changes each applied action reports.
     *
     * @throws IllegalArgumentException if no molecule is set, if the configuration holds an
     *         invalid action (unless configuration errors are ignored), or if an action fails
     */
    public List<Changes> standardizeAndWait() throws IllegalArgumentException {
        if (molecule == null) {
            throw new IllegalArgumentException("Molecule is null!");
        }
        // Both lists are reset before the configuration check, so a run that throws leaves no
        // results from an earlier run.
        changes = new ArrayList<Changes>();
        appliedActions = new ArrayList<StandardizerAction>();
        // When errors are ignored, invalid actions still do not run: the loop skips each one on
        // its own.
        if (!ignoreConfigurationErrors && !configuration.isValid()) {
            throw new IllegalArgumentException(StandardizerConfiguration.createErrorMessage(configuration));
        }
        for (StandardizerAction action : configuration.getActions()) {
            if (!action.isActive() || !action.isValid() || !isInTargetGroups(action)) {
                continue;
            }
            // Only a non-null environment is pushed; with null, each action keeps its own setting.
            if (licenseEnvironment != null) {
                action.setLicenseEnvironment(licenseEnvironment);
            }
            Changes c = action.standardize(molecule);
            // A null result adds no entry, but the action is still listed as applied, so the two
            // lists can differ in length.
            if (c != null) {
                changes.add(c);
            }
            appliedActions.add(action);
        }
        return getChanges();
    }

    /**
     * With no target groups every action runs, and an action that belongs to no group runs
     * whatever the targets are.
     */
    private boolean isInTargetGroups(StandardizerAction action) {
        if (targetGroups == null) {
            return true;
        }
        List<String> groups = configuration.getGroupsOf(action);
        if (groups.isEmpty()) {
            return true;
        }
        for (String target : targetGroups) {
            if (groups.contains(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a runner of a cloned configuration, with the same settings and no molecule.
     */
    @Override
    public BasicStandardizerRunner clone() throws CloneNotSupportedException {
        // The shallow copy keeps the flags, the target groups and the licence environment; the
        // fields that hold objects are then replaced.
        BasicStandardizerRunner copy = (BasicStandardizerRunner) super.clone();
        // The copy gets its own configuration object instead of sharing this runner's.
        copy.configuration = configuration.cloneConfiguration();
        copy.molecule = null;
        // getTargetGroups returns a copy, so the two runners do not share the array.
        copy.targetGroups = getTargetGroups();
        copy.changes = new ArrayList<Changes>();
        copy.appliedActions = new ArrayList<StandardizerAction>();
        return copy;
    }
}
