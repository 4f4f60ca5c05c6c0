/*
 * Runs a standalone Swing application that shows molecules in a grid editor and loads and saves
 * them as one molecule file. Each nested action reads the application instance from its own
 * "AlchemistApplication_AppInstance" value and calls back into it, and the application passes the
 * call on to the grid editor. A shared property-change notifier carries the editor's
 * "Alchemist_Enable" events, which switch the apply and discard actions against the document, add
 * and grid-size actions. The grid size is chosen in a popup and stored as persistent properties
 * that initialize reads back. Saving writes to a temporary file, copies it over the document path
 * and reloads the grid from the saved file.
 */
package beldetia.alchemist.moleculeeditor;

import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForMarvin;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistTableSizeConfigurerComponent;
import beldetia.license.LicenseHandler;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * MoleculeFileEditorAlchemist class.
 */
public class MoleculeFileEditorAlchemist extends MarvinBasedAlchemistApplication implements AlchemistLaunchable {
    /**
     * Action triggering the add molecule operation of the application.
     */
    public static class AddMoleculeAction extends AbstractAction {
        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "addMolecule";

        private static final long serialVersionUID = 3016950506284985619L;

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // The instance must already be stored under this key by whoever registers the action;
            // if it is missing, getValue returns null and the call throws NullPointerException.
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            app.addMolecule();
        }
    }

    /**
     * Action triggering the edit molecule operation of the application.
     */
    public static class EditMoleculeAction extends AbstractAction {
        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "editMolecule";

        private static final long serialVersionUID = -1317692050311589609L;

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the same application lookup as AddMoleculeAction, so it has the same need for
            // the stored instance.
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            app.editMolecule();
        }
    }

    /**
     * Action triggering the remove molecule operation of the application.
     */
    public static class RemoveMoleculeAction extends AbstractAction {
        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "removeMolecule";

        private static final long serialVersionUID = -1525070555184015680L;

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the same application lookup as AddMoleculeAction.
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            app.removeMolecule();
        }
    }

    /**
     * Action triggering the apply changes operation of the application.
     */
    public static class ApplyChangesAction extends AbstractAction {
        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "applyChanges";

        private static final long serialVersionUID = -6118415171587742295L;

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the same lookup; committing the edit also marks the document as changed.
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            app.applyChanges();
        }
    }

    /**
     * Action triggering the discard changes operation of the application.
     */
    public static class DiscardChangesAction extends AbstractAction {
        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "discardChanges";

        private static final long serialVersionUID = 6754981040160223782L;

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the same lookup; discarding leaves the document's changed flag as it is.
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            app.discardChanges();
        }
    }

    /**
     * Action triggering the set grid size operation of the application.
     */
    public static class SetGridSizeAction extends AbstractAction {
        private static final long serialVersionUID = 2273241870765561241L;

        /** Action id used for placing the action in menus. */
        public static final String ACTION_ID = "setGridSize";

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
            // The event is passed on because setGridSize anchors the popup to e.getSource(), which
            // must be a JComponent.
            app.setGridSize(e);
        }
    }

    /**
     * These keys store the grid's column and row counts as persistent properties: the configurer
     * listener writes them and initialize reads them back.
     */
    private static final String PROPERTY_KEY_COLUMN_COUNT = "AlchemistMoleculeFileEditor_ColumnCount";
    private static final String PROPERTY_KEY_ROW_COUNT = "AlchemistMoleculeFileEditor_RowCount";
    /**
     * This relative path is resolved to a file by DotfileUtil in getPropertyFilePath.
     */
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.moleculefileeditor";
    /**
     * These classpath resource names for the menu definition and its texts are passed to
     * setMenuResources in initialize.
     */
    private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuConfiguration.xml";
    private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuProperties";
    /**
     * getToolBar passes this id to getToolbar.
     */
    private static final String DEFAULT_TOOLBAR = "mainToolBar";

    /**
     * Sets up the license environment and the look and feel, then shows the application.
     */
    public static void createAndShowGUI() {
        // The license environment and the look and feel are set before the application object, and
        // so its frame, is created.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        MoleculeFileEditorAlchemist.setLookAndFeel();
        final MoleculeFileEditorAlchemist app = new MoleculeFileEditorAlchemist();
        app.show();
    }

    /**
     * Entry point.
     */
    public static void main(final String[] args) {
        // invokeLater builds and shows the GUI on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MoleculeFileEditorAlchemist.createAndShowGUI();
            }
        });
    }

    /**
     * The title is built once, at class load, and includes the version reported by VersionInfo.
     */
    private static final String APP_TITLE = "Alchemist Molecule File Editor " + VersionInfo.getVersion();

    /**
     * The panel, editor, toolbar, configurer and popup are created on first use by their getters;
     * the notifier is created in initialize.
     */
    private JPanel mainPanel = null;
    private AlchemistMoleculeEditor editor = null;
    /**
     * The application and the grid editor share this notifier, and it carries the
     * "Alchemist_Enable" property events.
     */
    private SwingPropertyChangeSupport notifier = null;
    private JToolBar toolBar = null;

    private AlchemistTableSizeConfigurerComponent tableSizeConfigurer = null;
    private JPopupMenu configurerPopupMenu = null;

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#getDefaultWindowSize()
     */
    @Override
    protected Dimension getDefaultWindowSize() {
        return new Dimension(800, 600);
    }

    /**
     * Constructor.
     */
    public MoleculeFileEditorAlchemist() {
        super(MoleculeFileEditorAlchemist.APP_TITLE);
        // initialize runs after the superclass constructor has set up the frame and state that it
        // uses.
        this.initialize();
    }

    /**
     * Basic initialization method.
     * 
     */
    private void initialize() {
        this.setDocumentPathInFrameTitle(true);
        this.setMenuResources(MoleculeFileEditorAlchemist.MENU_CONFIGURATION_PATH,
                MoleculeFileEditorAlchemist.MENU_BUNDLE_BASENAME, new DefaultActionConfigurer(this));
        fileChooser = new AlchemistFileChooserForMarvin(true);

        // The notifier must exist before getEditor is first reached through getMainPanel below,
        // because the editor is built with it and registers a listener on it.
        this.notifier = new SwingPropertyChangeSupport(this);
        // This listener enables apply and discard when the new value is false and disables them
        // when it is true; for example, an event carrying false enables both actions.
        this.notifier.addPropertyChangeListener("Alchemist_Enable", new PropertyChangeListener() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
             * )
             */
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Any new value that is not a Boolean, null included, is ignored here.
                if (evt.getNewValue() instanceof Boolean) {
                    final boolean value = ((Boolean) evt.getNewValue()).booleanValue();
                    MoleculeFileEditorAlchemist.this.setActionEnabled(ApplyChangesAction.ACTION_ID, !value);
                    MoleculeFileEditorAlchemist.this.setActionEnabled(DiscardChangesAction.ACTION_ID, !value);
                }
            }
        });

        this.getContentPane().setLayout(new BorderLayout());
        // getMainPanel calls getEditor, which creates the grid editor and attaches its selection
        // and notifier listeners.
        this.getContentPane().add(this.getMainPanel(), BorderLayout.CENTER);
        this.getContentPane().add(this.getToolBar(), BorderLayout.NORTH);

        // The frame starts with "Untitled" as the document name.
        this.getApplicationFrame().setTitle(MoleculeFileEditorAlchemist.APP_TITLE + " - " + "Untitled");

        // The stored values are cast to Integer, so a property of any other type throws
        // ClassCastException; a missing key leaves the counts the editor was constructed with.
        final Integer colCount = (Integer) this.getApplicationState().getProperty(
                MoleculeFileEditorAlchemist.PROPERTY_KEY_COLUMN_COUNT);
        final Integer rowCount = (Integer) this.getApplicationState().getProperty(
                MoleculeFileEditorAlchemist.PROPERTY_KEY_ROW_COUNT);
        if (colCount != null) {
            this.getEditor().setColCount(colCount);
        }
        if (rowCount != null) {
            this.getEditor().setRowCount(rowCount);
        }
    }

    /**
     * Returns the main toolbar, creating it on first use.
     * 
     * @return the toolbar, or null if none is configured
     */

    private JToolBar getToolBar() {
        // A null result is not cached, so each call tries getToolbar again until one is
        // configured.
        if (this.toolBar == null) {
            this.toolBar = this.getToolbar(MoleculeFileEditorAlchemist.DEFAULT_TOOLBAR);
            if (this.toolBar != null) {
                this.toolBar.setFloatable(false);
            }
        }
        return this.toolBar;
    }

    /**
     * Builds the grid editor on first use with the shared notifier. Apply and discard start
     * disabled, and edit and remove follow whether a non-empty cell is selected.
     */
    protected AlchemistMoleculeEditor getEditor() {
        if (this.editor == null) {
            this.editor = new AlchemistMoleculeEditor(3, 1, false, this.notifier);
            this.setActionEnabled(ApplyChangesAction.ACTION_ID, false);
            this.setActionEnabled(DiscardChangesAction.ACTION_ID, false);
            // This second listener on the same property switches the document-level actions
            // through setActionsEditMode; it casts without a check, so it assumes a Boolean new
            // value.
            this.notifier.addPropertyChangeListener("Alchemist_Enable", new PropertyChangeListener() {
                /*
                 * (non-Javadoc)
                 * 
                 * @see
                 * java.beans.PropertyChangeListener#propertyChange(java.beans
                 * .PropertyChangeEvent)
                 */
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    MoleculeFileEditorAlchemist.this.setActionsEditMode(!((Boolean) evt.getNewValue()).booleanValue());
                }
            });
            this.editor.addListSelectionListerer(new ListSelectionListener() {
                /*
                 * (non-Javadoc)
                 * 
                 * @see
                 * javax.swing.event.ListSelectionListener#valueChanged(javax
                 * .swing.event.ListSelectionEvent)
                 */
                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    // Events that are still adjusting are skipped, so the actions are updated once
                    // for each completed selection change.
                    if (!e.getValueIsAdjusting()) {
                        MoleculeFileEditorAlchemist.this.setActionEnabled(EditMoleculeAction.ACTION_ID,
                                MoleculeFileEditorAlchemist.this.editor.isNonEmptyCellSelected());
                        MoleculeFileEditorAlchemist.this.setActionEnabled(RemoveMoleculeAction.ACTION_ID,
                                MoleculeFileEditorAlchemist.this.editor.isNonEmptyCellSelected());
                    }
                }
            });
            // No selection event has fired yet, so the edit and remove actions are synced once
            // here to the starting selection.
            this.setActionEnabled(EditMoleculeAction.ACTION_ID, this.editor.isNonEmptyCellSelected());
            this.setActionEnabled(RemoveMoleculeAction.ACTION_ID, this.editor.isNonEmptyCellSelected());
        }
        return this.editor;
    }

    private JPanel getMainPanel() {
        if (this.mainPanel == null) {
            this.mainPanel = new JPanel();
            this.mainPanel.setLayout(new BorderLayout());
            // The panel holds only the grid editor, which fills it through BorderLayout.CENTER.
            this.mainPanel.add(this.getEditor(), BorderLayout.CENTER);
        }
        return this.mainPanel;
    }

    protected AlchemistTableSizeConfigurerComponent getTableSizeConfigurer() {
        if (this.tableSizeConfigurer == null) {
            // This listener acts only while the popup is visible. It hides the popup, applies only
            // the counts that differ from the editor's counts, and then stores the editor's
            // resulting counts. For example, with the editor at 3 columns and the configurer at 5,
            // setColCount(5) is called, an equal row count is left alone, and both counts are
            // stored.
            final ActionListener listener = new ActionListener() {
                /*
                 * (non-Javadoc)
                 * 
                 * @see
                 * java.awt.event.ActionListener#actionPerformed(java.awt.event
                 * .ActionEvent)
                 */
                @Override
                public void actionPerformed(final ActionEvent e) {
                    if ((MoleculeFileEditorAlchemist.this.getConfigurerPopupMenu() != null)
                            && MoleculeFileEditorAlchemist.this.getConfigurerPopupMenu().isVisible()) {
                        MoleculeFileEditorAlchemist.this.getConfigurerPopupMenu().setVisible(false);
                        if (MoleculeFileEditorAlchemist.this.getEditor().getColCount() != MoleculeFileEditorAlchemist.this
                                .getTableSizeConfigurer().getCurrentColCount()) {
                            MoleculeFileEditorAlchemist.this.getEditor().setColCount(
                                    MoleculeFileEditorAlchemist.this.getTableSizeConfigurer().getCurrentColCount());
                        }
                        if (MoleculeFileEditorAlchemist.this.getEditor().getRowCount() != MoleculeFileEditorAlchemist.this
                                .getTableSizeConfigurer().getCurrentRowCount()) {
                            MoleculeFileEditorAlchemist.this.getEditor().setRowCount(
                                    MoleculeFileEditorAlchemist.this.getTableSizeConfigurer().getCurrentRowCount());
                        }
                        MoleculeFileEditorAlchemist.this.getApplicationState().setPersistentProperty(
                                MoleculeFileEditorAlchemist.PROPERTY_KEY_COLUMN_COUNT,
                                MoleculeFileEditorAlchemist.this.getEditor().getColCount());
                        MoleculeFileEditorAlchemist.this.getApplicationState().setPersistentProperty(
                                MoleculeFileEditorAlchemist.PROPERTY_KEY_ROW_COUNT,
                                MoleculeFileEditorAlchemist.this.getEditor().getRowCount());
                    }
                }
            };
            // The argument order is current rows, current columns, maximum rows, maximum columns,
            // all read from the editor.
            this.tableSizeConfigurer = new AlchemistTableSizeConfigurerComponent(listener, this.getEditor()
                    .getRowCount(), this.getEditor().getColCount(), this.getEditor().getMaxRowCount(), this.getEditor()
                    .getMaxColCount());
        }
        return this.tableSizeConfigurer;
    }

    /**
     * Creates the popup on first use, holding the table size configurer, which
     * getTableSizeConfigurer creates if it does not exist yet.
     */
    protected JPopupMenu getConfigurerPopupMenu() {
        if (this.configurerPopupMenu == null) {
            this.configurerPopupMenu = new JPopupMenu();
            this.configurerPopupMenu.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            this.configurerPopupMenu.add(this.getTableSizeConfigurer());
        }
        return this.configurerPopupMenu;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#getOpenFileChooserTitle
     * ()
     */
    @Override
    protected String getOpenFileChooserTitle() {
        return "Open Molecule File";
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.alchemist.AlchemistApplication#getPropertyFilePath()
     */
    @Override
    protected String getPropertyFilePath() {
        // The persistent property file path is the absolute path of the dotfile resolved from
        // PERSISTENT_PROPERTY_PATH.
        return DotfileUtil.getDotFile(MoleculeFileEditorAlchemist.PERSISTENT_PROPERTY_PATH).getAbsolutePath();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#getSaveFileChooserTitle
     * ()
     */
    @Override
    protected String getSaveFileChooserTitle() {
        return "Save Molecule File";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#newDocumentActionHandler
     * ()
     */
    @Override
    protected void newDocumentActionHandler() {
        // The superclass handling runs first, and then the grid is emptied; this uses the editor
        // field, which initialize has already filled through getMainPanel.
        super.newDocumentActionHandler();
        this.editor.clear();
        this.refreshDocumentHeader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#openDocumentActionHandler
     * (java.lang.String)
     */
    @Override
    protected void openDocumentActionHandler(final String path) {
        super.openDocumentActionHandler(path);
        // The grid is filled from the file at the path that was opened, after the superclass has
        // handled that path.
        this.editor.importMolecules(path);
        this.refreshDocumentHeader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.MarvinBasedAlchemistApplication#saveDocumentActionHandler
     * ()
     */
    @Override
    protected void saveDocumentActionHandler() {
        // Writes the grid to a temporary file in the document format, empties the grid, copies the
        // file to the document path and rebuilds the grid from that path. On success the grid
        // shows what was written to disk, and the scroll position saved before the write is put
        // back.
        super.saveDocumentActionHandler();
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("moleculefileeditor", ".tmp");
            // deleteOnExit removes the temporary file later if the explicit delete after the copy
            // is never reached.
            tmpFile.deleteOnExit();
            final int position = this.editor.getScrollPosition();
            this.editor.writeToFile(tmpFile, this.getDocumentFormat());
            this.editor.clear();
            final FileInputStream istream = new FileInputStream(tmpFile);
            final FileChannel input = istream.getChannel();
            // Opening the output stream truncates any existing file at the document path before
            // the copy.
            final FileOutputStream ostream = new FileOutputStream(this.getDocumentPath());
            final FileChannel output = ostream.getChannel();
            // A single transferTo call copies the file; the channels and streams are closed only
            // on success, and an IOException skips the reload from the document path.
            input.transferTo(0, input.size(), output);
            input.close();
            output.close();
            ostream.flush();
            istream.close();
            ostream.close();
            tmpFile.delete();
            this.editor.importMolecules(this.getDocumentPath());
            this.editor.setScrollPosition(position);
        } catch (final IOException e1) {
            // The grid is filled again from the temporary file, and the document stays unsaved.
            if (tmpFile != null) this.editor.importMolecules(tmpFile.getPath());
            this.setDocumentChanged(true);
            AlchemistErrorDialog.showError(this.getApplicationFrame(), "Save Failed", e1);
        }
        // The document header is refreshed after both success and failure.
        this.refreshDocumentHeader();
    }

    /**
     * When value is true, the document, add and grid-size actions are disabled, together with edit
     * and remove. When value is false, these actions are enabled again, but edit and remove are
     * enabled only if a non-empty cell is selected.
     */
    protected void setActionsEditMode(final boolean value) {
        this.setActionEnabled("newDocument", !value);
        this.setActionEnabled("openDocument", !value);
        this.setActionEnabled("saveDocument", !value);
        this.setActionEnabled("saveDocumentAs", !value);

        this.setActionEnabled(AddMoleculeAction.ACTION_ID, !value);
        this.setActionEnabled(SetGridSizeAction.ACTION_ID, !value);

        this.setActionEnabled(EditMoleculeAction.ACTION_ID, !value && this.editor.isNonEmptyCellSelected());
        this.setActionEnabled(RemoveMoleculeAction.ACTION_ID, !value && this.editor.isNonEmptyCellSelected());
    }

    protected void addMolecule() {
        this.editor.addMolecule();
    }

    protected void editMolecule() {
        this.editor.editMolecule();
    }

    protected void removeMolecule() {
        this.editor.removeMolecule();
    }

    protected void applyChanges() {
        // The document is marked as changed before the editor commits its pending edit.
        this.setDocumentChanged(true);
        this.editor.applyChanges();
    }

    protected void discardChanges() {
        // Only the editor's pending edit is dropped; the document's changed flag is left as it is.
        this.editor.cancelChanges();
    }

    protected void setGridSize(final ActionEvent e) {
        // The popup opens just below the source component, at x 0 and y equal to its height; for a
        // button 24 pixels high, the popup is placed at (0, 24) relative to the button.
        final Rectangle bounds = ((JComponent) e.getSource()).getBounds();
        // The configurer is synced to the editor's current counts before each show, so it never
        // shows values left from an earlier, cancelled popup.
        this.getTableSizeConfigurer().setCurrentColCount(this.getEditor().getColCount());
        this.getTableSizeConfigurer().setCurrentRowCount(this.getEditor().getRowCount());
        this.getConfigurerPopupMenu().show((JComponent) e.getSource(), 0, bounds.height);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.AlchemistLaunchable#launch()
     */
    @Override
    public void launch() {
        // main ignores its arguments, so null is passed, and the GUI is built on the event
        // dispatch thread.
        MoleculeFileEditorAlchemist.main(null);
    }
}
