/*
 * Provides one shared window that wraps a molecule sketch pane with OK and Cancel buttons, used to
 * edit a scaffold, a single fragment, a whole R-group, or a new fragment of a GuiFragmentModel.
 * Each edit method sets the structure checker configuration and title, stores a save action that
 * writes the result back through MarkushFusionUtil, and then calls editMolecule to show the
 * window. Saving detaches the hide listener, runs the stored action (which hides the window) and
 * notifies editor listeners that editing stopped. Any other hide, such as Cancel, lets the hide
 * listener notify them that editing was cancelled. Listener lists are cleared after each
 * notification, so registrations last for one edit.
 */
package com.beldetia.markush.backport;

import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.apache.commons.lang.ArrayUtils;

final class EditorFrame extends JFrame {

    /**
     * Resources are looked up when the class loads; a missing file makes getResource return null
     * and the toString call fail.
     */
    public static final String CUSTOMIZATION_URL = EditorFrame.class.getResource("customization.xml").toString();
    public static final String SHORTCUTS_URL = EditorFrame.class.getResource("shortcuts.xml").toString();

    private static final String FRAGMENT_CHECKER_URL = EditorFrame.class.getResource("fragment_checker.xml").toString();
    private static final String SCAFFOLD_CHECKER_URL = EditorFrame.class.getResource("scaffold_checker.xml").toString();

    private static EditorFrame instance;


    private final MSketchPane editor;
    /**
     * Replaced by each edit method; onSave runs whichever was set last.
     */
    private ActionListener internalSaveAction = null;
    private final JPanel buttonPane;
    private final JButton saveButton;
    private final JButton cancelButton;
    private UserSettings userSettings;
    
    /**
     * Notified once per edit session and then emptied by the fire methods.
     */
    List<CellEditorListener> editorListeners;

    private final ActionListener saveListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            onSave();
        }
    };

    private final ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            onCancel();
        }
    };

    /**
     * Removes itself first, so only the first hide after editMolecule reports a cancel. The event
     * source is this adapter, not the frame.
     */
    private final ComponentListener cancelComponentListener = new ComponentAdapter() {
        public void componentHidden(ComponentEvent event) {
            removeComponentListener(cancelComponentListener);
            fireEditingCanceled(new ChangeEvent(this));
        }
    };

    private EditorFrame() {
        initUserSettings();

        editor = new MSketchPane(userSettings);
        editor.setPreferredSize(new Dimension(600, 520));

        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(editor, BorderLayout.CENTER);

        // Bottom button panel
        buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        saveButton = new JButton("OK");
        saveButton.setPreferredSize(new Dimension(85, 25));
        saveButton.addActionListener(saveListener);
        cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(85, 25));
        cancelButton.addActionListener(cancelListener);
        buttonPane.add(saveButton);
        buttonPane.add(cancelButton);
        contentPane.add(buttonPane, BorderLayout.SOUTH);

        getContentPane().add(contentPane);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // Enter triggers OK; Ctrl+Q and Alt+X cancel, Ctrl+S saves.
        getRootPane().setDefaultButton(saveButton);
        getRootPane().registerKeyboardAction(cancelListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(cancelListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.ALT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(saveListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * This editor is a singleton, this method returns the sole instance of it.
     *
     * @return The singleton.
     */
    public static EditorFrame getInstance() {
        if (instance == null) {
            // The global license environment is set once, before the first frame is built.
            LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
            instance = new EditorFrame();
        }
        return instance;
    }


    private void initUserSettings() {
        userSettings = UserSettingsFactory.newInstance(CUSTOMIZATION_URL, SHORTCUTS_URL);
        userSettings.setAutoCheckStructure(true);
    }


    public void editScaffold(final GuiFragmentModel fragModel) {
        userSettings.setCheckerConfigURL(SCAFFOLD_CHECKER_URL);

        setTitle("Edit scaffold");
        internalSaveAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // getEditedMolecule hides the window as it reads the result.
                MarkushFusionUtil.setScaffold(fragModel, getEditedMolecule());
            }
        };

        Molecule scaffold = fragModel.getScaffold().clone();
        editMolecule(scaffold);
    }

    public void editFragment(final GuiFragmentModel fragModel, final int rGroupId, final int index) {
        userSettings.setCheckerConfigURL(FRAGMENT_CHECKER_URL);
        setTitle("Edit R-group definition fragment (" + fragModel.getDisplayName(rGroupId) + ")");
        internalSaveAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                MarkushFusionUtil.setFragment(fragModel, rGroupId, index, getEditedMolecule());
            }
        };

        // index must be a valid position in the R-group's fragment list, or get throws.
        Molecule fragment = fragModel.getFragments(rGroupId).get(index).clone();
        editMolecule(fragment);
    }

    public void editRGroup(final GuiFragmentModel fragModel, final int rGroupId) {
        userSettings.setCheckerConfigURL(FRAGMENT_CHECKER_URL);
        setTitle(String.format("Edit R-group definition (%s)", fragModel.getDisplayName(rGroupId)));
        internalSaveAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                MarkushFusionUtil.setRGroup(fragModel, rGroupId, getEditedMolecule());
            }
        };

        Molecule rGroupMol = fragModel.getFusedRGroup(rGroupId);
        editMolecule(rGroupMol);
    }

    public void addFragment(final GuiFragmentModel fragModel, final int rGroupId) {
        userSettings.setCheckerConfigURL(FRAGMENT_CHECKER_URL);
        setTitle("Add new definition fragment to " + fragModel.getDisplayName(rGroupId));
        internalSaveAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                MarkushFusionUtil.addFragment(fragModel, rGroupId, getEditedMolecule());
            }
        };

        // A new fragment starts from an empty molecule.
        Molecule fragment = new Molecule();
        editMolecule(fragment);
    }

    private void editMolecule(Molecule mol) {
        // Attached here and removed by onSave or by its own hide handler, so its presence marks an
        // open, unsaved edit.
        addComponentListener(cancelComponentListener);
        // A molecule not yet in a document is wrapped in a new one, its colors removed and its
        // atom and bond set numbers reset to 0.
        if (mol.getDocument() == null) {
            MDocument doc = new MDocument(mol);
            doc.removeColorsFromMolecules();
            mol.setAtomSetSeqs(0);
            mol.setBondSetSeqs(0);
        }

        CleanUtil.arrangeComponents(mol, true, true);

        // Clearing history stops undo from going back into the previous edit.
        editor.clearHistory();
        editor.setMol(mol);
        setVisible(true);

        // Focus is requested after pending events run, once the window is shown, so the drawing
        // canvas receives keystrokes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                EditorFrame.this.requestFocus();
                editor.getCanvasComponent().requestFocusInWindow();
            }
        });
    }

    /**
     * Changes the molecule in place: a 3D molecule becomes 2D with every z coordinate set to 0.
     */
    private Molecule trimMoleculeTo2D(Molecule molecule) {
        if (molecule.getDim() == 3) {
            molecule.setDim(2);
            for (MolAtom atom : molecule.getAtomArray()) {
                atom.setZ(0);
            }
        }
        return molecule;
    }

    /**
     * Hides the window first; on the save path the hide listener is already gone, so no cancel is
     * reported. Selection is cleared so the stored result carries no selected atoms.
     */
    public Molecule getEditedMolecule() {
        setVisible(false);
        Molecule molecule = editor.getMol();
        for (MolAtom molAtom : molecule.getAtomArray()) {
            molAtom.setSelected(false);
        }
        return trimMoleculeTo2D(molecule);
    }

    public void onSave() {
        // Must happen before the save action, because that action hides the window and would
        // otherwise also report a cancel.
        removeComponentListener(cancelComponentListener);
        if (internalSaveAction != null) {
            internalSaveAction.actionPerformed(null);
            // Without a save action the window stays open and no listener is notified.
            fireEditingStopped(new ChangeEvent(this));
        }
    }

    public boolean isOnSaveAction() {
        // True whenever the hide listener is not attached: before any edit, or once onSave has
        // started.
        return ! ArrayUtils.contains(getComponentListeners(), cancelComponentListener);
    }
    
    private void onCancel() {
        // Only hides; the hide listener turns this into the cancel notification.
        setVisible(false);
    }

    
    
    public List<CellEditorListener> getEditorListeners() {
        // Created on first use.
        if(editorListeners == null){
            editorListeners = new ArrayList<>();
        }
        return editorListeners;
    }
    
    public void removeEditorListener(CellEditorListener editorListener) {
        getEditorListeners().remove(editorListener);
    }
    
    public void addEditorListener(CellEditorListener editorListener) {
        getEditorListeners().add(editorListener);
    }

    void fireEditingCanceled(ChangeEvent event) {
        for(CellEditorListener listener: getEditorListeners()){
            listener.editingCanceled(event);
        }
        // Cleared so listeners from this session are not notified again in the next.
        getEditorListeners().clear();
    }

    void fireEditingStopped(ChangeEvent event) {
        for(CellEditorListener listener: getEditorListeners()){
            listener.editingStopped(event);
        }
        getEditorListeners().clear();
    }

}
