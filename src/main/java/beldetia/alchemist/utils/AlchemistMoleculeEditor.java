package beldetia.alchemist.utils;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Molecule editor that uses an {@link MSketchPane} for editing. The user of
 * this component can <b>add</b>, <b>remove</b> or <b>edit</b> molecules in
 * the list.
 */
public class AlchemistMoleculeEditor extends AbstractAlchemistMoleculeEditor {

    // -------------------------------------------------------------------------
    // - Private fields
    // -------------------------------------------------------------------------
    /**
     * The sketch panel, which contains the Marvin Sketch.
     */
    private JPanel sketchPanel = null;
    /**
     * Holds the buttons to apply or cancel an edit
     */
    private JPanel buttonHolderPanel = null;
    /**
     * Apply the editing changes
     */
    private JButton applyEditButton = null;
    /**
     * Cancel the editing changes.
     */
    private JButton cancelEditButton = null;
    /**
     * Add a molecule to the list.
     */
    private JButton addMoleculeButton = null;
    /**
     * Open the editor with the selected molecule
     */
    private JButton editMoleculeButton = null;
    /**
     * Remove a molecule from the list
     */
    private JButton removeMoleculeButton = null;
    /**
     * It contains the toolbar and the topPanel
     */
    private JPanel northPanel = null;
    /**
     * Contains buttons to add, remove and edit molecules
     */
    private JToolBar toolBar = null;

    /**
     * This ID must be sent when an example has been edited successfully.
     */
    public static final String PROPERTY_KEY_EXAMPLE_EDITED = "ReactionExampleEditor_ExampleEdited";
    /**
     * This ID must be sent when an example has been added successfully.
     */
    public static final String PROPERTY_KEY_EXAMPLE_ADDED = "ReactionExampleEditor_ExampleAdded";


    // -------------------------------------------------------------------------
    // - Object variables
    // -------------------------------------------------------------------------
    /**
     * The user settings for the MarvinSketch editor component.
     */
    private final UserSettings sketchUserSettings =new UserSettings("AlchemistMoleculeEditor_Marvin.properties");

    // -------------------------------------------------------------------------
    // - Constants
    // -------------------------------------------------------------------------
    private static final long serialVersionUID = 3614400467166560723L;

    // =========================================================================
    // = Constructors
    // =========================================================================
    /**
     * Create the editor
     * @param defaultRowNum
     * @param defaultColNum
     * @param isToolbarVisible
     * @param notifier
     */
    public AlchemistMoleculeEditor(int defaultRowNum, int defaultColNum, boolean isToolbarVisible, SwingPropertyChangeSupport notifier) {
        this(defaultRowNum, defaultColNum, 15, 15, isToolbarVisible, notifier);
    }
    
    /**
     * Create the editor
     * @param defaultRowNum
     * @param defaultColNum
     * @param maxRowNum
     * @param maxColNum
     * @param isToolbarVisible
     * @param notifier
     */
    public AlchemistMoleculeEditor(int defaultRowNum, int defaultColNum,int maxRowNum, int maxColNum, boolean isToolbarVisible, SwingPropertyChangeSupport notifier) {
        super(defaultRowNum, defaultColNum, maxRowNum, maxColNum, notifier, new MSketchPane());

        // The checker configuration is set before the settings object is handed to the sketch, so
        // the sketch receives the settings with this file name already in place.
        sketchUserSettings.setCheckerConfigFileName("AlchemistMoleculeEditor_MarvinSketch_checkerconfig.xml");
        sketch.setUserSettings(sketchUserSettings);

        // This flag must be set before initialize(), because initialize() and getSketchPanel()
        // read it to decide whether the north panel and the Apply/Cancel buttons are built.
        this.isToolbarVisible = isToolbarVisible;

        initialize();
    }


    // =========================================================================
    // = Initializers
    // =========================================================================
    /**
     * Initializes the component
     */
    private void initialize() {
        // Without the toolbar there is no way to start, apply or cancel an edit from this
        // component, so the north panel and button row are left out together.
        if (isToolbarVisible) {
            add(getNorthPanel(), BorderLayout.NORTH);
        }

        // The card is registered under the panel's own name; showEditor() later looks it up by the
        // same name, so the two must stay in step.
        holderPanel.add(getSketchPanel(), getSketchPanel().getName());
    }

    private JPanel getSketchPanel() {
        if (sketchPanel == null) {
            sketchPanel = new JPanel();
            sketchPanel.setLayout(new BorderLayout());
            sketchPanel.setName("sketchPanel");

            sketchPanel.add(sketch, BorderLayout.CENTER);
            // The sketch starts with an empty molecule so that it never shows a null structure
            // before the first edit.
            sketch.setMol(new Molecule());
            // The Apply/Cancel row is only added when the toolbar is visible, matching the
            // condition used for the north panel.
            if (isToolbarVisible) {
                sketchPanel.add(getButtonHolderPanel(), BorderLayout.SOUTH);
            }
        }
        return sketchPanel;
    }

    private JPanel getButtonHolderPanel() {
        if (buttonHolderPanel == null) {
            buttonHolderPanel = new JPanel();
            buttonHolderPanel.setOpaque(false);
            buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel, BoxLayout.X_AXIS));

            // The buttons are built from shared actions, and the label is set afterwards, so
            // "Apply" and "Cancel" replace whatever name the action carries.
            applyEditButton = new JButton(APPLY_MOLECULE_EDIT_ACTION);
            applyEditButton.setText("Apply");

            cancelEditButton = new JButton(CANCEL_MOLECULE_EDIT_ACTION);
            cancelEditButton.setText("Cancel");

            buttonHolderPanel.add(applyEditButton);
            buttonHolderPanel.add(cancelEditButton);
        }
        return buttonHolderPanel;
    }

    /**
     * @return the northPanel
     */
    private JPanel getNorthPanel() {
        if (northPanel == null) {
            northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());

            northPanel.add(getToolBar(), BorderLayout.NORTH);
            northPanel.add(getTopPanel(), BorderLayout.CENTER);
        }
        return northPanel;
    }

    /**
     * @return the toolBar
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.add(getAddMoleculeButton());
            toolBar.add(getRemoveMoleculeButton());
            toolBar.add(getEditMoleculeButton());
            toolBar.setFloatable(false);
            toolBar.setRollover(true);
            toolBar.setBorder(null);
        }
        return toolBar;
    }

    /**
     * Switches the card to the sketch and disables this component and, through the notifier, the
     * rest of the application until the edit ends. getSketchPanel() must have run first, since
     * sketchPanel is read directly here.
     */
    @Override
    protected void showEditor() {
        ((CardLayout) holderPanel.getLayout()).show(holderPanel, sketchPanel.getName());
        if (isToolbarVisible) {
            getNorthPanel().setVisible(false);
        }
        if (notifier != null) {
            // The old and new values must differ or no event is fired; true to false signals
            // "disable".
            notifier.firePropertyChange("Alchemist_Enable", true, false);
        }
        this.setEnabled(false);
    }

    /**
     * Mirror of showEditor(): returns to the list view, shows the toolbar again and re-enables
     * everything with a false to true event.
     */
    @Override
    protected void hideEditor() {
        ((CardLayout) holderPanel.getLayout()).show(holderPanel, view.getName());
        if (isToolbarVisible) {
            getNorthPanel().setVisible(true);
        }
        if (notifier != null) {
            notifier.firePropertyChange("Alchemist_Enable", false, true);                
        }
        this.setEnabled(true);
    }

    private JButton getAddMoleculeButton() {
        if (addMoleculeButton == null) {
            addMoleculeButton = new JButton(ADD_MOLECULE_ACTION);
            // The tooltip is written onto the shared action, not the button, so every component
            // using ADD_MOLECULE_ACTION gets it.
            ADD_MOLECULE_ACTION.putValue(Action.SHORT_DESCRIPTION, "Add a molecule to the list");
        }
        return addMoleculeButton;
    }

    private JButton getEditMoleculeButton() {
        if (editMoleculeButton == null) {
            editMoleculeButton = new JButton(EDIT_MOLECULE_ACTION);
            EDIT_MOLECULE_ACTION.putValue(Action.SHORT_DESCRIPTION, "Edit the selected molecule");
        }
        return editMoleculeButton;
    }

    private JButton getRemoveMoleculeButton() {
        if (removeMoleculeButton == null) {
            removeMoleculeButton = new JButton(REMOVE_MOLECULE_ACTION);
            REMOVE_MOLECULE_ACTION.putValue(Action.SHORT_DESCRIPTION,"Removes the selected molecule from the list");
        }
        return removeMoleculeButton;
    }


    // =========================================================================
    // = Event handling
    // =========================================================================
    /**
     * Saves the sketch settings and closes the editor.
     */
    @Override
    public void close() {
        // A failed save is ignored so that closing always continues to super.close().
        try {
            sketchUserSettings.save("Save");
        } catch (IOException e) {
        }

        super.close();
    }
}
