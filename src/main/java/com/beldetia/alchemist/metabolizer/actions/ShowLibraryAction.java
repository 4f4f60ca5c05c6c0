/*
 * Lets the user pick a biotransformation reaction library file, or leave the picker empty to use
 * the default library, in a dialog that lists the library's reactions and draws the selected one.
 * actionPerformed seeds the picker from the persisted path and the list from the application's
 * current library, then on Accept stores the path and passes getReactions() to the application.
 * Each new file selection reads the file on a background thread and posts the result back to the
 * event thread. There it is copied into reactionList and checked by validate(), which fills the
 * preview and fires "valid" property changes on the panel. All components are created lazily on
 * first use and reused, so the picker selection and the loaded reactions carry over between
 * openings of the dialog.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.formats.MolFormatException;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.metabolism.BiotransformationInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.metabolizer.LibraryHelper;
import com.beldetia.alchemist.metabolizer.MetabolizerApplication;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ShowLibraryAction extends MetabolizerAction {

    private static final long serialVersionUID = -752870650108164106L;
    /**
     * Shown in the help pane only when the action has no LONG_DESCRIPTION value.
     */
    private static final String DEFAULT_HELP_TEXT =
            "Specify the biotransformation library. Open a reaction library " +
            "file, or clear the file and use BeldeTia default " +
            "biotransformation library.";

    /**
     * These four fields are built on first access by their getters and then kept for the action's
     * lifetime.
     */
    private JPanel panel = null;
    private FilePickerComponent filePicker = null;
    private JList previewList = null;
    private MoleculeViewComponent moleculeView = null;

    /**
     * Filled on the event thread when a background load of a picked file finishes, and read by
     * validate() and getReactions(). It is cleared before each fill, so it only ever holds the
     * most recently loaded file's reactions.
     */
    private final List<RxnMolecule> reactionList = new ArrayList<RxnMolecule>();

    /**
     * Creates an action to open the biotransformation reaction library.
     */
    public ShowLibraryAction() {
        super();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The cursor is put back in the finally block even when persistence, the dialog or the
        // application call throws.
        final Cursor lastCursor = getPanel().getCursor();
        try {
            // The key is the application class name plus "/biotransformationLibraryFilePath", the
            // same key written on Accept; null means no file was stored, so the picker is left
            // empty and shows the default library.
            final String biolib = getApplication()
                    .getFeature(Persistence.class)
                    .get(MetabolizerApplication.class.getName() + "/"
                            + "biotransformationLibraryFilePath");
            if (biolib != null) {
                // If the picker reports this as a "selectedFile" change, the listener added in
                // getFilePicker starts a background load of the file.
                getFilePicker().setSelectedFile(new File(biolib));
            } else {
                getFilePicker().setSelectedFile(null);
            }
            // Shows the library the application currently uses straight away; a load started by
            // the selection above may replace this preview when it finishes.
            updateTable(getApplication().getBiotransformationLibraryInfo());

            // Nothing is persisted or applied unless the dialog returns Accept.
            if (DialogFactory.Operation.Accept == DialogFactory
                    .showDialog("Biotransformation Library", getPanel())) {
                // Stores the absolute path, or null when the picker is empty, so the next opening
                // restores the same choice.
                getApplication().getFeature(Persistence.class).put(
                        MetabolizerApplication.class.getName() + "/"
                                + "biotransformationLibraryFilePath",
                        getFilePicker().getSelectedFile() == null ? null
                                : getFilePicker().getSelectedFile()
                                .getAbsolutePath());
                // getReactions() returns null when no file is picked and a copy of the loaded
                // reactions otherwise.
                getApplication().setBiotransformationLibrary(getReactions());
            }
        } finally {
            getPanel().setCursor(lastCursor);
        }
    }

    /**
     * One column and seven rows: help text, picker, a growing scrollable preview list and a
     * 150-pixel molecule view, separated by small gaps.
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(
                    new FormLayout("fill:default:grow",
                            "default, 4dlu, default, "
                            + "2dlu, fill:default:grow, 2dlu, fill:150px"
                    ));
            final CellConstraints cc = new CellConstraints();

            final String help = (String) getValue(LONG_DESCRIPTION);
            final JTextPane helpPane = new JTextPane();
            helpPane.setText(help == null ? DEFAULT_HELP_TEXT : help);
            helpPane.setOpaque(false);
            // Read-only and unfocusable, so it acts like a label and keyboard focus skips it.
            helpPane.setEditable(false);
            helpPane.setFocusable(false);
            panel.add(helpPane, cc.xy(1, 1));

            panel.add(getFilePicker(), cc.xy(1, 3));
            panel.add(new JScrollPane(getPreviewList()), cc.xy(1, 5));
            panel.add(getMoleculeView(), cc.xy(1, 7));
            panel.setPreferredSize(new Dimension(500, 500));
        }
        return panel;
    }

    private FilePickerComponent getFilePicker() {
        if (filePicker == null) {
            // Uses the file chooser the FileSupport feature returns for "library".
            filePicker = new FilePickerComponent(
                    getApplication().getFeature(FileSupport.class)
                    .getFileChooser("library"));
            filePicker.setEmptyMessage("<Default Library>");
            // Runs on every change of the selected file, including the programmatic set in
            // actionPerformed.
            filePicker.addPropertyChangeListener("selectedFile",
                    new PropertyChangeListener() {

                        @Override
                        public void propertyChange(final PropertyChangeEvent evt) {
                            final File file = filePicker.getSelectedFile();
                            if (file != null) {
                                // Marks the panel invalid at once, so it stays invalid until the
                                // load finishes and validate() decides.
                                getPanel().firePropertyChange("valid",
                                        true, false);
                                // A new single-thread executor for each selection; calling
                                // shutdown after the one task is queued lets its thread end when
                                // the task completes. Loads for earlier selections may still be
                                // running, which is why the result check on the event thread
                                // compares files.
                                final ExecutorService executor =
                                        Executors.newSingleThreadExecutor();
                                executor.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Reading into a fresh list means a failed read leaves
                                        // it empty. validate() then marks the dialog invalid
                                        // rather than keeping the reactions of an earlier file.
                                        final List<RxnMolecule> loaded = new ArrayList<RxnMolecule>();
                                        FileInputStream inputStream = null;
                                        try {
                                            inputStream = new FileInputStream(
                                                    file);
                                            // Reads on this background thread so a large file does
                                            // not block the user interface.
                                            loaded.addAll(LibraryHelper
                                                    .readLibrary(inputStream));
                                        } catch (final FileNotFoundException e) {
                                            // Logs the error, then shows the message through
                                            // invokeLater because Swing components must be touched
                                            // on the event thread, not on this worker thread.
                                            Logger.getLogger(
                                                    ShowLibraryAction.class
                                                            .getName())
                                                    .log(Level.SEVERE,
                                                            "Failed to load reactions.",
                                                            e);
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                            JOptionPane
                                                    .showMessageDialog(
                                                            getPanel(),
                                                            "The file is not a valid Biotransformation Library "
                                                            + "file.",
                                                            "Invalid library file",
                                                            JOptionPane.ERROR_MESSAGE
                                                    );
                                                }
                                            });
                                        } catch (final IllegalArgumentException e) {
                                            // Parse problems reported as IllegalArgumentException
                                            // get the same log entry and message as a missing
                                            // file.
                                            Logger.getLogger(
                                                    ShowLibraryAction.class
                                                            .getName())
                                                    .log(Level.SEVERE,
                                                            "Invalid library file",
                                                            e);
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                            JOptionPane
                                                    .showMessageDialog(
                                                            getPanel(),
                                                            "The file is not a valid "
                                                                    + "Biotransformation Library file.",
                                                            "Invalid library file",
                                                            JOptionPane.ERROR_MESSAGE
                                                    );
                                                }
                                            });
                                        } finally {
                                            // A close failure is ignored, since reading has
                                            // already finished or failed by this point.
                                            if (inputStream != null) {
                                                try {
                                                    inputStream.close();
                                                } catch (final IOException e) {
                                                    /* NOOP */
                                                }
                                            }
                                            // Runs whether the read succeeded or failed, so the
                                            // valid state and the preview always match what was
                                            // loaded. A load whose file is no longer selected
                                            // is dropped.
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // For example, the user picks file A and then file
                                                    // B; if A's load finishes after B was selected, A's
                                                    // reactions are discarded and only B's load updates
                                                    // the list.
                                                    if (file.equals(filePicker.getSelectedFile())) {
                                                        // Clear before adding, so reactionList holds exactly
                                                        // the reactions of this load.
                                                        reactionList.clear();
                                                        reactionList.addAll(loaded);
                                                        validate();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });

                                executor.shutdown();
                            } else {
                                // Empty picker: no load is needed, and validate() shows the
                                // default library and marks the panel valid.
                                validate();
                            }
                        }
                    });
        }
        return filePicker;
    }

    /**
     * Runs on the event thread. With no file it previews the default library and reports valid.
     * With a file it clears the preview, then requires reactionList to be non-empty and every
     * reaction to pass the reactant check, turning each into a BiotransformationInfo. The first
     * failure reports invalid and returns, leaving the preview empty. For example, three reactions
     * where the second fails the check show an error message and an empty list.
     */
    private void validate() {
        final Cursor lastCursor = getPanel().getCursor();
        try {
            // A wait cursor while the reactions are converted; the finally block puts back the
            // previous one.
            getPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (getFilePicker().getSelectedFile() == null) {
                updateTable(getApplication()
                        .getDefaultBiotransformationLibraryInfo());
                getPanel().firePropertyChange("valid", false, true);
                return;
            } else {
                // Clears the preview first so a failure below does not leave entries from an
                // earlier library in view.
                updateTable(Collections.<BiotransformationInfo>emptyList());
            }
            // An empty list, from a failed read or a file with no reactions, is reported invalid
            // without a message here.
            if (!reactionList.isEmpty()) {
                final List<BiotransformationInfo> list = new ArrayList<BiotransformationInfo>(
                        reactionList.size());
                for (final RxnMolecule reaction : reactionList) {
                    // Only reactions whose reactant count is one are accepted; any other reaction
                    // stops the check with an error message.
                    if (reaction.getReactantCount() == 1
                            && reaction.getReactantCount() == 1) {
                        try {
                            final BiotransformationInfo info =
                                    BiotransformationInfo.create(reaction);
                            // Falls back to the reaction itself so updateTable, which skips
                            // entries without an example, still lists it.
                            if (info.example == null) {
                                info.example = reaction;
                            }
                            list.add(info);
                        } catch (final MolFormatException e) {
                            // A reaction that BiotransformationInfo cannot convert makes the whole
                            // library invalid, with no message shown.
                            getPanel().firePropertyChange("valid", true, false);
                            return;
                        }
                    } else {
                        JOptionPane
                                .showMessageDialog(
                                        getPanel(),
                                        "The specified library contains "
                                        + "invalid reactions.",
                                        "Invalid library",
                                        JOptionPane.ERROR_MESSAGE
                                );
                        getPanel().firePropertyChange("valid", true, false);
                        return;
                    }
                }

                updateTable(list);
                // Valid only after every reaction converted and the preview was filled.
                getPanel().firePropertyChange("valid", false, true);
            } else {
                getPanel().firePropertyChange("valid", true, false);
            }
        } finally {
            getPanel().setCursor(lastCursor);
        }
    }

    private JList getPreviewList() {
        if (previewList == null) {
            // The model must stay a DefaultListModel, because updateTable casts to it.
            previewList = new JList(new DefaultListModel());
            previewList.setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = -3851988172371216622L;

                @Override
                public Component getListCellRendererComponent(final JList list,
                                                              final Object value,
                                                              final int index,
                                                              final boolean isSelected,
                                                              final boolean cellHasFocus) {
                    final JLabel label = (JLabel) super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    // Numbers rows from one and shows the name updateTable gave the reaction, for
                    // example "3. " followed by the name on the third row.
                    label.setText((index + 1) + ". " + ((Molecule) value).getName());
                    return label;
                }
            });
            // Single selection, so the view always shows at most one reaction.
            previewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            previewList.getSelectionModel().addListSelectionListener(
                    new ListSelectionListener() {

                        @Override
                        public void valueChanged(final ListSelectionEvent e) {
                            // With no selection, index -1, for example after updateTable clears
                            // the model, an empty Molecule is drawn so the previous reaction
                            // disappears.
                            getMoleculeView().setMolecule(
                                    previewList.getSelectedIndex() > -1
                                    ? (Molecule) previewList
                                            .getSelectedValue()
                                    : new Molecule()
                            );
                        }
                    });
        }
        return previewList;
    }

    private MoleculeViewComponent getMoleculeView() {
        if (moleculeView == null) {
            moleculeView = new MoleculeViewComponent();
        }
        return moleculeView;
    }

    /**
     * Null stands for the default library; otherwise a copy is returned so later loads that refill
     * reactionList do not change the list handed out.
     */
    private List<RxnMolecule> getReactions() {
        if (getFilePicker().getSelectedFile() == null) {
            return null;
        }

        return new ArrayList<RxnMolecule>(reactionList);
    }

    /**
     * Rebuilds the preview from scratch: each info's example reaction is named after the info and
     * added, and infos with no example are skipped. The name is set on the reaction object itself.
     */
    private void updateTable(final List<BiotransformationInfo> infoList) {
        final Cursor lastCursor = getPanel().getCursor();
        try {
            getPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final DefaultListModel model = (DefaultListModel) getPreviewList()
                    .getModel();
            model.clear();
            for (final BiotransformationInfo info : infoList) {
                final RxnMolecule reaction = info.example;
                if (reaction != null) {
                    reaction.setName(info.name);
                    model.addElement(reaction);
                }
            }
        } finally {
            getPanel().setCursor(lastCursor);
        }
    }

}
