/*
 * Wraps a StandardizerAction as a config-builder item. The constructor copies descriptor fields
 * into item properties once, and from then on the action's own property change events are passed
 * on through the item's property change support. Validity, enabled state and licensing are read
 * from the action on every call rather than stored. Cloning deep-copies the action with cloneItem
 * and hooks the copy to the clone, so edits to a clone never report through the original item.
 */
package com.beldetia.alchemist.standardizer;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.advancedactions.TransformAction;

import com.beldetia.alchemist.configbuilder.AbstractItem;
import com.beldetia.alchemist.configbuilder.EditableWith;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Wrapper class for encapsulating a {@link StandardizerAction} in an {@link com.beldetia.alchemist.configbuilder.Item}.
 *
 */
@EditableWith(editor = StandardizerActionWrapperEditor.class)
public class StandardizerActionWrapper extends AbstractItem {

    /** Encapsulated standardizer action. */
    private StandardizerAction action = null;

    /**
     * Constructs a wrapper for <code>action</code>.
     * @param action the standardizer action to wrap
     */
    public StandardizerActionWrapper(final StandardizerAction action) {
        this.action = action;
        // The id is the first XML token, or null when the descriptor has no tokens.
        final String id = action.getDescriptor().getXMLTokens().length > 0 ? action.getDescriptor().getXMLTokens()[0] : null;
        setProperty("id", id);
        setProperty("name", action.getDescriptor().getName());
        setProperty("icon", action.getDescriptor().getIcon());
        setProperty("tags", action.getDescriptor().getTags());
        String description = action.getDescriptor().getHelpText();
        if (description == null || description.trim().isEmpty()) {
            description = action.getDescriptor().getDescription();
        }
        // This uses the name set at 187, before any TransformAction rename. Help text wins unless
        // it is null or blank. Example: name "Trim", blank help text, description "Removes spaces"
        // gives "<html><b>Trim</b><br>Removes spaces</html>".
        setProperty("description", "<html><b>" + getProperty("name") + "</b><br>" + description + "</html>");

        // For transform actions, the shown name becomes the action ID when one is set, and the
        // item is marked renamable; the description keeps the descriptor name.
        if (action instanceof TransformAction) {
            if (action.getID() != null) {
                setProperty("name", action.getID());
            }
            setProperty("renamable", true);
        }
        // Without this listener, editors watching the item would not see changes made to the
        // action.
        action.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                getPropertyChangeSupport().firePropertyChange(evt);
            }
        });
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isValid() {
        return action.isValid();
    }

    @Override
    public boolean isEnabled() {
        // Disabled if the action is unavailable or its descriptor is unlicensed.
        return action.isAvailable() && isLicensed();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public boolean isLicensed() {
        return action.getDescriptor().isLicensed();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName());
        builder.append(" [");
        builder.append(action);
        builder.append(']');
        return builder.toString();
    }

    /**
     * Returns the encapsulated {@link StandardizerAction}.
     * @return the encapsulated {@link StandardizerAction}
     */
    public StandardizerAction getStandardizerAction() {
        return action;
    }

    @Override
    public StandardizerActionWrapper clone() throws CloneNotSupportedException {
        // After super.clone the copy still points at the same action, so it is replaced and given
        // its own forwarding listener; the listener added in the constructor would notify the
        // original item instead.
        final StandardizerActionWrapper clone = (StandardizerActionWrapper) super.clone();
        clone.action = action.cloneItem();
        clone.action.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                clone.getPropertyChangeSupport().firePropertyChange(evt);
            }
        });
        return clone;
    }

}
