/*
 * Shows a modal dialog for editing a molecule in an MSketchPane and reports whether the user
 * accepted or cancelled. Sketch panes are pooled in a static queue shared by every handler. A
 * showing takes a pooled pane if there is one; otherwise it shows a wait panel while a background
 * thread builds a pane and hands it to the event thread. Both buttons share one action that
 * records the operation and disposes the dialog, which lets the blocking setVisible call return.
 * The edited molecule is then read from the pane, and the pane goes back to the pool.
 */
package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import com.beldetia.alchemist.components.WaitPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Sketch dialog with thread safe MSketchPane element caching. */
public class SketchDialogHandler {

    /** User operation type. */
    public enum Operation {
        /**
         * Constant names double as the buttons' action commands, which the shared action turns
         * back into an Operation with valueOf, so a rename must change both.
         */
        Accept,
        Cancel;
    }

    /**
     * Pool of ready sketch panes shared by all handlers, holding at most 10; showSketchDialog
     * locks on it while checking and taking.
     */
    private static BlockingQueue<MSketchPane> sketchCache = new ArrayBlockingQueue<>(10);

    /** Main panel of the sketch dialog. */
    private JPanel mainPanel = null;

    /** The accepted user operation. */
    private Operation result = null;

    /** The current sketch dialog. */
    private JDialog dialog = null;

    /** Panel of dialog buttons. */
    private JPanel controlPanel = null;

    /** Accept button. */
    private JButton acceptButton = null;

    /** Cancel button. */
    private JButton cancelButton = null;

    /** The parent frame of the sketch dialog. */
    private final Window parent;

    /** The current sketch pane. */
    private MSketchPane currentSketch = null;

    /** The molecule of the current sketch pane. */
    private Molecule currentMolecule = null;

    /**
     * Shared by both buttons, so enabling or disabling it switches both; showSketchDialog keeps it
     * disabled until a sketch pane is in place.
     */
    private final Action userAction = new AbstractAction() {

        private static final long serialVersionUID = -5999285665661298175L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The action command is the constant's name, so "Accept" maps to Operation.Accept.
            result = Operation.valueOf(e.getActionCommand());
            // Disposing the modal dialog lets the setVisible(true) call in showSketchDialog
            // return.
            dialog.dispose();
            dialog = null;
        }
    };

    /** Constructor. */
    public SketchDialogHandler(final Window parent) {
        this.parent = parent;
    }

    /**
     * Built once and reused by every showing: the growing row 1 takes the wait panel or sketch
     * pane, row 3 holds the buttons, and rows 2 and 4 are fixed gaps.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel(new FormLayout(
                    "fill:default:grow",
                    "fill:default:grow, 2dlu, min, 4dlu"));
            CellConstraints cc = new CellConstraints();
            mainPanel.setPreferredSize(new Dimension(550, 550));
            mainPanel.add(getControlPanel(), cc.xy(1, 3));
        }
        return mainPanel;
    }

    private JButton getAcceptButton() {
        if (acceptButton == null) {
            acceptButton = new JButton(userAction);
            acceptButton.setActionCommand(Operation.Accept.toString());
            acceptButton.setText("Accept");
            acceptButton.setMnemonic(KeyEvent.VK_A);
        }
        return acceptButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(userAction);
            cancelButton.setActionCommand(Operation.Cancel.toString());
            cancelButton.setText("Cancel");
            cancelButton.setMnemonic(KeyEvent.VK_C);
        }
        return cancelButton;
    }

    /**
     * The outer growing columns center the two buttons, which sit 2dlu apart in row 3.
     */
    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel(new FormLayout(
                    "fill:default:grow, default, 2dlu, default, fill:default:grow",
                    "default, 4dlu, default"));
            CellConstraints cc = new CellConstraints();
            controlPanel.add(getAcceptButton(), cc.xy(2, 3));
            controlPanel.add(getCancelButton(), cc.xy(4, 3));
        }
        return controlPanel;
    }

    /** 
     * Displays the sketch dialog.
     * @param title the title of the sketch dialog.
     * @param molecule the edited molecule.
     * @return the user operation.
     */
    public synchronized Operation showSketchDialog(
            final String title,
            final Molecule molecule) {
        try {
            dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
            // Window closes go through the listener, so closing without pressing a button yields
            // Cancel.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (result == null) {
                        result = Operation.Cancel;
                    }
                    dialog.dispose();
                }
            });
            dialog.setContentPane(getMainPanel());
            // Holding the pool's lock makes the empty check and the take one step for all
            // handlers.
            synchronized (sketchCache) {
                final CellConstraints cc = new CellConstraints();
                // Captures this showing's dialog so the later callback can tell whether that
                // dialog is still open; the finally block sets dialog to null.
                final JDialog shown = dialog;
                if (sketchCache.isEmpty()) {
                    final WaitPanel message = new WaitPanel();
                    mainPanel.add(message, cc.xy(1, 1));
                    // The pane is built off the event thread and added on it through invokeLater;
                    // the executor runs this one task and is shut down at once.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final MSketchPane sketchPane = new MSketchPane();
                            sketchPane.setMol(molecule);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    mainPanel.remove(message);
                                    // The dialog was closed before the pane arrived: keep the pane
                                    // for a later showing.
                                    if (dialog != shown) {
                                        // The dialog is gone, so the new pane is pooled and never
                                        // becomes currentSketch.
                                        sketchCache.offer(sketchPane);
                                        mainPanel.validate();
                                        return;
                                    }
                                    mainPanel.add(sketchPane, cc.xy(1, 1));
                                    currentSketch = sketchPane;
                                    userAction.setEnabled(true);
                                    mainPanel.validate();
                                }
                            });
                        }
                    });
                    executor.shutdown();
                } else {
                    MSketchPane sketchPane = sketchCache.remove();
                    sketchPane.setMol(molecule);
                    mainPanel.add(sketchPane, cc.xy(1, 1));
                    currentSketch = sketchPane;
                    userAction.setEnabled(true);
                }
            }
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            result = null;
            // While the pane is loading the buttons stay disabled, and only closing the window,
            // giving Cancel, ends the dialog.
            userAction.setEnabled(currentSketch != null);
            // Blocks here, as the dialog is application modal, until it is disposed.
            dialog.setVisible(true);

            // Stays null when the dialog closed before the pane arrived.
            currentMolecule = (currentSketch == null) ? null : currentSketch.getMol();
        } finally {
            dialog = null;
            if (currentSketch != null) {
                mainPanel.remove(currentSketch);
                // Returns the pane to the pool for the next showing unless the queue already holds
                // it.
                if (!sketchCache.contains(currentSketch)) {
                    sketchCache.add(currentSketch);
                }
                currentSketch = null;
            }
        }
        return result;
    }

    /**
     * @return Returns the last edited molecule.
     */
    public Molecule getMolecule() {
        // Molecule read from the last showing's pane, whether accepted or cancelled; null if no
        // pane was shown.
        return currentMolecule;
    }

}
