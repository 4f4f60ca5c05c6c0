/*
 * Shows a modal dialog in which the user edits a molecule in an embedded sketch pane and picks
 * Accept, Discard or Cancel, and returns that choice. The sketch pane is built lazily, either on a
 * background thread behind a wait panel when the main panel is first built, or directly on
 * request. The volatile sketchIsInitializing flag lets updateSketch wait, and setSketch refuse,
 * while that build runs. Checker configuration from setConfigString reaches the sketch in two
 * ways: as a temporary file URL in its user settings, and as XML handed to the checker runner in
 * updateSketch.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.beldetia.alchemist.components.WaitPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class SketchDialogHandler {

    /**
     * Name of the UserSettings properties file; the matching dot file, if found, is deleted when
     * the JVM exits.
     */
    private static final String TEMPORARY_PROPERTIES_FILE_NAME = "StructureChecker_Marvin.properties";

    /**
     * Constant names double as button action commands, which are parsed back with valueOf, so a
     * button command must match a constant exactly.
     */
    enum ManualOperation {
        Accept, Discard, AcceptAll, DiscardAll, Cancel
    }

    private MSketchPane sketchPane = null;
    private JPanel mainPanel = null;
    /**
     * Never reset between dialogs; closing the window is ignored, so a dialog only ends through
     * userAction, which sets this before disposing.
     */
    private ManualOperation result = null;
    private JDialog dialog = null;
    private JPanel controlPanel = null;
    private JButton acceptButton = null;
    private JButton discardButton = null;
    private JButton cancelButton = null;
    private JCheckBox applyForAllCheck = null;
    private File tempCheckerConfig = null;
    private final Window parent;
    private String configString = null;
    /**
     * Volatile because the executor thread writes it while the EDT and the dialog's worker thread
     * read it.
     */
    private volatile boolean sketchIsInitializing = false;

    public SketchDialogHandler(Window parent) {
        this.parent = parent;
    }

    /**
     * This method initializes mainPanel
     */
    private JPanel getMainPanel() {
        // Built only once. When no sketch exists yet, a wait panel is shown while a single-thread
        // executor builds the sketch, and the EDT then swaps the sketch in.
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setPreferredSize(new Dimension(500, 500));
            if (sketchPane == null) {
                sketchIsInitializing = true;
                final WaitPanel waitPanel = new WaitPanel(false, true);
                waitPanel.setBackground(Color.WHITE);
                mainPanel.add(waitPanel, BorderLayout.CENTER);
                mainPanel.validate();

                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getSketch();
                        // Cleared before the swap is queued, so updateSketch can go ahead while
                        // the wait panel is still showing.
                        sketchIsInitializing = false;
                        //GUI manipulation on EDT thread
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                mainPanel.remove(waitPanel);
                                mainPanel.add(sketchPane, BorderLayout.CENTER);
                                mainPanel.validate();
                            }
                        });
                    }
                });
                // Shutting down after the task is submitted lets the worker thread end once
                // getSketch returns.
                executor.shutdown();
            } else {
                mainPanel.add(getSketch(), BorderLayout.CENTER);
            }
            mainPanel.add(getControlPanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    private JCheckBox getApplyForAllCheck() {
        if (applyForAllCheck == null) {
            applyForAllCheck = new JCheckBox("Do not ask again, apply the same for all upcoming problems");
        }
        return applyForAllCheck;
    }

    private JButton getAcceptButton() {
        if (acceptButton == null) {
            acceptButton = new JButton(userAction);
            acceptButton.setActionCommand(ManualOperation.Accept.toString());
            acceptButton.setText("Accept");
            acceptButton.setMnemonic(KeyEvent.VK_A);
        }
        return acceptButton;
    }

    private JButton getDiscardButton() {
        if (discardButton == null) {
            discardButton = new JButton(userAction);
            discardButton.setActionCommand(ManualOperation.Discard.toString());
            discardButton.setText("Discard");
            discardButton.setMnemonic(KeyEvent.VK_D);
        }
        return discardButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(userAction);
            cancelButton.setActionCommand(ManualOperation.Cancel.toString());
            cancelButton.setText("Cancel");
            cancelButton.setMnemonic(KeyEvent.VK_C);
        }
        return cancelButton;
    }

    private JPanel getControlPanel() {
        if (controlPanel == null) {
            // The growing first and last columns center the three buttons, which sit 2dlu apart;
            // the checkbox spans all seven columns in row 1 and the buttons sit in row 3, 4dlu
            // below.
            controlPanel = new JPanel(new FormLayout("fill:default:grow, "
                    + "default, 2dlu, default, 2dlu, default, fill:default:grow", "default, 4dlu, default"));
            CellConstraints cc = new CellConstraints();
            controlPanel.add(getApplyForAllCheck(), cc.xyw(1, 1, 7));
            controlPanel.add(getAcceptButton(), cc.xy(2, 3));
            controlPanel.add(getDiscardButton(), cc.xy(4, 3));
            controlPanel.add(getCancelButton(), cc.xy(6, 3));
        }
        return controlPanel;
    }

    /**
     * This method initializes the sketch field.
     *
     * @return beldetia.marvin.beans.MSketchPane
     */
    public MSketchPane getSketch() {
        // Created once, with its own UserSettings. If setConfigString has already written a temp
        // file, its URL becomes the checker configuration. The configuration panel is switched
        // off.
        if (sketchPane == null) {
            UserSettings sketchUserSettings = new UserSettings(TEMPORARY_PROPERTIES_FILE_NAME);
            File tempPropertiesFile = DotfileUtil.getDotFile(TEMPORARY_PROPERTIES_FILE_NAME);
            // getDotFile may return null, in which case no deletion is scheduled.
            if (tempPropertiesFile != null) {
                tempPropertiesFile.deleteOnExit();
            }
            if (tempCheckerConfig != null) {
                try {
                    sketchUserSettings.setCheckerConfigURL(tempCheckerConfig.toURI().toURL().toString());
                } catch (MalformedURLException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to set temporary checker configuration file.", e);
                }
            }
            sketchUserSettings.setProperty("CheckerConfigurationPanelEnabled", "false", false);
            sketchPane = new MSketchPane(sketchUserSettings);
        }
        return sketchPane;
    }
    
    /**
     * This method sets the sketch field
     * 
     * @param sketchPane 
     */
    public void setSketch(MSketchPane sketchPane){
        // Refused while the background build in getMainPanel is running.
        if (sketchIsInitializing) {
            throw new IllegalArgumentException("Sketch is already initializing.");
        }
        // Removes the old pane before the new one is stored and added in the center.
        if (this.sketchPane != null){
            getMainPanel().remove(getSketch());
        }
        this.sketchPane = sketchPane;
        getMainPanel().add(sketchPane, BorderLayout.CENTER);
    }

    protected void updateSketch(final Molecule molecule) {
        // Polls every 500 ms until the background build finishes; an interrupt is swallowed, so
        // the loop keeps waiting. This runs on showSketchDialog's worker thread, not on the EDT.
        while (sketchIsInitializing) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        // The status component is looked up only when the mol panel is a SketchPanel; otherwise it
        // is null and a warning is logged below.
        final CheckerStatusbarComponent checkerStatusComponent = getSketch().getMolPanel() instanceof SketchPanel ? CheckerStatusbarComponent.getInstance((SketchPanel) getSketch().getMolPanel()) : null;

        if ((checkerStatusComponent != null) && (configString != null)) {
            // Stops any running check, then gives the runner the configuration XML, read from the
            // string's bytes in the default charset.
            checkerStatusComponent.cancelCheck();
            checkerStatusComponent.getRunner().setConfigurationReader(new XMLBasedConfigurationReader(new ByteArrayInputStream(configString.getBytes())));

            // The document is set and the check started on the EDT, after the runner has its
            // configuration.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    getSketch().setDocument(new MDocument(molecule));
                    checkerStatusComponent.performCheck();
                }//end of run() method defined in an anonymous class definition
            });//end of anonymous Runnable implementation
        } else if (configString == null) {
            Logger.getLogger(SketchDialogHandler.class.getName()).log(Level.WARNING, "Could not set checker configuration to embedded sketch. Configuration is null.");
        } else {
            Logger.getLogger(SketchDialogHandler.class.getName()).log(Level.WARNING, "Could not set checker configuration to embedded sketch. CheckerStatusComponent is null.");
        }

    }

    /**
     * Each call builds a new dialog around the shared main panel. A worker thread loads the
     * molecule while setVisible blocks on the modal dialog until userAction disposes it. The
     * method then returns the stored result.
     */
    public ManualOperation showSketchDialog(final Molecule molecule) {

        dialog = new JDialog(parent, "Edit Structure", Dialog.ModalityType.APPLICATION_MODAL);
        // The window's close control does nothing, so the dialog closes only through the buttons.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.setContentPane(getMainPanel());

        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                updateSketch(molecule);
            }
        });

        executorService.shutdown();

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        return result;
    }

    private final Action userAction = new AbstractAction() {

        private static final long serialVersionUID = -5999285665661298175L;

        @Override
        public void actionPerformed(ActionEvent e) {

            // The command string becomes the enum constant. With the checkbox ticked, Accept
            // becomes AcceptAll and Discard becomes DiscardAll (for example, Discard plus a tick
            // yields DiscardAll); Cancel is left as is.
            result = ManualOperation.valueOf(e.getActionCommand());
            if (getApplyForAllCheck().isSelected()) {
                if (ManualOperation.Accept.equals(result)) {
                    result = ManualOperation.AcceptAll;
                } else if (ManualOperation.Discard.equals(result)) {
                    result = ManualOperation.DiscardAll;
                }
            }

            // Only an explicit No keeps the dialog open; Yes, or closing the confirmation box,
            // goes on to dispose.
            if (ManualOperation.Cancel.equals(result) && JOptionPane.showConfirmDialog(getMainPanel(), "Do you want to cancel?", "Cancel Structure Checker", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                return;
            }
            dialog.dispose();
            // Nulled because showSketchDialog creates a fresh dialog for each call.
            dialog = null;
        }
    };

    /**
     * @return the molecule
     */
    public Molecule getMolecule() {
        // Goes through getSketch, so it creates a pane if none exists yet.
        return getSketch().getMol();
    }

    public void clearSketch() {
        // Skipped during the background build or when no pane exists, so it never creates one.
        if (!sketchIsInitializing && (sketchPane != null)) {
            getSketch().setMol((Molecule) null);
        }
    }

    /**
     * Sets config String and temporary checker configuration file if not null
     * @param configString
     */
    public void setConfigString(String configString) {
        // Deletes any previous temp file first. A null config stops once the file reference is
        // cleared, so nothing stale is left behind.
        this.configString = configString;
        if (tempCheckerConfig != null) {
            tempCheckerConfig.delete();
        }
        tempCheckerConfig = null;
        if (configString == null) {
            return;
        }
        OutputStream outputStream = null;
        try {
            // Created with a random name in the default temp directory and given the config bytes
            // in the default charset.
            tempCheckerConfig = File.createTempFile("StructureCheckerWizard_CheckerConfig", ".xml");
            outputStream = new FileOutputStream(tempCheckerConfig);
            // A null configString has already returned above, after the field was set to null and
            // the old file was deleted.
            outputStream.write(configString.getBytes());
            outputStream.flush();
            // An existing pane has its settings updated here; otherwise getSketch reads
            // tempCheckerConfig when it later builds the pane.
            if (sketchPane != null) {
                try {
                    sketchPane.getUserSettings().setCheckerConfigURL(tempCheckerConfig.toURI().toURL().toString());
                } catch (MalformedURLException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to set temporary checker configuration file.", e);
                }
            }
        } catch (IOException e) {
            // If writing fails after the file was created, tempCheckerConfig still points to that
            // file.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to create temporary checker configuration file.", e);
        } finally {
            // Errors on close are ignored, so they never hide an earlier write failure.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e_) {
                }
            }
        }
    }

}
