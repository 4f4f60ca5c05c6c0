/*
 * Copies the lead-selected metabolite's molecule to the clipboard in a format the user picks in a
 * CopyAsDialog. Image properties are merged from user settings and a square the size of a tree
 * row.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.metabolism.Metabolite;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Action to copy a metabolite to the clipboard in a format chosen by the user.
 *
 */
public class CopyAsAction extends MetabolizerAction {

    private static final long serialVersionUID = 2708599016833893715L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        TreePath path = getApplication().getTree().getLeadSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Metabolite) {
                Molecule molecule = ((Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getMolecule();

                CopyAsDialog dialog = new CopyAsDialog(getApplication().getApplicationFrame(), null);
                dialog.open();
                // The format is read and the copy made only when the dialog was not canceled.
                if (!dialog.isCanceled()) {
                    // The output size matches a tree cell, e.g. a 100 px row height gives a 100 x
                    // 100 rectangle passed to mergeProperties.
                    int size = getApplication().getTree().getRowHeight();
                    String format = dialog.getFormat();
                    Properties props = ImageExportUtil.mergeProperties(new UserSettings(), null, new Rectangle(size, size));
                    ClipboardHandler.putMoleculeToClipboard(molecule, props, format);
                }

                // The dialog is disposed whether or not the user canceled.
                dialog.dispose();
            }
        }
    }
}
