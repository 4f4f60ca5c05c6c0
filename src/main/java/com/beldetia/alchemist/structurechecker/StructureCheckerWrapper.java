/*
 * Adapts a StructureChecker into a configuration-builder item so that it can be listed, edited and
 * cloned. The constructor copies the checker's name, icon and description into item properties and
 * forwards each of the checker's property change events as this item's own. A static checker-fixer
 * registry is created when the class loads and can be replaced through resetRegistry. It is
 * queried for fixers that match the checker's error type or, for external errors, the checker's
 * error code. Cloning copies the wrapped checker as well and wires forwarding from the copy to the
 * new wrapper.
 */
package com.beldetia.alchemist.structurechecker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.StructureFixer;

import com.beldetia.alchemist.configbuilder.AbstractItem;
import com.beldetia.alchemist.configbuilder.EditableWith;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper for {@link StructureChecker}.
 *
 */
@EditableWith(editor=StructureCheckerWrapperEditor.class)
public class StructureCheckerWrapper extends AbstractItem {
    
    /** Checker-fixer registry instance. */
    protected static CheckerFixerRegistry registry;
    static {
        // The registry is built once when the class loads; because the field is static,
        // resetRegistry replaces it for every wrapper at once.
        resetRegistry();
    }
    
    /** Stored item. */
    private StructureChecker checker;
    
    /**
     * Creates a new instance of {@code StructureCheckerWrapper}.
     * 
     * @param checker the stored item
     */
    public StructureCheckerWrapper(final StructureChecker checker) {
        this.checker = checker;
        // A custom name takes precedence over the descriptor's default name.
        setProperty("name",
            checker.getDescriptor().getCustomName() == null
                ? checker.getDescriptor().getName()
                : checker.getDescriptor().getCustomName());
        setProperty("icon", checker.getDescriptor().getIcon());
        // Help text is preferred; null or whitespace-only help text falls back to the plain
        // description.
        String description = checker.getDescriptor().getHelpText();
        if (description == null || description.trim().isEmpty()) {
            description = checker.getDescriptor().getDescription();
        }
        // The name is shown in bold above the description, e.g. name "Ring" gives
        // "<html><b>Ring</b><br>" followed by the description and "</html>".
        setProperty("description", "<html><b>"+getProperty("name")+"</b><br>"+description+"</html>");
        // The check compares the exact class name as a string, so a subclass of
        // SubstructureChecker is not marked renamable.
        if ("beldetia.checkers.SubstructureChecker".equals(checker.getClass().getName())) {
            setProperty("renamable", true);
        }
        // Forwarding lets listeners on this item see changes made inside the wrapped checker.
        checker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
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
        return checker.isValid();
    }

    @Override
    public boolean isEnabled() {
        // The enabled state follows the checker's availability.
        return checker.isAvailable();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(this.getClass().getName());
        builder.append(" [");
        builder.append(checker);
        builder.append(']');
        return builder.toString();
    }

    /**
     * Getter for the stored {@link StructureChecker} instance.
     * 
     * @return the checker instance stored in the wrapper
     */
    public StructureChecker getStructureChecker() {
        return checker;
    }

    @Override
    public StructureCheckerWrapper clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the checker is replaced with its own copy; otherwise both
        // wrappers would share and edit a single checker.
        StructureCheckerWrapper clone = (StructureCheckerWrapper)super.clone();
        clone.checker = this.checker.cloneItem();
        clone.checker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                clone.getPropertyChangeSupport().firePropertyChange(evt);
            }
        });
        return clone;
    }

    /**
     * Queries the checker-fixer registry for the compatible structure fixers.
     * 
     * @return the list of structure fixer instances
     */
    List<StructureFixer> getCompatibleFixers() {
        List<StructureFixer> fixerList;
        // External errors are matched by error code, and all other errors by error type.
        if (checker.getErrorType() == StructureCheckerErrorType.EXTERNAL) {
            fixerList = registry.getExternalFixer(checker.getErrorCode());
        }
        else {
            fixerList = registry.getFixer(checker.getErrorType());
        }
        // A null from the registry becomes an immutable empty list, so callers never receive null.
        if (fixerList == null) {
            fixerList = Collections.emptyList();
        }
        return fixerList;
    }

    /**
     * Resets the checker-fixer registry representation.
     */
    public static void resetRegistry() {
        registry = new CheckerFixerRegistry(new DefaultConfigurationReader());
    }
}
