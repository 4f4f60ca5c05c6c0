package beldetia.standardizer;

import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;

/**
 * A single standardization step run by the standardizer. Implementations report the changes they
 * make so that atom indices can be mapped before and after.
 */
public interface StandardizerAction {
    /**
     * @return ID of this Action
     */
    public String getID();

    /**
     * Returns an ActionDescriptor containing an ID and a title of the object and rendered image about
     * input - output of the reaction.
     */
    public StandardizerActionDescriptor getDescriptor();

    /**
     * Applies the current action on the molecule
     * and returns the change list.
     *
     * @param molecule the molecule to transform.
     * @throws IllegalArgumentException if the molecule cannot be transformed.
     */
    public Changes standardize(Molecule molecule) throws IllegalArgumentException;

    /**
     * @return if the Action has correct ID and parameters
     */
    public boolean isValid();

    /**
     * Unlike isValid, which checks ID and parameters, this reports whether the action can be used
     * at all.
     */
    public boolean isAvailable();

    /**
     * Return action state (active/not active)
     *
     * @return is the action active or not
     */
    public boolean isActive();

    /**
     * Set action state to active/not active
     *
     * @param active active state bool
     */
    public void setActive(boolean active);

    /**
     * @return cloned object of the Action
     */
    public StandardizerAction cloneItem();

    public void addPropertyChangeListener(PropertyChangeListener property);

    public void removePropertyChangeListener(PropertyChangeListener property);

    public void addPropertyChangeListener(String id, PropertyChangeListener property);

    public void removePropertyChangeListener(String id, PropertyChangeListener property);

    /**
     * Called by Standardizer.setLicenseEnvironment through the runner so that each action checks
     * the same environment.
     */
    public void setLicenseEnvironment(String env);
}
