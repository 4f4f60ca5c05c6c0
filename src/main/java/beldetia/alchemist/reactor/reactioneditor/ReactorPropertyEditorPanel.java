/*
 * Shows the custom properties of a reaction or of one of its example molecules as an editable
 * name/value table, with a ReactorPropertyGeneratorPanel beside it in a split pane whose divider
 * starts at the far right. refreshInformations stores the reaction and the example array and fills
 * the combo box with a "Reaction" entry followed by one "ExampleN" entry per molecule. Choosing an
 * entry reloads the table from that molecule and skips reserved properties. Table changes made
 * outside the isValueChanging guard are written straight back into the currently chosen molecule,
 * after the model listener trims cells and renames duplicate or reserved names.
 * setReactionProperties and setExampleProperties then copy the held molecules' properties onto
 * molecules supplied by the caller.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ScrollableCellEditor;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This class is used for visualizing and editing selected properties of reaction.
 */

public class ReactorPropertyEditorPanel extends AlchemistPage {

    /**
     * Property name fired through notifier each time the table's row selection changes; the old
     * and new values are false and true, so every change is delivered.
     */
    public static final String PROPERTY_KEY_SELECTION_CHANGED = "ReactorPropertyEditorPanel_SelectionChanged";
    /**
     * Base name for rows added by addProperty(); generateUniqueName appends a number when the name
     * is already taken, for example New_Property2.
     */
    protected static final String DEFAULT_PROPERTY_NAME = "New_Property";
    /**
     * Value given to each row created by addProperty().
     */
    protected static final String DEFAULT_PROPERTY_VALUE = "No_Value";
    /**
     * Lower and upper clamp, in pixels, for value rows that the renderer sizes to their wrapped
     * text; 23 is also the table's starting row height.
     */
    protected static final int MINIMUM_ROW_HEIGHT = 23;
    protected static final int MAXIMUM_ROW_HEIGHT = 100;
    /**
     * Three pixels between cells; this also sets the table's row margin, which the renderer adds
     * twice to each value row's height.
     */
    protected static final Dimension INTERCELL_SPACING = new Dimension(3, 3);
    /**
     * Plain font for the value column text, paired with the bold font below for the name column
     * labels.
     */
    protected static final Font VALUE_FONT = new Font("MS Sans Serif", Font.PLAIN, 12);
    protected static final Font PROPERTY_FONT = new Font("MS Sans Serif", Font.BOLD, 12);
    /**
     * Created in initialize and used by the table's selection listener to broadcast
     * PROPERTY_KEY_SELECTION_CHANGED.
     */
    protected SwingPropertyChangeSupport notifier = null;
    private static final long serialVersionUID = -5242458354842087951L;
    /**
     * The splitting component for the two sides of the dialog
     */
    private JSplitPane contentSplitPane = null;

    /**
     * The scroll pane for the property panel
     */
    private JScrollPane scrlProperties = null;

    /**
     * The property table
     */
    private JTable tlbProperties = null;

    /**
     * The property generator panel
     */
    private ReactorPropertyGeneratorPanel pnlPropGen = null;

    /**
     * Initialization flag
     */
    private boolean isInitializing = true;

    /**
     * The panel holding the molecule chooser, the buttons and the property table
     */
    private JPanel propertiesPanel = null;

    /**
     * The panel for buttons
     */
    private JPanel buttonPanel = null;

    /**
     * The up button
     */
    private JButton upButton = null;

    /**
     * The down button
     */
    private JButton downButton = null;

    /**
     * The combobox for choosing the molecule which properties are listed
     */
    private JComboBox moleculeChooser = null;

    /**
     * Guard raised while the panel itself rewrites the table; while it is true the model listener
     * neither trims, renames nor writes the table back to a molecule.
     */
    private boolean isValueChanging = false;
    /**
     * Examples stored by refreshInformations; chooser index k > 0 selects molecules[k - 1], and
     * setProperties edits these objects in place.
     */
    private Molecule[] molecules;
    /**
     * The reaction shown at chooser index 0; setProperties edits it in place and
     * setReactionProperties copies it out.
     */
    private Molecule reaction;
    /**
     * The moving down action
     */
    private final AbstractAction MOVE_DOWN_PROPERTY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -8018473279548522991L;

        // Swaps the selected row's name and value with the row below and keeps the moved row
        // selected; does nothing when the last row is selected. With rows A, B, C and row 0
        // selected, the table becomes B, A, C with row 1 selected.
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (getTlbProperties().getSelectedRow() != getTlbProperties().getRowCount() - 1) {
                // Each of the four cell writes fires a model event; the guard keeps the listener
                // from renaming the swapped names as duplicates of each other mid-swap and from
                // writing a half-swapped table back.
                setValueChanging(true);
                int selectedIndex = getTlbProperties().getSelectedRow();
                TableModel model = getTlbProperties().getModel();
                Object name = model.getValueAt(selectedIndex, 0);
                Object value = model.getValueAt(selectedIndex, 1);
                model.setValueAt(model.getValueAt(selectedIndex + 1, 0), selectedIndex, 0);
                model.setValueAt(model.getValueAt(selectedIndex + 1, 1), selectedIndex, 1);
                model.setValueAt(name, selectedIndex + 1, 0);
                model.setValueAt(value, selectedIndex + 1, 1);
                // Under single selection, adding this interval replaces the previous selection
                // with the moved row.
                getTlbProperties().addRowSelectionInterval(selectedIndex + 1, selectedIndex + 1);
                setValueChanging(false);
                // One write-back of the finished order, since the guarded cell events skipped it.
                setProperties();
            }
        }
    };
    /**
     * The moving up action
     */
    private final AbstractAction MOVE_UP_PROPERTY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -2715412294310719108L;

        // Mirror of the move-down action: swaps with the row above and follows it, doing nothing
        // when the first row is selected.
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (getTlbProperties().getSelectedRow() != 0) {
                setValueChanging(true);
                int selectedIndex = getTlbProperties().getSelectedRow();
                TableModel model = getTlbProperties().getModel();
                Object name = model.getValueAt(selectedIndex, 0);
                Object value = model.getValueAt(selectedIndex, 1);
                model.setValueAt(model.getValueAt(selectedIndex - 1, 0), selectedIndex, 0);
                model.setValueAt(model.getValueAt(selectedIndex - 1, 1), selectedIndex, 1);
                model.setValueAt(name, selectedIndex - 1, 0);
                model.setValueAt(value, selectedIndex - 1, 1);
                getTlbProperties().addRowSelectionInterval(selectedIndex - 1, selectedIndex - 1);
                setValueChanging(false);
                setProperties();
            }
        }
    };
    /**
     * Vertical box in the center of the properties side; it holds only reactionProperties.
     */
    private JPanel propertyHolderPanel = null;
    /**
     * Holds the table's scroll pane in its BorderLayout center.
     */
    private JPanel reactionProperties = null;

    /**
     * The constructor of this class.
     */
    public ReactorPropertyEditorPanel() {
        super();
        // Builds the whole component tree, so the table, chooser and buttons exist as soon as the
        // constructor returns.
        initialize();
    }

    /**
     * This method sets the property keys for editing to the ReactorPropertyGeneratorPanel
     *
     * @param properties The property keys
     */
    public void setPropertyKeys(List<String> properties) {
        // Passes the keys straight to the generator panel; the table is not changed.
        getPnlPropGen().setPropertyKeys(properties);
    }

    /**
     * This method adds a new property to the current molecule
     *
     * @param propertyName  The key of the property
     * @param propertyValue The value of the property
     */
    public void addProperty(String propertyName, String propertyValue) {
        ((DefaultTableModel) tlbProperties.getModel())
                .addRow(new String[]{propertyName.trim(), propertyValue.trim()});
    }

    /**
     * This method removes a property from the current molecule
     *
     * @param propertyName The key of the property
     */
    public void removeProperty(String propertyName) {
        // Scans rows for an exact, case-sensitive name match and removes only the first; nothing
        // happens when no row matches. The removal fires a model event, so unless the guard is up
        // the write-back then drops the property from the current molecule.
        for (int i = 0; i < tlbProperties.getRowCount(); i++) {
            List<?> data = ((DefaultTableModel) tlbProperties.getModel()).getDataVector();
            String propName = ((List<?>) data.get(i)).get(0).toString();
            if (propName.equals(propertyName)) {
                removeProperty(i);
                return;
            }
        }
    }

    /**
     * This method removes a property from the current molecule
     *
     * @param rowNumber The number of the row containing the selected property.
     */
    public void removeProperty(int rowNumber) {
        ((DefaultTableModel) tlbProperties.getModel()).removeRow(rowNumber);
    }

    /**
     * Clear all rows from table.
     */
    public void clearTable() {
        ((DefaultTableModel) tlbProperties.getModel()).setRowCount(0);
    }

    /**
     * Initializes the main pane of the editor dialog.
     */
    private void initialize() {
        // Must exist before the table's selection listener can fire.
        notifier = new SwingPropertyChangeSupport(this);

        setLayout(new BorderLayout());
        setSize(new Dimension(425, 275));
        // Building the split pane also builds the properties side, the table and the generator
        // panel.
        add(getContentSplitPane(), BorderLayout.CENTER);

        // A proportional location of 1.0 pushes the divider to the right edge, hiding the
        // generator panel; it has no effect until the pane is on screen, which is why the ancestor
        // listener applies it again.
        getContentSplitPane().setDividerLocation(1.0);
    }

    /**
     * Accepts the page in every state.
     */
    public boolean isCorrect() {
        return true;
    }

    /**
     * This method returns the ReactorPropertyGeneratorPanel
     */
    private ReactorPropertyGeneratorPanel getPnlPropGen() {
        // Created once and given this editor through setPropEd, so later calls share the same
        // instance.
        if (pnlPropGen == null) {
            pnlPropGen = new ReactorPropertyGeneratorPanel();
            pnlPropGen.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            pnlPropGen.setPropEd(this);
        }

        return pnlPropGen;
    }

    /**
     * Lazily builds the split pane, with the properties side on the left and the generator panel
     * on the right.
     */
    protected JSplitPane getContentSplitPane() {
        if (contentSplitPane == null) {
            contentSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            contentSplitPane.setOneTouchExpandable(true);

            // A resize weight of 1.0 gives all extra width to the left, table side.
            contentSplitPane.setResizeWeight(1.0);
            contentSplitPane.setBorder(null);

            contentSplitPane.setLeftComponent(getPropertiesPanel());
            contentSplitPane.setRightComponent(getPnlPropGen());

            contentSplitPane.setDividerSize(8);
            // The first ancestorMoved event re-applies the right-edge divider position, then
            // clears isInitializing so later moves keep whatever position the user chose.
            contentSplitPane.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                }

                public void ancestorMoved(AncestorEvent event) {
                    if (isInitializing()) {
                        getContentSplitPane().setDividerLocation(1.0);
                        setInitializing(false);
                    }
                }

                public void ancestorRemoved(AncestorEvent event) {
                }
            });

            // tlbProperties is non-null here because setLeftComponent above built it through
            // getPropertiesPanel; matching the grid and table background to the pane makes the
            // grid lines blend in.
            tlbProperties.setGridColor(contentSplitPane.getBackground());
            tlbProperties.setBackground(contentSplitPane.getBackground());
        }

        return contentSplitPane;
    }

    /**
     * Returns name if no row other than skipRow matches it ignoring case, otherwise the first free
     * one of name2, name3 and so on. With rows New_Property and new_property2, asking for
     * New_Property tries New_Property (taken), New_Property2 (taken) and returns New_Property3. A
     * skipRow of -1 counts every row, so a name already in the table always gets a suffix; an
     * empty table returns name unchanged.
     */
    protected String generateUniqueName(String name, int skipRow) {
        boolean exists = true;
        int count = 1;
        String generatedName = name;
        while (exists) {
            exists = false;
            // Each pass rebuilds the candidate from count and restarts the scan from row 0 after
            // any clash.
            for (int i = 0; i < tlbProperties.getRowCount(); i++) {
                String dispName = name;
                if (count > 1) {
                    dispName += count;
                }
                generatedName = dispName;
                if (((String) tlbProperties.getValueAt(i, 0)).equalsIgnoreCase(dispName) && (skipRow != i)) {
                    exists = true;
                    count += 1;
                    break;
                }
            }
        }
        return generatedName;
    }

    /**
     * Inserts a new property to the reaction.
     */
    public void addProperty() {
        // The new row gets a unique default name; its insert event skips the rename logic, which
        // only handles column 0 updates, but it does write the table back to the current molecule.
        List<String> data = new ArrayList<String>();
        data.add(generateUniqueName(DEFAULT_PROPERTY_NAME, -1));
        data.add(DEFAULT_PROPERTY_VALUE);
        ((DefaultTableModel) tlbProperties.getModel()).addRow(data.toArray());

    }

    /**
     * Removes the selected property from the reaction.
     */
    public void removeProperty() {
        int selRow = tlbProperties.getSelectedRow();
        if (selRow != -1) {
            // Asks with no parent window; 0 is the Yes answer. The removal's model event then
            // drops the property from the current molecule unless another row still has that name.
            if (JOptionPane.showConfirmDialog(null, "Delete selected property?", "Remove Property",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                ((DefaultTableModel) tlbProperties.getModel()).removeRow(selRow);
            }
        }
    }

    /**
     * Indicates if there is any property selected
     *
     * @return A boolean indicator
     */
    public boolean isPropertySelected() {
        return tlbProperties.getSelectedRow() != -1;
    }

    /**
     * This method returns the scroll pane for the property panel
     */
    private JScrollPane getScrlProperties() {
        if (scrlProperties == null) {
            scrlProperties = new JScrollPane();
            scrlProperties.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrlProperties.setViewportView(getTlbProperties());
        }
        return scrlProperties;
    }

    /**
     * This method returns the property table
     */
    protected JTable getTlbProperties() {
        // Lazily creates the two-column table with its renderer, editor and listeners; only the
        // first call builds anything.
        if (tlbProperties == null) {
            TableModel tableModel = new DefaultTableModel(new String[]{"Property Name", "Property Value"}, 0);
            // One renderer serves both columns and branches on the column index; it builds new
            // components on every call.
            TableCellRenderer tableCellRenderer = new TableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                               boolean hasFocus, int row, int column) {
                    // Name column: a bold, top-aligned label that is opaque and light gray when
                    // selected, and transparent over the table background otherwise.
                    if (column == 0) {
                        JLabel label = new JLabel();
                        label.setText((String) value);
                        label.setFont(PROPERTY_FONT);
                        label.setBackground(Color.WHITE);
                        label.setBorder(new EmptyBorder(1, 1, 1, 1));
                        label.setVerticalTextPosition(SwingConstants.TOP);
                        label.setVerticalAlignment(SwingConstants.TOP);

                        if (isSelected) {
                            label.setOpaque(true);
                            label.setBackground(Color.LIGHT_GRAY);
                        } else {
                            label.setOpaque(false);
                        }

                        return label;
                    } else {
                        // Value column: a wrapping text area inside a scroll pane, also used to
                        // work out how tall the row must be.
                        JTextArea textArea = new JTextArea();
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        textArea.setWrapStyleWord(true);
                        textArea.setLineWrap(true);
                        textArea.setFont(VALUE_FONT);
                        textArea.setOpaque(true);
                        textArea.setText((String) value);
                        // Giving the text area and its root view the column's width with zero
                        // height makes wrapping run at that width, so the preferred height below
                        // counts the wrapped lines.
                        textArea.setSize(table.getColumnModel().getColumn(column).getWidth(), 0);
                        textArea.getUI().getRootView(textArea)
                                .setSize(textArea.getWidth(), 0);
                        if (isSelected) {
                            textArea.setBackground(Color.LIGHT_GRAY);
                        }
                        // Fit the row height to the wrapped text, within the allowed bounds
                        double preferredHeight = (textArea
                                .getPreferredScrollableViewportSize().height + (2 * table.getRowMargin()));
                        // Example: a text height of 40 plus twice the row margin of 3 gives 46,
                        // which is kept; 10 gives 16, raised to 23; 200 gives 206, cut to 100.
                        double newHeight = preferredHeight;
                        if (newHeight < MINIMUM_ROW_HEIGHT) {
                            newHeight = MINIMUM_ROW_HEIGHT;
                        } else if (newHeight > MAXIMUM_ROW_HEIGHT) {
                            newHeight = MAXIMUM_ROW_HEIGHT;
                        }
                        // The height is set only when it differs, because setRowHeight lays out
                        // and repaints the table, which would otherwise repeat on every paint.
                        if (table.getRowHeight(row) != newHeight) {
                            table.setRowHeight(row, (int) newHeight);
                        }

                        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                        scrollPane.invalidate();
                        return scrollPane;
                    }
                }
            };
            tlbProperties = new JTable(tableModel);
            // This client property makes the table stop editing when it loses focus, so text being
            // typed is stored into the model.
            tlbProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            // Single selection keeps the move actions and getSelectedRow on exactly one row.
            tlbProperties.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tlbProperties.setIntercellSpacing(INTERCELL_SPACING);
            // Starting height equals MINIMUM_ROW_HEIGHT; the renderer then grows rows with long
            // values.
            tlbProperties.setRowHeight(23);
            tlbProperties.getColumn(tlbProperties.getColumnName(0)).setCellRenderer(tableCellRenderer);
            tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellRenderer(tableCellRenderer);

            tlbProperties.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            tlbProperties.setAutoscrolls(true);
            // Only the value column gets the ScrollableCellEditor; names use the table's default
            // editor.
            tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellEditor(
                    new ScrollableCellEditor());

            // Enables both move buttons while a row is selected, disables them when none is, and
            // then notifies the notifier's listeners.
            tlbProperties.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    getUpButton().setEnabled(getTlbProperties().getSelectedRow() != -1);
                    getDownButton().setEnabled(getTlbProperties().getSelectedRow() != -1);
                    notifier.firePropertyChange(
                            ReactorPropertyEditorPanel.PROPERTY_KEY_SELECTION_CHANGED,
                            false, true);
                }

            });
            // Normalizes edited cells and writes the table back to the chosen molecule. Row insert
            // and delete events carry no single column, so they skip both update blocks and only
            // reach the write-back at the end.
            tlbProperties.getModel().addTableModelListener(new TableModelListener() {

                public void tableChanged(TableModelEvent e) {
                    if ((e.getColumn() == 0) && (e.getType() == TableModelEvent.UPDATE)) {
                        // Skipped while the panel itself is rewriting the table.
                        if (!isValueChanging()) {
                            for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                                String propName =
                                        ((String) getTlbProperties().getModel()
                                                .getValueAt(i, e.getColumn())).trim();
                                // If trimming changed the name, for example " Name " to "Name", it
                                // is stored under the guard so the nested update event does not
                                // repeat this work.
                                if (!propName.equals(getTlbProperties().getModel()
                                        .getValueAt(i, e.getColumn()))) {
                                    setValueChanging(true);
                                    getTlbProperties().getModel().setValueAt(propName, i,
                                            e.getColumn());
                                    setValueChanging(false);
                                }

                                // Reserved names are checked against every row including this one,
                                // so they always get a numeric suffix; other names are checked
                                // only against the other rows, ignoring case.
                                String nameToAdd;
                                if (ReactionEditorPanel.isReservedProperty(propName)) {
                                    nameToAdd = generateUniqueName(propName, -1);
                                } else {
                                    nameToAdd = generateUniqueName(propName, i);
                                }
                                // The new name is written without the guard, so it raises a fresh
                                // update event that runs this listener again on the new name and
                                // writes the table back.
                                if (!propName.equals(nameToAdd)) {
                                    if (ReactionEditorPanel.isReservedProperty(propName)) {
                                        JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this,
                                                "[" + propName + "] is a reserved property. Renamed to [" + nameToAdd + "]",
                                                "Invalid property name", JOptionPane.WARNING_MESSAGE);
                                    } else {
                                        JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this,
                                                "[" + propName + "] already exists. Renamed to [" + nameToAdd + "]",
                                                "Invalid property name", JOptionPane.WARNING_MESSAGE);
                                    }
                                    getTlbProperties().getModel().setValueAt(nameToAdd, i,
                                            e.getColumn());
                                }
                            }
                        }
                    }
                    // The value column only gets trimming, with no uniqueness rule; the trimmed
                    // text is stored under the guard.
                    if ((e.getColumn() == 1) && (e.getType() == TableModelEvent.UPDATE)) {
                        if (!isValueChanging()) {
                            for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                                String propValue =
                                        ((String) getTlbProperties().getModel()
                                                .getValueAt(i, e.getColumn())).trim();
                                if (!propValue.equals(getTlbProperties().getModel()
                                        .getValueAt(i, e.getColumn()))) {
                                    setValueChanging(true);
                                    getTlbProperties().getModel().setValueAt(propValue, i,
                                            e.getColumn());
                                    setValueChanging(false);
                                }
                            }
                        }
                    }
                    // Runs for every event not raised under the guard, including inserts and
                    // deletes, and copies the whole table into the current molecule.
                    if (!isValueChanging()) {
                        setProperties();
                    }
                }

            });
        }

        return tlbProperties;
    }

    /**
     * This method checks if this property is removable
     *
     * @param propertyName The key of the property
     * @return True if the property can be removed
     */
    private boolean isRemovableProperty(String propertyName) {
        // A property may be dropped from a molecule only when it is not reserved and no row in the
        // table has the same name, ignoring case.
        if (ReactionEditorPanel.isReservedProperty(propertyName)) {
            return false;
        } else {
            // This is a user property indeed
            // Checks if the shown table contains this property
            for (int i = 0; i < tlbProperties.getModel().getRowCount(); i++) {
                if (((String) tlbProperties.getValueAt(i, 0))
                        .equalsIgnoreCase(propertyName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method sets the properties of the given molecule
     *
     * @param mol The given molecule
     */
    private void setProperties(Molecule mol) {
        // Sets the properties shown in the table
        for (int i = 0; i < tlbProperties.getModel().getRowCount(); i++) {
            // Writes every row into mol; the second loop then drops non-reserved keys that no row
            // names.
            String name = (String) tlbProperties.getValueAt(i, 0);
            String value = (String) tlbProperties.getValueAt(i, 1);
            // Sets the given property
            mol.setProperty(name, null);
            // The key is first given null, the same call used below to drop keys, and only then
            // the table's value.
            mol.setProperty(name, value);
        }

        // Removes from the molecule the non-reserved properties missing from the table
        String[] keys = mol.properties().getKeys();
        // Keys are read after the loop above, so they include the rows just written; those are
        // kept because isRemovableProperty finds them in the table.
        for (int i = 0; i < keys.length; i++) {
            if (isRemovableProperty(keys[i].trim())) {
                // Removal uses the untrimmed key, while the check above used the trimmed one.
                mol.setProperty(keys[i], null);
            }
        }
    }

    /**
     * Does nothing.
     *
     * @param state The current state.
     */
    public void enterPage(AlchemistState state) {
    }

    /**
     * Does nothing.
     *
     * @param state The current state.
     */
    public void leavePage(AlchemistState state) {
    }

    /**
     * Properties side, built once: chooser on top, move buttons on the right, table in the center.
     */
    private JPanel getPropertiesPanel() {
        if (propertiesPanel != null)
            return propertiesPanel;

        propertiesPanel = new JPanel();
        propertiesPanel.setLayout(new BorderLayout());

        propertiesPanel.add(getMoleculeChooser(), BorderLayout.NORTH);
        propertiesPanel.add(getButtonPanel(), BorderLayout.EAST);
        propertiesPanel.add(getPropertyHolderPanel(), BorderLayout.CENTER);
        return propertiesPanel;
    }

    /**
     * Stacks the up and down buttons vertically.
     */
    private JPanel getButtonPanel() {
        if (buttonPanel != null)
            return buttonPanel;

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        buttonPanel.add(getUpButton());
        buttonPanel.add(getDownButton());
        return buttonPanel;
    }

    /**
     * Fixed 23 by 23 button running the move-down action; it stays disabled until the selection
     * listener sees a selected row.
     */
    protected JButton getDownButton() {
        if (downButton != null)
            return downButton;

        downButton = new JButton(MOVE_DOWN_PROPERTY_ACTION);
        downButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
        downButton.setMinimumSize(new Dimension(23, 23));
        downButton.setMaximumSize(new Dimension(23, 23));
        downButton.setPreferredSize(new Dimension(23, 23));
        downButton.setEnabled(false);

        return downButton;
    }

    /**
     * Fixed 23 by 23 button running the move-up action; it is enabled and disabled together with
     * the down button.
     */
    protected JButton getUpButton() {
        if (upButton != null)
            return upButton;

        upButton = new JButton(MOVE_UP_PROPERTY_ACTION);
        upButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
        upButton.setMinimumSize(new Dimension(23, 23));
        upButton.setMaximumSize(new Dimension(23, 23));
        upButton.setPreferredSize(new Dimension(23, 23));
        upButton.setEnabled(false);

        return upButton;
    }

    /**
     * Lazily builds the combo box that picks which molecule's properties the table shows;
     * refreshInformations fills its entries.
     */
    protected JComboBox getMoleculeChooser() {
        if (moleculeChooser == null) {
            moleculeChooser = new JComboBox();
            // Draws an entry bold when ReactionEditorPanel.hasCustomProperty accepts its
            // molecule's keys and plain otherwise; an index k > 0 maps to molecules[k - 1], and
            // any other index maps to the reaction.
            moleculeChooser.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 4087904560004967932L;

                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    JLabel label =
                            (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                                    cellHasFocus);

                    if (index > 0) {
                        if (ReactionEditorPanel.hasCustomProperty(getMolecules()[index - 1].properties()
                                .getKeys())) {
                            label.setFont(label.getFont().deriveFont(Font.BOLD));
                        } else {
                            label.setFont(label.getFont().deriveFont(Font.PLAIN));
                        }
                    } else {
                        if (ReactionEditorPanel.hasCustomProperty(getReaction().properties().getKeys())) {
                            label.setFont(label.getFont().deriveFont(Font.BOLD));
                        } else {
                            label.setFont(label.getFont().deriveFont(Font.PLAIN));
                        }
                    }

                    return label;
                }

            });
            // Reloads the table from the chosen molecule. The guard stays up across clearTable and
            // the adds, so neither the row deletions nor the insertions write a half-built table
            // back into that molecule. With no item selected (index -1) the table is left as it
            // is.
            moleculeChooser.addActionListener(new ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (getMoleculeChooser().getSelectedIndex() == 0) {
                        setValueChanging(true);
                        // Shows the reaction's properties
                        clearTable();
                        // Reserved properties are never listed, and setProperties later leaves
                        // them on the molecule untouched.
                        for (int i = 0; i < getReaction().getPropertyCount(); i++) {
                            String propName = getReaction().getPropertyKey(i);

                            // Only the not reserved properties can be added here
                            if (!ReactionEditorPanel.isReservedProperty(propName)) {
                                addProperty(propName, getReaction().getProperty(propName));
                            }
                        }
                        setValueChanging(false);
                    } else if (getMoleculeChooser().getSelectedIndex() > 0) {
                        // Same load for an example: entry k shows molecules[k - 1].
                        setValueChanging(true);
                        // Shows properties of the selected example
                        Molecule example = getMolecules()[getMoleculeChooser()
                                .getSelectedIndex() - 1];

                        clearTable();
                        for (int i = 0; i < example.getPropertyCount(); i++) {
                            String propName = example.getPropertyKey(i);

                            // Only the not reserved properties can be added here
                            if (!ReactionEditorPanel.isReservedProperty(propName)) {
                                addProperty(propName, example.getProperty(propName));
                            }
                        }
                        setValueChanging(false);
                    }
                }
            });
        }

        return moleculeChooser;
    }

    /**
     * Stores the reaction and examples and refills the chooser with "Reaction" plus "Example1" to
     * "ExampleN", one per molecule. It uses moleculeChooser directly, which exists because the
     * constructor built it.
     */
    public void refreshInformations(Molecule reaction, Molecule[] molecules) {
        setValueChanging(true);
        // Both are stored before any item is added, because selecting an item makes the chooser's
        // listener read them.
        setMolecules(molecules);

        // The original reaction
        setReaction(reaction);

        // Fills in the molecule chooser
        moleculeChooser.removeAllItems();
        // Index 0 always stands for the reaction, which matches the index - 1 mapping used for
        // examples.
        moleculeChooser.addItem("Reaction");

        for (int i = 0; i < molecules.length; i++) {
            moleculeChooser.addItem("Example" + (i + 1));
        }

        setValueChanging(false);
    }

    /**
     * This method sets the current properties to the given molecule
     *
     * @param reaction The given molecule
     */
    public void setReactionProperties(Molecule reaction) {
        // Does nothing until refreshInformations has stored a reaction; otherwise clears the
        // target and copies each key and value of the held reaction into it.
        if (getReaction() != null) {
            reaction.clearProperties();
            for (int i = 0; i < getReaction().getPropertyCount(); i++) {
                reaction.setProperty(getReaction().getPropertyKey(i),
                        getReaction().getProperty(getReaction().getPropertyKey(i)));
            }
        }
    }

    /**
     * Vertical box holding the reaction properties panel; the inner getPropertyHolderPanel call
     * returns the field just assigned, so it does not recurse.
     */
    private JPanel getPropertyHolderPanel() {
        if (propertyHolderPanel == null) {
            propertyHolderPanel = new JPanel();
            propertyHolderPanel.setLayout(new BoxLayout(getPropertyHolderPanel(),
                    BoxLayout.Y_AXIS));
            propertyHolderPanel.add(getReactionProperties(), null);
        }
        return propertyHolderPanel;
    }

    /**
     * This method initializes reactionProperties
     *
     * @return JPanel
     */
    private JPanel getReactionProperties() {
        if (reactionProperties == null) {
            reactionProperties = new JPanel();
            reactionProperties.setLayout(new BorderLayout());
            reactionProperties.add(getScrlProperties(), BorderLayout.CENTER);
        }
        return reactionProperties;
    }

    /**
     * Writes the table into the molecule the chooser points at: index 0 the reaction, index k the
     * example molecules[k - 1]; with no selection (-1) nothing is written.
     */
    protected void setProperties() {
        if (moleculeChooser.getSelectedIndex() == 0) {
            // Sets the reaction's properties
            setProperties(getReaction());
        } else if (moleculeChooser.getSelectedIndex() > 0) {
            // Sets the properties of the currently selected example
            setProperties(getMolecules()[moleculeChooser.getSelectedIndex() - 1]);
        }
    }

    /**
     * Clears each examples[i] and copies molecules[i]'s properties into it, pairing by index, so
     * examples must be no longer than the held array.
     */
    public void setExampleProperties(Molecule[] examples) {
        for (int i = 0; i < examples.length; i++) {
            examples[i].clearProperties();
            for (int j = 0; j < getMolecules()[i].getPropertyCount(); j++) {
                examples[i].setProperty(getMolecules()[i].getPropertyKey(j),
                        getMolecules()[i].getProperty(getMolecules()[i].getPropertyKey(j)));
            }
        }
    }

    /**
     * The flag is a plain boolean rather than a counter, so a nested call with false clears it for
     * the outer caller as well.
     */
    protected void setValueChanging(boolean isValueChanging) {
        this.isValueChanging = isValueChanging;
    }

    protected boolean isValueChanging() {
        return isValueChanging;
    }

    protected void setReaction(Molecule reaction) {
        this.reaction = reaction;
    }

    protected Molecule getReaction() {
        return reaction;
    }

    protected void setMolecules(Molecule[] molecules) {
        this.molecules = molecules;
    }

    protected Molecule[] getMolecules() {
        return molecules;
    }

    /**
     * Cleared by the ancestor listener once its first move event has re-applied the divider
     * position.
     */
    protected void setInitializing(boolean isInitializing) {
        this.isInitializing = isInitializing;
    }

    protected boolean isInitializing() {
        return isInitializing;
    }

}
