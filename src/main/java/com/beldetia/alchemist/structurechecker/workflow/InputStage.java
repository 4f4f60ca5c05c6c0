/*
 * Lets the user pick the input files for structure checking and keeps that choice in the workflow
 * state. The constructor sets up the file chooser with a molecule preview accessory and the
 * filters from FileFilterFactory. enterStage restores the files stored in the state, keeping only
 * readable ones and warning about the rest, and leaveStage writes the selection back. isValid
 * accepts the selection only when it holds at least one file and all of them are readable.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessoryHandler;
import com.beldetia.alchemist.wizard.stages.AbstractInputStage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class InputStage extends AbstractInputStage<StructureCheckerState> {

    /**
     * Creates a new {@link InputStage}.
     * @param application the {@link Application} which owns this {@link InputStage}
     */
    public InputStage(Application application) {
        super(application, new MoleculeViewAccessoryHandler());
        getFileChooser().setAccessory(new MoleculeViewAccessory(getFileChooser()));
        final FileFilter[] fileFilters = FileFilterFactory.createOpenFileFilters();
        for (int i = 0; i < fileFilters.length; i++) {
            getFileChooser().addChoosableFileFilter(fileFilters[i]);
        }
        // The first filter returned by the factory is selected by default.
        getFileChooser().setFileFilter(fileFilters[0]);
    }

    @Override
    public void enterStage(StructureCheckerState context) {
        // Notifications stay blocked while the selection is replaced, then are reset and sent once
        // at the end of the method.
        blockNotifications = true;
        try {
            // With no stored files the selection is emptied.
            if (context.getInputFiles() == null) {
                getFileChooserPanel().setSelectedFiles();
            } else {
                final List<File> fileList = new ArrayList<>();
                final StringBuilder builder = new StringBuilder();
                // For example, with stored files a and b where only a is readable, only a is
                // selected and the dialog lists b's absolute path.
                for (File file : context.getInputFiles()) {
                    if (file.canRead()) {
                        fileList.add(file);
                    } else {
                        builder.append(file.getAbsolutePath());
                        builder.append("<br>");
                    }
                }
                getFileChooserPanel().setSelectedFiles(fileList.toArray(new File[fileList.size()]));
                // The dialog appears only when at least one file was unreadable, with the paths
                // separated by HTML line breaks.
                if (!builder.toString().isEmpty()) {
                    JOptionPane.showMessageDialog(
                        getComponent(),
                        "<html>The following files could not be read:<br>" + builder.toString() + "</html>",
                        "Profile error",
                        JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (FileNotFoundException e) {
            // After either caught exception the method still goes on to reset and update the
            // notifications below.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not load input file", e);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not load input file", e);
        }
        lastSentNotifications = null;
        blockNotifications = false;
        updateNotifications();
    }

    @Override
    public void leaveStage(StructureCheckerState context) {
        context.setInputFiles(getFileChooserPanel().getSelectedFiles());
    }

    @Override
    public boolean isValid() {
        // An empty selection is invalid, and every selected file must also be non-null and
        // readable.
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
