/*
 * Copies the molecule of the tree's lead selection to the clipboard, using the current user
 * settings as copy options.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.metabolism.Metabolite;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Action to copy a metabolite to the clipboard.
 *
 */
public class CopyAction extends MetabolizerAction {

    private static final long serialVersionUID = 2232314015184507068L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        TreePath path = getApplication().getTree().getLeadSelectionPath();
        // Does nothing when there is no lead selection or when the lead node does not hold a
        // Metabolite.
        if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Metabolite) {
                Molecule molecule = ((Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getMolecule();
                Properties properties = new Properties();
                // Each user-setting entry is copied into a Properties object because the clipboard
                // handler takes Properties.
                for (Map.Entry<String, String> entry : new UserSettings().getPropertyMap().entrySet()) {
                    properties.put(entry.getKey(), entry.getValue());
                }

                ClipboardHandler.putMoleculeToClipboard(molecule, properties);
            }
        }
    }
}
