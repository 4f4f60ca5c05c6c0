package beldetia.standardizer.actions;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionDescriptor;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stands in a configuration for an entry that could not be turned into an action (an unknown
 * action string token, an unreadable transform, bad parameters). It is never valid, and
 * standardizing with it fails with its message.
 */
public class InvalidStandardizerAction implements StandardizerAction, Cloneable {

    private final String message;
    /**
     * Every invalid entry has the same descriptor class and the id "Invalid".
     */
    private final StandardizerActionDescriptor descriptor = new StandardizerActionDescriptor(InvalidStandardizerAction.class);
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * The active flag starts true and is independent of validity. Setting it notifies no
     * listeners.
     */
    private boolean active = true;

    public InvalidStandardizerAction(String message) {
        this.message = message;
        descriptor.setId("Invalid");
    }

    /** Why the entry is invalid. */
    public String getMessage() {
        return message;
    }

    @Override
    public String getID() {
        return descriptor.getId();
    }

    @Override
    public StandardizerActionDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @throws IllegalArgumentException always, with the reason the action is invalid
     */
    @Override
    public Changes standardize(Molecule molecule) throws IllegalArgumentException {
        // Throws for every input, null included, so a configuration holding this entry cannot run.
        throw new IllegalArgumentException(message);
    }

    @Override
    public boolean isValid() {
        // Never valid and never available, whatever the active flag says.
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public StandardizerAction cloneItem() {
        // The copy keeps the message and the active flag but gets its own listener support, so
        // listeners are not carried over.
        InvalidStandardizerAction copy = new InvalidStandardizerAction(message);
        copy.active = active;
        return copy;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String id, PropertyChangeListener listener) {
        support.addPropertyChangeListener(id, listener);
    }

    @Override
    public void removePropertyChangeListener(String id, PropertyChangeListener listener) {
        support.removePropertyChangeListener(id, listener);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        // an invalid entry runs nothing, so it checks no licence
    }

    @Override
    public String toString() {
        return "InvalidStandardizerAction: " + message;
    }
}
