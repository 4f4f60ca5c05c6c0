package beldetia.alchemist.utils;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An utility class representing a set of components.
 */
public class AlchemistComponentSet {

    /** Contains all elements in the set. */
    private final Collection<Component> components = new HashSet<Component>();

    /** Stores whether the components in the set are visible. */
    private boolean visible = true;

    /** Stores whether the components in the set are enabled. */
    private boolean enabled = true;

    /**
     * Constructs an instance of the class, all components in which are enabled.
     */
    public AlchemistComponentSet() {
        // Members start visible and enabled.
        super();
    }

    /**
     * Constructs an instance of the class with user-defined enabled state.
     * @param isEnabled
     *            whether the components in the set are to be enabled
     */
    public AlchemistComponentSet(final boolean isEnabled) {
        super();
        this.enabled = isEnabled;
    }

    /**
     * Constructs an instance of the class with user-defined enabled state and visibility.
     * @param isEnabled whether the components in the set are to be enabled
     * @param isVisible whether the elements in the set are to be visible
     */
    public AlchemistComponentSet(final boolean isEnabled, final boolean isVisible) {
        super();
        this.enabled = isEnabled;
        this.visible = isVisible;
    }

    /**
     * Returns whether the components in the set are currently enabled.
     * @return {@code true} if they are enabled, else {@code false}.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled state of all components in the list to the given parameter.
     * @param isEnabledValue boolean representing the to-be-set value
     */
    public void setEnabled(final boolean isEnabledValue) {
        // The stored state also applies to components added later through addComponent.
        this.enabled = isEnabledValue;
        final Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            it.next().setEnabled(isEnabledValue);
        }
    }

    /**
     * Returns whether the components in the set are currently visible.
     * @return {@code true} if they are visible, else {@code false}
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility of all components in the list to the given parameter.
     * @param isVisibleValue {@code true} if they are to be visible, else {@code false}
     */
    public void setVisible(final boolean isVisibleValue) {
        this.visible = isVisibleValue;
        final Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            it.next().setVisible(isVisibleValue);
        }
    }

    /**
     * Adds the given component (regardless of whether it is actually visible/enabled
     * or not) to the component set, and resets its enabled/visible states to the
     * ones of the set.
     * @param comp the component to be added
     */
    public void addComponent(final Component comp) {
        // The component takes the set's state when added, so it may change visibly at this point.
        // A null comp fails here, before the set changes.
        comp.setEnabled(enabled);
        comp.setVisible(visible);
        // HashSet keeps only one copy, so adding the same component twice keeps one entry; its
        // state is still reset.
        components.add(comp);
    }

    /**
     * Removes the given component from the set.
     * @param comp the component to be removed
     * @return {@code true} if a change took place in the collection,
     * thatis the object was present before and has been removed by the method.
     */
    public boolean removeComponent(final Component comp) {
        // A removed component keeps whatever enabled and visible state it had last.
        return components.remove(comp);
    }

    /**
     * Returns an unmodifiable collection view of all components in the set.
     * @return an unmodifiable collection view of the internal collection {@link #components}.
     */
    public Collection<Component> getComponents() {
        // The returned view is read-only but live: later additions and removals show through it.
        return Collections.unmodifiableCollection(components);
    }

    /**
     * Returns the size of the internal collection {@link #components}.
     * @return an integer representing the internal collection's size
     */
    public int size() {
        return components.size();
    }

}
