/*
 * Wizard stage where the user picks the input files in a file chooser with a molecule preview
 * accessory and the open-file filters. On entry it restores the files held in StandardizerState,
 * leaving out any that can no longer be read and listing those in a warning dialog. On leaving it
 * writes the current selection back. The stage is valid only when at least one file is selected
 * and every selected file is non-null and readable.
 */
package com.beldetia.alchemist.standardizer.workflow;

import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessoryHandler;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.stages.AbstractInputStage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Input stage for Standardizer.
 *
 */
public class InputStage extends AbstractInputStage<StandardizerState> {

    /**
     * Construct.
     *
     * @param application application
     */
    public InputStage(WizardApplication<?> application) {
        super(application, new MoleculeViewAccessoryHandler());
        getFileChooser().setAccessory(new MoleculeViewAccessory(getFileChooser()));
        final FileFilter[] fileFilters = FileFilterFactory.createOpenFileFilters();
        for (int i = 0; i < fileFilters.length; i++) {
            getFileChooser().addChoosableFileFilter(fileFilters[i]);
        }
        // Makes the first filter the active one; indexing element 0 requires the factory to return
        // at least one filter.
        getFileChooser().setFileFilter(fileFilters[0]);
    }

    @Override
    public void enterStage(StandardizerState state) throws TransitionVetoException {
        // Set while the selection is rebuilt and cleared below, just before the single
        // updateNotifications call.
        blockNotifications = true;

        try {
            if (state.getInputFiles() == null) {
                // With no stored files, the call with no arguments passes an empty selection.
                getFileChooserPanel().setSelectedFiles();
            } else {
                List<File> fileList = new ArrayList<File>();
                final StringBuilder error = new StringBuilder();
                for (File file : state.getInputFiles()) {
                    // Unreadable files, for example ones deleted since they were stored, are left
                    // out of the selection and collected as HTML lines for the dialog.
                    if (file.canRead()) {
                        fileList.add(file);
                    } else {
                        error.append(file.getAbsolutePath());
                        error.append("<br>");
                    }
                }
                getFileChooserPanel().setSelectedFiles(fileList.toArray(new File[fileList.size()]));

                // The dialog appears only when at least one stored file was unreadable.
                if (!error.toString().isEmpty()) {
                    JOptionPane.showMessageDialog(
                            getComponent(),
                            "<html>The following files could not be read:<br>" + error.toString() + "</html>",
                            "Profile error",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (FileNotFoundException e) {
            // Load failures are only logged; the flag reset and notification update below still
            // run.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Can not load input file", e);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Can not load input file", e);
        }

        lastSentNotifications = null;
        blockNotifications = false;
        updateNotifications();
    }

    @Override
    public void leaveStage(StandardizerState state) throws TransitionVetoException {
        state.setInputFiles(getFileChooserPanel().getSelectedFiles());
    }

    @Override
    public boolean isValid() {
        // Readability is checked again on each call, since files can change after they were
        // selected; an empty selection is never valid.
        if (getFileChooserPanel().getSelectedFiles().length < 1) {
            return false;
        }
        for (File file : getFileChooserPanel().getSelectedFiles()) {
            if (file == null || !file.canRead()) {
                return false;
            }
        }
        return true;
    }

}
