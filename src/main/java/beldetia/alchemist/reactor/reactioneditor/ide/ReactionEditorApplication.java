/*
 * Builds a Swing desktop editor for reaction schemas, each held as a Molecule, and the example
 * structures stored inside each schema. The reaction table from ComponentFactory is the hub: its
 * selected row is the current schema, the example list is serialized in mrv format into that
 * schema's "EXAMPLE" property, and the save handler writes every table row to the document file
 * with MolExporter. Structure edits share one MSketchPane in a lazily built inner dialog; client
 * properties on the sketch record schema versus example and add versus edit, and Accept publishes
 * the result as a property change for listeners to apply. Property tables keep a trailing blank
 * row for adding entries, so their move-down bounds use rowCount-2. Opening an editor disables the
 * frame, and the sketch dialog's Accept and Cancel actions re-enable it.
 */
package beldetia.alchemist.reactor.reactioneditor.ide;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistContainer;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.transition.AlchemistFadeScrollPane;
import beldetia.alchemist.utils.transition.AlchemistTransitionPanel;
import beldetia.alchemist.utils.transition.AlchemistTransitionUtils;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * This is the core of the Reaction Editor GUI application.
 *
 */
public class ReactionEditorApplication extends MarvinBasedAlchemistApplication {
    /**
     * Property key identifying the selected schema.
     */
    public static final String PROPERTY_KEY_SELECTED_SCHEMA = "SelectedSchema";

    /**
     * Property key identifying the selected example.
     */
    public static final String PROPERTY_KEY_SELECTED_EXAMPLE = "SelectedExample";

    /**
     * Property key for schema molecule changes in the editor.
     */
    public static final String PROPERTY_KEY_SCHEMA_STRUCTURE = "ReactionEditorApplication_SchemaStructure";

    /**
     * Property key for example molecule changes.
     */
    public static final String PROPERTY_KEY_EXAMPLE_STRUCTURE = "ReactionEditorApplication_ExampleStructure";

    /**
     * Internal property key for property editor components.
     */
    static final String PROPERTY_KEY_PROPERTY_EDITOR_CONTENT = "ReactionEditorApplication_PropertyEditorContent";

    /**
     * Internal property key for sketch window components.
     */
    static final String PROPERTY_KEY_SKETCH_CONTENT = "ReactionEditorApplication_SkecthContent";

    /**
     * Property key used to identify whether an item is added or modified.
     */
    static final String PROPERTY_KEY_SKETCH_MODE = "ReactionEditorApplication_SkecthMode";

    /**
     * Property value used to identify schema content in the editor.
     */
    static final String PROPERTY_VALUE_SCHEMA = "Schema";

    /**
     * Property value used to identify example content in the editor.
     */
    static final String PROPERTY_VALUE_EXAMPLE = "Example";

    /**
     * Property value used to identify an edit action.
     */
    static final String PROPERTY_VALUE_EDIT = "Edit";

    /**
     * Property value used to identify an add action.
     */
    static final String PROPERTY_VALUE_ADD = "Add";

    /**
     * Settings for the shared sketch pane, kept in their own properties file;
     * exitProgramActionHandler saves them with the comment "Exit" and the constructor sets their
     * checker config file name.
     */
    private final UserSettings sketchUserSettings = new UserSettings(
            "ReactionEditorApplication_Marvin.properties");

    /**
     * Used to display and edit schemas and examples in a MSketchPane.
     */
    protected final MSketchPane sketch = new MSketchPane(sketchUserSettings);

    /**
     * The sketch window.
     */
    protected AlchemistInnerDialog sketchDialog = null;

    /**
     * The property editor window.
     */
    protected PropertyEditorDialog propertyEditorDialog = null;

    /**
     * Swaps the schema toolbar with the reaction table's header on mouse over; stays null until
     * initializeUI runs, which the constructor always does, so the effect methods below rely on
     * construction having finished.
     */
    private AlchemistTransitionPanel schemaToolbarFadePanel = null;

    /**
     * Constructor.
     */
    public ReactionEditorApplication() {
        // The window title is "Reaction Editor" followed by the version string, and the content
        // pane is an AlchemistContainer, which initializeUI casts back to set the west side
        // resizable.
        super("Reaction Editor "+VersionInfo.getVersion(),
                AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"),
                new AlchemistContainer()
        );

        // Field initializers run after super() returns, so the sketch pane has already been built
        // from these settings when the checker config file name is set here.
        sketchUserSettings.setCheckerConfigFileName("ReactionEditorApplication_MarvinSketch_checkerconfig.xml");
        // Set before initializeUI, which fetches named toolbars and actions such as
        // "schemaToolbar" and "addSchema" from getGuiModule().
        this.setMenuResources("beldetia/alchemist/reactor/reactioneditor/ide/resources/menu.xml");
        setDocumentPathInFrameTitle(true);
        initializeUI();
    }

    /**
     * Puts the reaction table in the WEST slot, replaces its header with a fading toolbar panel,
     * reacts to the "DataIsLoading" property, then builds the schema page, the example page and
     * the property editor dialog.
     */
    private void initializeUI(){
        ((AlchemistContainer)getContentPane()).setWestResizable(true);

        JPanel schemaTableHolder = new JPanel(new BorderLayout());
        final JTable reactionTable = ComponentFactory.getReactionTable(this);
        JScrollPane westScroll = new JScrollPane(reactionTable);
        westScroll.getViewport().setBackground(Color.WHITE);
        westScroll.setPreferredSize(new Dimension(200,400));
        westScroll.setMinimumSize(new Dimension(200,400));
        schemaTableHolder.add(westScroll);
        getContentPane().add(schemaTableHolder, BorderLayout.WEST);

        // The transition panel alternates between the schema toolbar and the table header it is
        // given; the header is then detached from the table so the scroll pane does not show it a
        // second time, leaving the NORTH panel as its only place.
        this.schemaToolbarFadePanel =
                new AlchemistTransitionPanel(getGuiModule().getToolBar("schemaToolbar"), reactionTable.getTableHeader());
        reactionTable.setTableHeader(null);
        AlchemistTransitionUtils.transitionOnMouseOver(this.schemaToolbarFadePanel, schemaTableHolder);
        this.schemaToolbarFadePanel.setBackground(Color.WHITE);
        schemaTableHolder.add(schemaToolbarFadePanel, BorderLayout.NORTH);

        // True disables the content and false re-enables it; values that are not Boolean are
        // ignored. Both branches defer through invokeLater, so the property may be fired from any
        // thread and the Swing work still runs on the event dispatch thread.
        addPropertyChangeListener("DataIsLoading", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt.getNewValue() instanceof Boolean) {
                    Boolean value = (Boolean)evt.getNewValue();
                    if(value) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                disableContent(true);
                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                enableContent();
                                JTable table = ComponentFactory.getReactionTable(ReactionEditorApplication.this);
                                // Selects the first schema after loading so the pages show content
                                // at once; an empty table is left with no selection.
                                if(table.getRowCount()>0) {
                                    table.getSelectionModel().setSelectionInterval(0, 0);
                                }
                            }
                        });
                    }
                }
            }
        });
        initSchemaPage();
        initExamplePage();
        // Called only to build, pack, register and hide the property editor dialog up front; the
        // return value is not used here.
        getPropertyEditorDialog();
    }

    /**
     * Splits the schema page into the schema canvas on the left and the schema property table on
     * the right, and keeps the schema actions in step with the table selection.
     */
    private void initSchemaPage(){
        JSplitPane schemaPage =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 1.0 gives all extra width to the canvas side, so the property table
        // keeps its size when the window grows.
        schemaPage.setResizeWeight(1.0);
        schemaPage.setName("Scheme");
        JPanel schemaParent = new JPanel(new BorderLayout());
        schemaParent.add(ComponentFactory.getSchemaCanvas(this), BorderLayout.CENTER);
        final JTable schemaTable = ComponentFactory.getReactionTable(this);
        // Recomputed only once a selection change settles. With 5 rows and row 0 selected, remove
        // and move-down are enabled and move-up is disabled; with row 4 selected, move-down is
        // disabled because 4 is not below 5-1.
        schemaTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if(!e.getValueIsAdjusting()) {
                    getGuiModule().getActions().getAction("removeSchema")
                            .setEnabled(schemaTable.getSelectedRow()!=-1);
                    getGuiModule().getActions().getAction("moveSchemaUpwards")
                            .setEnabled(schemaTable.getSelectedRow()>0);
                    getGuiModule().getActions().getAction("moveSchemaDownwards")
                            .setEnabled(schemaTable.getSelectedRow()>-1
                                    && schemaTable.getSelectedRow()<schemaTable.getRowCount()-1);
                }
            }
        });
        JTable schemaPropertyTable = ComponentFactory.getSchemaPropertyEditorTable(this);
        JScrollPane schemaPropertyScroll = new JScrollPane(schemaPropertyTable);
        schemaPropertyScroll.setPreferredSize(new Dimension(200,400));
        schemaPropertyScroll.setMinimumSize(new Dimension(200,400));
        schemaPropertyScroll.getViewport().setBackground(Color.WHITE);
        JPanel schemaPropertyPanel = new JPanel(new BorderLayout());
        AlchemistTransitionPanel schemaPropertyTableHeader =
                new AlchemistTransitionPanel(getGuiModule().getToolBar("schemaPropertyToolbar"),
                        schemaPropertyTable.getTableHeader());
        AlchemistTransitionUtils.transitionOnMouseOver(schemaPropertyTableHeader, schemaPropertyPanel);
        schemaPropertyTable.setTableHeader(null);
        schemaPropertyPanel.add(schemaPropertyTableHeader, BorderLayout.NORTH);
        schemaPropertyPanel.add(schemaPropertyScroll, BorderLayout.CENTER);
        schemaPage.setLeftComponent(schemaParent);
        schemaPage.setRightComponent(schemaPropertyPanel);
        schemaPage.setDividerLocation(.75);
        getContentPane().add(schemaPage, BorderLayout.CENTER);

        // Initial action states, matching what the selection listener would compute. Schema
        // property move-down stops one row earlier than the schema table because the property
        // table's last row is the blank placeholder: with 3 rows (2 real plus the placeholder)
        // only row 0 can move down, since 0 < 3-2.
        getGuiModule().getActions().getAction("addSchema").setEnabled(true);
        getGuiModule().getActions().getAction("removeSchema").setEnabled(schemaTable.getSelectedRow() != -1);
        getGuiModule().getActions().getAction("moveSchemaUpwards").setEnabled(schemaTable.getSelectedRow() > 0);
        getGuiModule().getActions().getAction("moveSchemaDownwards").setEnabled(
                schemaTable.getSelectedRow() > -1 && schemaTable.getSelectedRow() < schemaTable.getRowCount() - 1);
        getGuiModule().getActions().getAction("addSchemaProperty").setEnabled(schemaTable.getSelectedRow() != -1);
        getGuiModule().getActions().getAction("removeSchemaProperty").setEnabled(schemaPropertyTable.getSelectedRow() != -1);
        getGuiModule().getActions().getAction("moveSchemaPropertyUpwards").setEnabled(schemaPropertyTable.getSelectedRow() > 0);
        getGuiModule().getActions().getAction("moveSchemaPropertyDownwards").setEnabled(
                schemaPropertyTable.getSelectedRow() > -1 && schemaPropertyTable.getSelectedRow() < schemaPropertyTable.getRowCount() - 2);
    }

    /**
     * Builds the example page: the example list in a fading scroll pane with its toolbar on the
     * left and the example property table on the right. Scrolling the list pages through examples
     * and selects whichever one reaches the top.
     */
    private void initExamplePage(){
        JSplitPane examplePage =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        examplePage.setResizeWeight(1.0);
        examplePage.setName("Examples");
        final JList exampleList = ComponentFactory.getExampleList(this);
        JPanel exampleParent = new JPanel(new BorderLayout());
        final AlchemistFadeScrollPane exampleListScroll =
                new AlchemistFadeScrollPane(exampleList,20,31);
        exampleListScroll.getViewport().setBackground(Color.WHITE);
        exampleListScroll.setBorder(null);
        // Whenever the scroll pane resizes, the unit and block increments are set to the visible
        // height, so each scroll step moves by one whole view.
        exampleListScroll.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                Rectangle rect = exampleList.getVisibleRect();
                exampleList.setSize((int)(rect.getWidth()-rect.getX()),exampleList.getHeight());
                exampleListScroll.getVerticalScrollBar().setUnitIncrement((int)rect.getHeight());
                exampleListScroll.getVerticalScrollBar().setBlockIncrement((int)rect.getHeight());
            }
        });
        // Turns scrolling into selection. An empty list (first visible index -1) is ignored. A
        // "PendingSelectionIndex" client property, when present, is used once in place of the
        // scroll position and then cleared. The selection is set only when it differs, which
        // avoids firing another selection event for the same index.
        exampleListScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e){
                int index = exampleList.getFirstVisibleIndex();
                if(index==-1){
                    return;
                }
                if(exampleList.getClientProperty("PendingSelectionIndex")!=null){
                    index = (Integer)exampleList.getClientProperty("PendingSelectionIndex");
                    exampleList.putClientProperty("PendingSelectionIndex",null);
                }
                if(exampleList.getSelectedIndex()!=index){
                    exampleList.setSelectedIndex(index);
                }
                exampleList.ensureIndexIsVisible(index);
            }
        });
        AlchemistTransitionPanel exampleToolbarFadePanel =
                new AlchemistTransitionPanel(getGuiModule().getToolBar("exampleToolbar"));
        // The list scroll pane and the example toolbar both fade in when the mouse is over the
        // shared parent panel.
        AlchemistTransitionUtils.transitionOnMouseOver(exampleListScroll, exampleParent);
        AlchemistTransitionUtils.transitionOnMouseOver(exampleToolbarFadePanel, exampleParent);
        exampleToolbarFadePanel.setBackground(Color.WHITE);
        exampleList.setBorder(null);
        exampleParent.add(exampleToolbarFadePanel, BorderLayout.NORTH);
        exampleParent.add(exampleListScroll, BorderLayout.CENTER);
        examplePage.setLeftComponent(exampleParent);

        JTable examplePropertyTable = ComponentFactory.getExamplePropertyEditorTable(this);
        JScrollPane examplePropertyScroll = new JScrollPane(examplePropertyTable);
        examplePropertyScroll.setPreferredSize(new Dimension(200,400));
        examplePropertyScroll.setMinimumSize(new Dimension(200,400));
        examplePropertyScroll.getViewport().setBackground(Color.WHITE);
        JPanel examplePropertyPanel = new JPanel(new BorderLayout());
        AlchemistTransitionPanel examplePropertyTableHeader =
                new AlchemistTransitionPanel(getGuiModule().getToolBar("examplePropertyToolbar"),
                        examplePropertyTable.getTableHeader());
        AlchemistTransitionUtils.transitionOnMouseOver(examplePropertyTableHeader, examplePropertyPanel);
        examplePropertyTable.setTableHeader(null);
        examplePropertyPanel.add(examplePropertyTableHeader, BorderLayout.NORTH);
        examplePropertyPanel.add(examplePropertyScroll, BorderLayout.CENTER);
        examplePage.setRightComponent(examplePropertyPanel);

        getContentPane().add(examplePage, BorderLayout.CENTER);

        // Initial states only: adding an example depends on a schema being selected in the
        // reaction table, while the remaining example actions are computed from the example list
        // selection at this moment.
        getGuiModule().getActions().getAction("addExample")
                .setEnabled(ComponentFactory.getReactionTable(this).getSelectedRow()!=-1);
        getGuiModule().getActions().getAction("removeExample")
                .setEnabled(exampleList.getSelectedIndex()!=-1);
        getGuiModule().getActions().getAction("moveExampleUpwards")
                .setEnabled(exampleList.getSelectedIndex()>0);
        getGuiModule().getActions().getAction("moveExampleDownwards")
                .setEnabled(exampleList.getSelectedIndex()>-1
                        &&exampleList.getSelectedIndex()<exampleList.getModel().getSize()-1);
        getGuiModule().getActions().getAction("addExampleProperty")
                .setEnabled(exampleList.getSelectedIndex()!=-1);
        getGuiModule().getActions().getAction("removeExampleProperty")
                .setEnabled(exampleList.getSelectedIndex()!=-1);
        getGuiModule().getActions().getAction("moveExamplePropertyUpwards")
                .setEnabled(exampleList.getSelectedIndex()>0);
        getGuiModule().getActions().getAction("moveExamplePropertyDownwards")
                .setEnabled(exampleList.getSelectedIndex()>-1
                        &&exampleList.getSelectedIndex()<exampleList.getModel().getSize()-2);
    }

    /**
     * Opens the sketch window for editing the selected schema.
     */
    public void editSelectedSchema(){
        // Disables the frame until the sketch dialog's Accept or Cancel re-enables it. With no
        // schema selected the sketch starts from an empty Molecule in Add mode; otherwise it
        // starts from cloneMolecule() of the selection in Edit mode. Accept later sends
        // sketch.getMol(), not the selected table object, as the new value.
        setEnabled(false);
        sketch.setMol(getSelectedSchema()==null ? new Molecule() : getSelectedSchema().cloneMolecule());
        sketch.putClientProperty(PROPERTY_KEY_SKETCH_MODE,
                getSelectedSchema()==null ? PROPERTY_VALUE_ADD : PROPERTY_VALUE_EDIT);
        sketch.putClientProperty(PROPERTY_KEY_SKETCH_CONTENT, PROPERTY_VALUE_SCHEMA);
        getSketchDialog().setText("Edit Schema");
        getSketchDialog().setVisible(true);
    }

    /**
     * Mirrors editSelectedSchema for the example list, marking the sketch content as an example so
     * Accept fires the example structure property.
     */
    void editSelectedExample(){
        setEnabled(false);
        sketch.setMol(getSelectedExample()==null ? new Molecule() : getSelectedExample().cloneMolecule());
        sketch.putClientProperty(PROPERTY_KEY_SKETCH_MODE,
                getSelectedExample()==null ? PROPERTY_VALUE_ADD : PROPERTY_VALUE_EDIT);
        sketch.putClientProperty(PROPERTY_KEY_SKETCH_CONTENT, PROPERTY_VALUE_EXAMPLE);
        getSketchDialog().setText("Edit Example");
        getSketchDialog().setVisible(true);
    }

    /**
     * Adds a new example. Opens the sketch window.
     */
    public void addExample(){
        // Only acts while a schema is selected, because examples are stored on the selected
        // schema's "EXAMPLE" property; always opens in Add mode with an empty molecule.
        if(getSelectedSchema()!=null){
            setEnabled(false);
            sketch.setMol(new Molecule());
            sketch.putClientProperty(PROPERTY_KEY_SKETCH_MODE, PROPERTY_VALUE_ADD);
            sketch.putClientProperty(PROPERTY_KEY_SKETCH_CONTENT, PROPERTY_VALUE_EXAMPLE);
            getSketchDialog().setText("Edit Example");
            getSketchDialog().setVisible(true);
        }
    }

    /**
     * Removes the selected example.
     */
    public void removeExample(){
        // Requires the list model to be a DefaultListModel. After removal, the first visible item
        // becomes selected, then the remaining examples are written back to the schema.
        JList list = ComponentFactory.getExampleList(this);
        if(list.getSelectedIndex()!=-1) {
            ((DefaultListModel)list.getModel()).remove(list.getSelectedIndex());
            list.setSelectedIndex(list.getFirstVisibleIndex());
            saveExampleData();
        }
    }

    /**
     * Moves the selected example upwards.
     */
    public void moveExampleUpwards(){
        JList list = ComponentFactory.getExampleList(this);
        // After the item above is removed, the list selection moves up by one with the selected
        // item, so inserting at selection+1 puts the removed item just below it: A,B,C with B
        // selected becomes B,A,C with B still selected.
        if(list.getSelectedIndex()>0) {
            Object prevItem = ((DefaultListModel)list.getModel()).remove(list.getSelectedIndex()-1);
            ((DefaultListModel)list.getModel()).add(list.getSelectedIndex()+1, prevItem);
            list.ensureIndexIsVisible(list.getSelectedIndex());
            saveExampleData();
        }
    }

    /**
     * Moves the selected example downwards.
     */
    public void moveExampleDownwards(){
        JList list = ComponentFactory.getExampleList(this);
        // Acts only when the selected example has an item below it; the swap is then written back
        // to the schema through saveExampleData.
        if(list.getSelectedIndex()>-1 && list.getSelectedIndex()<list.getModel().getSize()-1) {
            Object nextItem = ((DefaultListModel)list.getModel()).remove(list.getSelectedIndex()+1);
            ((DefaultListModel)list.getModel()).add(list.getSelectedIndex(), nextItem);
            list.setSelectedIndex(list.getSelectedIndex()+1);
            list.ensureIndexIsVisible(list.getSelectedIndex());
            saveExampleData();
        }
    }

    /**
     * Adds a new schema.
     */
    public void addSchema(){
        // The new schema is named "New Reaction". With nothing selected it is appended and
        // selected; otherwise it is inserted at the selected row. The table moves its selection
        // down past the insert, so selecting getSelectedRow()-1 picks the new row: with row 2
        // selected, the new schema goes in at row 2, the old one moves to row 3, and row 2 is
        // selected.
        JTable table = ComponentFactory.getReactionTable(this);
        Molecule newSchema = new Molecule();
        newSchema.setProperty("NAME", "New Reaction");
        if(table.getSelectedRow() == -1) {
            ((DefaultTableModel)table.getModel()).addRow(new Object[]{newSchema});
            table.getSelectionModel().setSelectionInterval(table.getRowCount()-1,table.getRowCount()-1);
        } else {
            ((DefaultTableModel)table.getModel()).insertRow(table.getSelectedRow(), new Object[]{newSchema});
            table.getSelectionModel().setSelectionInterval(table.getSelectedRow()-1,table.getSelectedRow()-1);
        }
        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
        modified();
    }

    /*
     * Table could be either of schema or example property table
     */
    void setPropertyTableKey(JTable table, String newKeyBase, int row) {
        int count = 1;
        String newKey = "EXAMPLE".equalsIgnoreCase(newKeyBase) ? newKeyBase + ++count : newKeyBase;
        boolean match = true;
        while(match) {
            match = false;
            for(int i=0; i<table.getRowCount() && !match; i++) {
                if (table.getValueAt(i, 0)==null) {
                    continue;
                }
                if(newKey.equalsIgnoreCase(table.getValueAt(i, 0).toString()) && i!=row) {
                    match = true;
                    newKey = newKeyBase + ++count;
                }
            }
        }
        table.setValueAt(newKey, row, 0);
    }

    /**
     * Adds a schema property.
     */
    public void addSchemaProperty(){
        addProperty(ComponentFactory.getSchemaPropertyEditorTable(this));
    }

    /**
     * Removes a schema property.
     */
    public void removeSchemaProperty(){
        removeProperty(ComponentFactory.getSchemaPropertyEditorTable(this));
    }

    /**
     * Moves the selected schema property upwards.
     */
    public void moveSchemaPropertyUpwards() {
        moveTableRowUpwards(ComponentFactory.getSchemaPropertyEditorTable(this));
    }

    /**
     * Moves the selected schema property downwards.
     */
    public void moveSchemaPropertyDownwards() {
        JTable table = ComponentFactory.getSchemaPropertyEditorTable(this);
        // The rowCount-2 bound keeps the blank placeholder row last, so only real properties can
        // move down.
        if (table.getSelectedRow() > -1 && table.getSelectedRow() < table.getRowCount()-2) {
            moveTableRowDownwards(table);
        }
    }

    /**
     * Adds an example property.
     */
    public void addExampleProperty(){
        addProperty(ComponentFactory.getExamplePropertyEditorTable(this));
    }

    /**
     * Removes an example property.
     */
    public void removeExampleProperty(){
        removeProperty(ComponentFactory.getExamplePropertyEditorTable(this));
    }

    /**
     * Moves the selected example property upwards.
     */
    public void moveExamplePropertyUpwards(){
        moveTableRowUpwards(ComponentFactory.getExamplePropertyEditorTable(this));
    }

    /**
     * Moves the selected example property downwards.
     */
    public void moveExamplePropertyDownwards(){
        JTable table = ComponentFactory.getExamplePropertyEditorTable(this);
        if(table.getSelectedRow()>-1&&table.getSelectedRow()<table.getRowCount()-2) {
            moveTableRowDownwards(table);
        }
    }

    /**
     * Removes a schema.
     */
    public void removeSchema(){
        JTable table = ComponentFactory.getReactionTable(this);
        // Nothing happens without a selection; otherwise the selected row is removed and the
        // document is marked changed.
        if(table.getSelectedRow() != -1){
            ((DefaultTableModel)table.getModel()).removeRow(table.getSelectedRow());
            modified();
        }
    }

    /**
     * Moves the selected schema upwards.
     */
    public void moveSchemaUpwards(){
        moveTableRowUpwards(ComponentFactory.getReactionTable(this));
    }

    /**
     * Moves the selected schema downwards.
     */
    public void moveSchemaDownwards(){
        moveTableRowDownwards(ComponentFactory.getReactionTable(this));
    }

    /**
     * Disables the frame, then fills, packs, centers and shows the property editor for schema
     * properties in a later event; nothing in this method re-enables the frame.
     */
    void editSelectedSchemaProperty() {
        setEnabled(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getPropertyEditorDialog().initializeEditor(PROPERTY_VALUE_SCHEMA);
                getPropertyEditorDialog().pack();
                AlchemistInnerDialog.setCentered(getPropertyEditorDialog());
                getPropertyEditorDialog().setVisible(true);
            }
        });
    }

    /**
     * Same as editSelectedSchemaProperty but initializes the editor for example properties.
     */
    void editSelectedExampleProperty() {
        setEnabled(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getPropertyEditorDialog().initializeEditor(PROPERTY_VALUE_EXAMPLE);
                getPropertyEditorDialog().pack();
                AlchemistInnerDialog.setCentered(getPropertyEditorDialog());
                getPropertyEditorDialog().setVisible(true);
            }
        });
    }

    /**
     * Enables or disables the fade effect of the reaction table toolbar.
     */
    public void setReactionToolbarEffectEnabled(boolean b){
        // Enabling runs the transition forwards and disabling runs it reversed, before the flag is
        // stored on the panel.
        if(b){
            schemaToolbarFadePanel.startTransition();
        } else {
            schemaToolbarFadePanel.startTransitionReversed();
        }
        schemaToolbarFadePanel.setEffectEnabled(b);
    }

    /**
     * Returns whether the reaction table toolbar fade effect is enabled.
     */
    public boolean isReactionToolbarEffectEnabled(){
        return schemaToolbarFadePanel.isEffectEnabled();
    }

    /**
     * Creates a new Reaction Editor application.
     */
    public static void main(String[] args) {
        // The splash appears first; the license environment, look and feel and the application
        // window are then set up on a single background thread. Any exception is shown in an error
        // dialog, and the finally block removes the splash whether startup succeeded or failed.
        MarvinSplashScreen.splash(ReactionEditorApplication.class.
                getResource("/beldetia/alchemist/images/reactor_splash.png"));
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            public void run() {
                try {
                    LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
                    AlchemistApplication.setLookAndFeel();
                    ReactionEditorApplication app = new ReactionEditorApplication();
                    app.show();
                } catch (Exception e) {
                    AlchemistErrorDialog.showError(e);
                } finally {
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
    }

    /**
     * Returns the sketch dialog, lazy constructed.
     */
    protected AlchemistInnerDialog getSketchDialog() {
        // Built once and reused by every schema and example edit; editors set the sketch's client
        // properties before showing it.
        if(sketchDialog==null) {
            final AbstractAction acceptAction = new AbstractAction("Accept") {
                public void actionPerformed(ActionEvent e) {
                    // Accept uses the content client property to choose which structure property
                    // to fire. In Edit mode the old value is the current selection; in Add mode it
                    // is null, so receivers can tell a new item from a replacement.
                    if(PROPERTY_VALUE_SCHEMA.equals(sketch.getClientProperty(PROPERTY_KEY_SKETCH_CONTENT))) {
                        Object oldValue = PROPERTY_VALUE_EDIT.equals(sketch.getClientProperty(PROPERTY_KEY_SKETCH_MODE)) ? getSelectedSchema() : null;
                        ReactionEditorApplication.this.firePropertyChange(PROPERTY_KEY_SCHEMA_STRUCTURE, oldValue, sketch.getMol());
                    } else if(PROPERTY_VALUE_EXAMPLE.equals(sketch.getClientProperty(PROPERTY_KEY_SKETCH_CONTENT))) {
                        Object oldValue = PROPERTY_VALUE_EDIT.equals(sketch.getClientProperty(PROPERTY_KEY_SKETCH_MODE)) ? getSelectedExample() : null;
                        ReactionEditorApplication.this.firePropertyChange(PROPERTY_KEY_EXAMPLE_STRUCTURE, oldValue, sketch.getMol());
                    }
                    sketchDialog.setVisible(false);
                    ReactionEditorApplication.this.setEnabled(true);
                    modified();
                }
            };
            // Cancel only hides the dialog and re-enables the frame, so the sketch's molecule is
            // dropped and the document stays unmarked.
            final AbstractAction cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    sketchDialog.setVisible(false);
                    ReactionEditorApplication.this.setEnabled(true);
                }
            };
            sketchDialog = new AlchemistInnerDialog("Edit Schema", new Action[]{acceptAction, cancelAction}, new BorderLayout());
            sketchDialog.setMaximizable(true);
            // Closing the window asks whether to save: Yes runs Accept, No runs Cancel, and Cancel
            // or dismissing the prompt leaves the editor open with the frame still disabled.
            sketchDialog.setCloseAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                int result = JOptionPane.showConfirmDialog(sketchDialog, "Do you want to save changes?", "Close editor",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(result==JOptionPane.YES_OPTION) {
                        acceptAction.actionPerformed(e);
                    } else if (result==JOptionPane.NO_OPTION){
                        cancelAction.actionPerformed(e);
                    }
                }
            });
            // The shared sketch pane is the dialog's only content; it is registered once as an
            // inner dialog, centered and left hidden until an edit method shows it.
            sketchDialog.getContentPane().add(sketch, BorderLayout.CENTER);
            sketchDialog.pack();
            addInnerDialog(sketchDialog);
            AlchemistInnerDialog.setCentered(sketchDialog);
            sketchDialog.setVisible(false);
        }
        return sketchDialog;
    }

    /**
     * Returns the property editor dialog, lazy constructed.
     */
    protected PropertyEditorDialog getPropertyEditorDialog() {
        // Built once with a 320x240 minimum size, registered as an inner dialog, centered and
        // hidden; the edit methods re-initialize and re-pack it each time it is shown.
        if(propertyEditorDialog==null) {
            propertyEditorDialog = new PropertyEditorDialog(this);
            propertyEditorDialog.setMinimumSize(new Dimension(320,240));
            propertyEditorDialog.pack();
            this.addInnerDialog(propertyEditorDialog);
            AlchemistInnerDialog.setCentered(propertyEditorDialog);
            propertyEditorDialog.setVisible(false);
        }
        return propertyEditorDialog;
    }

    @Override
    protected void aboutActionHandler(){
        AboutDialogFactory.createAboutDialog("Reaction Editor",
                "/beldetia/alchemist/images/about/reactioneditor-64.png", VersionInfo.getVersion())
                .setVisible(true);
    }

    @Override
    protected void saveDocumentActionHandler(){
        // The superclass handler runs first, then the content is disabled while a background
        // thread writes each reaction table row's column 0 Molecule in the document's format to
        // the document path. An IOException is reported with showError; the exporter is closed and
        // the content re-enabled in every case.
        super.saveDocumentActionHandler();
        disableContent(true);
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            public void run() {
                MolExporter exporter = null;
                try{
                    FileOutputStream ostream = new FileOutputStream(getDocumentPath());
                    exporter = new MolExporter(ostream, getDocumentFormat());
                    JTable table = ComponentFactory.getReactionTable(ReactionEditorApplication.this);
                    // Holding the table's monitor only excludes other code that also synchronizes
                    // on this table object while the rows are read.
                    synchronized (table) {
                        for(int i=0;i<table.getModel().getRowCount();i++){
                            exporter.write((Molecule)table.getModel().getValueAt(i,0));
                        }
                    }
                } catch (IOException e) {
                    showError("Save failed.", e);
                } finally {
                    if(exporter!=null) {
                        try{
                            exporter.close();
                        } catch (Exception e){
                            // Ignored.
                        }
                    }
                    enableContent();
                }
            }
        });
    }

    @Override
    protected String getPropertyFilePath(){
        // Application properties live in the "/alchemist/.redap" dot file resolved by DotfileUtil.
        return DotfileUtil.getDotFile("/alchemist/.redap").getAbsolutePath();
    }

    /**
     * Delegates to the inherited notifier; the sketch dialog's Accept action publishes structure
     * changes through this method.
     */
    void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        notifier.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Returns the selected schema in the schema table.
     */
    public Molecule getSelectedSchema(){
        JTable table = ComponentFactory.getReactionTable(this);
        // Returns null when no row is selected; column 0 of the reaction table holds the schema
        // Molecule.
        return table.getSelectedRow()==-1 ? null : ((Molecule)table.getValueAt(table.getSelectedRow(), 0));
    }

    /**
     * Returns the selected example in the example list.
     */
    public Molecule getSelectedExample(){
        // Returns null when no example is selected, as JList.getSelectedValue does.
        return (Molecule)ComponentFactory.getExampleList(this).getSelectedValue();
    }

    /**
     * Every editing path calls this to mark the document changed.
     */
    void modified() {
        super.setDocumentChanged(true);
    }

    GUIModule getGUIModule() {
        return getGuiModule();
    }

    /*
     * Saves example data into the selected schema
     */
    void saveExampleData(){
        JList list = ComponentFactory.getExampleList(this);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        MolExporter exporter = null;
        try {
            exporter = new MolExporter(output, "mrv");
            for(int i=0;i<list.getModel().getSize();i++) {
                exporter.write((Molecule) list.getModel().getElementAt(i));
            }
            getSelectedSchema().setProperty("EXAMPLE", output.toString());
        } catch (IOException e) {
            showMessageBox("Save Error", "Failed to save properties.\n\n"+e.getMessage(), 0);
        } finally {
            if(exporter!=null) {
                try {
                    exporter.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            try {
                output.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
        modified();
    }

    @Override
    protected void newDocumentActionHandler(){
        // Clears the selection before emptying the table, so rows are removed from the top with
        // nothing selected, and only then lets the superclass reset the document.
        JTable table = ComponentFactory.getReactionTable(this);
        table.clearSelection();
        while(table.getRowCount()>0) {
            ((DefaultTableModel)table.getModel()).removeRow(0);
        }
        super.newDocumentActionHandler();
    }

    /**
     * Commits any cell edit before the move so the typed value travels with its row. The row above
     * is copied, removed and reinserted below the selection; the table's selection shifts with the
     * removal, so A,B,C with B selected becomes B,A,C with B still selected.
     */
    private void moveTableRowUpwards(JTable table){
        if(table.getSelectedRow()>0) {
            TableCellEditor editor = table.getCellEditor();
            if(editor!=null) {
                editor.stopCellEditing();
            }
            table.removeEditor();
            Object[] prevData = new Object[table.getColumnCount()];
            for(int i=0;i<prevData.length;i++){
                prevData[i] = ((DefaultTableModel)table.getModel())
                        .getValueAt(table.getSelectedRow()-1,i);
            }
            ((DefaultTableModel)table.getModel())
                    .removeRow(table.getSelectedRow()-1);
            ((DefaultTableModel)table.getModel())
                    .insertRow(table.getSelectedRow()+1, prevData);
            table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
            modified();
        }
    }

    /**
     * Copies the row below, removes it and reinserts it at the selected index; the insert pushes
     * the selection down one, so A,B,C with A selected becomes B,A,C with A still selected. The
     * row is scrolled into view and the document marked changed.
     */
    private void moveTableRowDownwards(JTable table){
        if(table.getSelectedRow()>-1
                &&table.getSelectedRow()<table.getRowCount()-1) {
            TableCellEditor editor = table.getCellEditor();
            if(editor!=null) {
                editor.stopCellEditing();
            }
            table.removeEditor();
            Object[] nextData = new Object[table.getColumnCount()];
            for(int i=0;i<nextData.length;i++){
                nextData[i] = ((DefaultTableModel)table.getModel())
                        .getValueAt(table.getSelectedRow()+1,i);
            }
            ((DefaultTableModel)table.getModel())
                    .removeRow(table.getSelectedRow()+1);
            ((DefaultTableModel)table.getModel())
                    .insertRow(table.getSelectedRow(), nextData);
            table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
            modified();
        }
    }

    /**
     * The last row is the blank placeholder: it receives a unique "New Property" key, then a fresh
     * {null,null} placeholder is appended once that last key is non-null.
     */
    private void addProperty(JTable table){
        setPropertyTableKey(table, "New Property", table.getRowCount()-1);
        table.removeEditor();
        if(table.getRowCount()>0&&table.getValueAt(table.getRowCount()-1,0)!=null){
            ((DefaultTableModel)table.getModel()).addRow(new Object[]{null,null});
        }
    }

    private void removeProperty(JTable table){
        // The placeholder last row and an empty selection are never removed. Pending edits are
        // committed first, and confirmation is asked only when the value column holds a non-empty
        // string; any answer but Yes keeps the row.
        if(table.getSelectedRow()!=-1&&table.getSelectedRow()!=table.getRowCount()-1){
            TableCellEditor editor = table.getCellEditor();
            if(editor!=null) {
                editor.stopCellEditing();
            }
            table.removeEditor();
            if(table.getValueAt(table.getSelectedRow(), 1) != null
                    && table.getValueAt(table.getSelectedRow(), 1).toString().length()>0
                    && JOptionPane.showConfirmDialog(getApplicationFrame(),
                    "Do you want to delete the selected property?", "Delete Property",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION){
                return;
            }
            ((DefaultTableModel)table.getModel()).removeRow(table.getSelectedRow());
        }
    }

    @Override
    protected void exitProgramActionHandler() {
        try {
            // A failed save of the sketch settings is swallowed so the program still exits through
            // the superclass handler.
            sketchUserSettings.save("Exit");
        } catch (IOException e) { }
        super.exitProgramActionHandler();
    }

}
