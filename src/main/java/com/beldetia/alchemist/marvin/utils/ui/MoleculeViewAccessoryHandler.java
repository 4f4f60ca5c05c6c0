/*
 * Creates a MoleculeFileView for each file chooser accessory requested and remembers it by its
 * component, so later file changes reach the right view and disposal closes it.
 */
package com.beldetia.alchemist.marvin.utils.ui;

import com.beldetia.alchemist.components.FileChooserPanel;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class MoleculeViewAccessoryHandler extends FileChooserPanel.AccessoryHandler {

    private final Map<JComponent, MoleculeFileView> accessoryMap = new HashMap<JComponent, MoleculeFileView>();

    @Override
    protected void updateAccessory(
            final JComponent accessory,
            final int modeIndex,
            final File currentFile) {
        // Components not created by createAccessory are ignored.
        if (accessoryMap.containsKey(accessory)) {
            accessoryMap.get(accessory).setFile(currentFile);
        }
    }

    @Override
    protected void disposeAccessory(final JComponent accessory) {
        if (accessoryMap.containsKey(accessory)) {
            // remove returns the view, which is then closed, dropping its entry.
            accessoryMap.remove(accessory).close();
        }
    }

    @Override
    protected JComponent createAccessory(final int modeIndex, final File currentFile) {
        final MoleculeFileView fileView = new MoleculeFileView(1, 3);
        fileView.setFile(currentFile);
        fileView.getComponent().setName("moleculefileviewaccessory");
        fileView.setSelectionBackground(Color.WHITE);
        accessoryMap.put(fileView.getComponent(), fileView);
        return fileView.getComponent();
    }

}
