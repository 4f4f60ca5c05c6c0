/*
 * Opens a modal Checker Fixer Manager dialog around a CheckerFixerFactoryPanel. When the panel
 * reports a created result, it rebuilds the list of checkers the config builder offers. The
 * Application value must be a StructureCheckerWizard, because its config builder stage supplies
 * the panel to refresh. The dialog is disposed on every resultCreated event, whether the new value
 * is true or false.
 */
package com.beldetia.alchemist.structurechecker.actions;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.modules.checker.factory.CheckerFixerFactoryPanel;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.structurechecker.ConfigurationBuilderPanelFactory;
import com.beldetia.alchemist.structurechecker.StructureCheckerWizard;
import com.beldetia.alchemist.structurechecker.StructureCheckerWrapper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ShowCheckerFixerManagerAction extends AbstractAction {

    private static final long serialVersionUID = -6446937794935160597L;

    @Override
    public void actionPerformed(ActionEvent e) {
        final StructureCheckerWizard application = (StructureCheckerWizard) getValue(Application.class.getName());

        // The dialog is modal, so setVisible at the end blocks until the dialog is disposed.
        final JDialog dialog = new JDialog(application.getApplicationFrame(), "Checker Fixer Manager", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        CellConstraints cc = new CellConstraints();
        dialog.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu",
        "4dlu, fill:pref:grow, 4dlu"));
        final CheckerFixerFactoryPanel panel = new CheckerFixerFactoryPanel();

        panel.addPropertyChangeListener("resultCreated", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ((Boolean) evt.getNewValue()) {
                    // The factory is reloaded and the wrapper registry reset before the checkers
                    // are listed, so the list reflects the newly created result.
                    CheckerFixerFactory.reloadDefaultInstance();
                    StructureCheckerWrapper.resetRegistry();
                    List<StructureChecker> implementations = CheckerFixerFactory.getInstance().getAvailableCheckers();
                    // The list returned by the factory is sorted in place with the comparator
                    // shared with ConfigurationBuilderPanelFactory.
                    Collections.sort(implementations, ConfigurationBuilderPanelFactory.STRUCTURE_CHECKER_COMPARATOR);
                    List<StructureCheckerWrapper> items = new ArrayList<StructureCheckerWrapper>(implementations.size());
                    for (StructureChecker structureChecker : implementations) {
                        // Checker classes annotated @Deprecated are left out of the offered items.
                        if (!structureChecker.getClass().isAnnotationPresent(Deprecated.class)) {
                            items.add(new StructureCheckerWrapper(structureChecker));
                        }
                    }
                    ConfigBuilderPanel panel = application.getConfigBuilderStage().getComponent();
                    // Clearing first makes the new items replace the old list instead of being
                    // appended to it.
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
        dialog.setVisible(true);
    }
}
