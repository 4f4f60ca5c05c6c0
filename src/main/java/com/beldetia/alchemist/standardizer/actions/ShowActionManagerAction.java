/*
 * Opens a modal dialog holding a StandardizerFactoryPanel. When that panel fires resultCreated,
 * the listener may rebuild the list of available standardizer actions and put it into the
 * configuration builder stage's panel, then disposes the dialog in either case.
 */
package com.beldetia.alchemist.standardizer.actions;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.ui.StandardizerFactoryPanel;
import beldetia.util.DotfileUtil;

import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.standardizer.ConfigurationBuilderPanelFactory;
import com.beldetia.alchemist.standardizer.StandardizerActionWrapper;
import com.beldetia.alchemist.standardizer.StandardizerWizard;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Action to show Standardizer Action Manager dialog.
 * 
 */
public class ShowActionManagerAction extends AbstractAction {
    
    private static final long serialVersionUID = -6446937794935160597L;

    /**
     * Shows the action manager on a new dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The action's Application value is cast to StandardizerWizard because
        // getConfigBuilderStage is needed below.
        final StandardizerWizard application = (StandardizerWizard)getValue(Application.class.getName());
        final JDialog dialog = new JDialog(application.getApplicationFrame(), "Standardizer Action Manager", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        final CellConstraints cc = new CellConstraints();
        dialog.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 4dlu"));
        final StandardizerFactoryPanel panel = new StandardizerFactoryPanel();
        panel.addPropertyChangeListener("resultCreated", new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A true value triggers the rebuild; false skips it, but the dialog is still
                // disposed below.
                if ((Boolean)evt.getNewValue()) {
                    ConfigurationBuilderPanelFactory.reloadConfiguration();
                    // Actions are gathered from three sources in this order: the bundled default
                    // configuration, the user's dotfile userdefinedstandardizers.xml, and the
                    // bundled preconfigured transformations.
                    final StandardizerActionFactory.Builder builder = new StandardizerActionFactory.Builder();
                    builder.add(ConfigurationBuilderPanelFactory.class.getResourceAsStream(
                            "/beldetia/standardizer/resource/defaultstandardizerconfig.xml"));
                    try {
                        builder.add(DotfileUtil.open("userdefinedstandardizers.xml"));
                    } catch (IOException ex) {
                        //ignore missing user defined standardizer
                    }
                    builder.add(ConfigurationBuilderPanelFactory.class.getResourceAsStream(
                            "/beldetia/standardizer/resource/preconfiguredtransformations.xml"));
                    final List<StandardizerAction> actions = builder.build().getAvailableStandardizerActions();
                    // The list returned by getAvailableStandardizerActions is sorted in place with
                    // the factory's shared comparator.
                    Collections.sort(actions, ConfigurationBuilderPanelFactory.STANDARDIZER_COMPARATOR);
                    final List<StandardizerActionWrapper> items = new ArrayList<StandardizerActionWrapper>(actions.size());
                    for (StandardizerAction action : actions) {
                        // Actions whose class carries @Deprecated are left out, so the item list
                        // can be shorter than the capacity reserved for it.
                        if (!action.getClass().isAnnotationPresent(Deprecated.class)) {
                            items.add(new StandardizerActionWrapper(action));
                        }
                    }
                    final ConfigBuilderPanel panel = application.getConfigBuilderStage().getComponent();
                    // Clearing first makes the rebuilt items replace the old ones instead of
                    // adding to them.
                    panel.clearAvailableItems();
                    panel.addAvailableItems(items.toArray(new Item[items.size()]));
                }
                dialog.dispose();
            }
        });
        dialog.add(panel, cc.xy(2, 2));
        dialog.pack();
        // Passing null centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        // Because the dialog is modal, this call blocks until the listener disposes the dialog or
        // the user closes it.
        dialog.setVisible(true);
    }
}
