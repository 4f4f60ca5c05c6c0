package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.metabolizer.MetabolizerApplication;

import java.util.Collection;

import javax.swing.AbstractAction;

/**
 * Base of the Metabolizer GUI actions: the application is stored in the
 * action under the key {@code Application.class.getName()} by the action
 * configurer.
 */
public abstract class MetabolizerAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * @return the Metabolizer application of this action, or null if it has
     * not been set up
     */
    protected MetabolizerApplication getApplication() {
        Object application = getValue(Application.class.getName());
        // Also null when the stored value is an application of another type.
        return application instanceof MetabolizerApplication ? (MetabolizerApplication) application : null;
    }

    /**
     * @param values integers
     * @return the integers in iteration order
     */
    protected static int[] toIntArray(Collection<Integer> values) {
        int[] array = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            // Unboxing throws NullPointerException on a null element.
            array[i++] = value;
        }
        return array;
    }
}
