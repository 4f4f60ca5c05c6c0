/*
 * Builds the Swing pieces of the reaction editor and keeps one of each per application object: a
 * reaction table, a schema canvas, an example list, two property editor tables and a lazily loaded
 * file tree. The pieces talk only through the application's property change events. Selecting a
 * reaction row fires "SelectedSchema", which refills the schema property table, repaints the
 * canvas and starts a background read of the schema's "EXAMPLE" text into the example list.
 * Selecting an example fires "SelectedExample", which refills the example property table. Edits in
 * a property table are written back into the selected molecule. Structure files are parsed with
 * MolImporter on worker threads, and the results reach the components through
 * SwingUtilities.invokeLater.
 */
package beldetia.alchemist.reactor.reactioneditor.ide;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.reactor.reactioneditor.Properties;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.formats.MolImporter;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Creates components for standard reaction editor application.
 */
class ComponentFactory {
    /**
     * Client property names shared by the components here. "DataIsLoading" tells the property
     * tables' model listeners to skip write-back while rows are being refilled, and tells the
     * example list to paint a loading message. "ReactionTestResults" holds the per-example message
     * array that MoleculeListCellRenderer reads. "BGLoader" is the property name of the events the
     * background loader sends.
     */
    static final String PROPERTY_KEY_BACKGROUND_LOADER = "BGLoader", PROPERTY_KEY_PENDING_SELECTION_INDEX = "PendingSelectionIndex", PROPERTY_KEY_DATA_IS_LOADING = "DataIsLoading",
            PROPERTY_KEY_TEST_RESULTS = "ReactionTestResults";

    /**
     * Per-application caches. Each get method first returns the stored component, so repeated
     * calls share one instance and its listeners are registered only once. The application keys
     * are held weakly.
     */
    private static final Map<AlchemistApplication, JTable> TABLE_CACHE = new WeakHashMap<AlchemistApplication, JTable>();
    private static final Map<AlchemistApplication, JList> EXAMPLE_LIST_CACHE = new WeakHashMap<AlchemistApplication, JList>();
    private static final Map<AlchemistApplication, JComponent> SCHEMA_CANVAS_CACHE = new WeakHashMap<AlchemistApplication, JComponent>();
    private static final Map<AlchemistApplication, JTable> SCHEMA_PROPERTY_TABLE_CACHE = new WeakHashMap<AlchemistApplication, JTable>();
    private static final Map<AlchemistApplication, JTable> EXAPMPLE_PROPERTY_TABLE_CACHE = new WeakHashMap<AlchemistApplication, JTable>();

    /**
     * Puts plain files before directories and sorts each group by String.compareTo on the name.
     * The order is case-sensitive, so "B.mol" sorts before "a.mol" because uppercase letters have
     * lower code points.
     */
    private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {

        public int compare(File o1, File o2) {
            if (o1.isDirectory() && o2.isFile()) {
                return 1;
            }
            if (o1.isFile() && o2.isDirectory()) {
                return -1;
            }
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Holds a property value as a string while the table shows a fixed placeholder instead.
     * getPropertyRow uses it for "STANDARDIZATION". toString returns the real data, so the model
     * listeners, which write cell values back with toString, store the value and not the
     * placeholder.
     */
    static final class PropertyWrapper {
        private String data = null, rendered = null;

        PropertyWrapper(Object obj) {
            this(obj, "<Click to Edit>");
        }

        PropertyWrapper(Object obj, String rendered) {
            // A null object leaves data null, so toString also returns null for that cell.
            this.data = obj != null ? obj.toString() : null;
            this.rendered = rendered;
        }

        void set(String data) {
            this.data = data;
        }

        String get() {
            return this.data;
        }

        String getRendered() {
            return this.rendered;
        }

        @Override
        public String toString() {
            return this.data;
        }
    }

    /**
     * Renders each example as a panel. The panel shows a "current/total" counter at the top, the
     * structure in the middle and a status line at the bottom. The resize listener keeps the cell
     * size equal to the visible area, so one example fills the list view.
     */
    static final class MoleculeListCellRenderer extends JPanel implements ListCellRenderer {

        /**
         * Shared blank molecule used whenever a cell value is not a Molecule, so the painter and
         * getProperty are never called on null.
         */
        private static final Molecule EMPTY = new Molecule();
        private Molecule molecule = EMPTY;
        private final JList assignedList;
        private final JComponent moleculeComponent = new JComponent() {

            @Override
            protected void paintComponent(Graphics g) {
                // Draws at the list's fixed cell size rather than this component's own size. That
                // size is the visible rectangle kept up to date by the resize listener.
                AlchemistMoleculePainter.drawMolecule(molecule, g, new Dimension(assignedList.getFixedCellWidth(), assignedList.getFixedCellHeight()));
            }
        };
        private final JLabel topComponent = new JLabel(""), bottomComponent = new JLabel("");
        private static final long serialVersionUID = -1798448947968101596L;

        public MoleculeListCellRenderer(JList list) {
            super();
            this.assignedList = list;
            // On every resize, the fixed cell width and height are set to the list's visible
            // rectangle. For example, a 400x300 visible area gives 400x300 cells, so each example
            // takes up a whole page of the list.
            this.assignedList.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {
                    Rectangle rect = assignedList.getVisibleRect();
                    Dimension dim = new Dimension(rect.width, rect.height);
                    assignedList.setFixedCellWidth(dim.width);
                    assignedList.setFixedCellHeight(dim.height);
                }
            });
            this.topComponent.setHorizontalAlignment(JLabel.CENTER);
            this.topComponent.setOpaque(false);
            this.bottomComponent.setHorizontalAlignment(JLabel.CENTER);
            this.bottomComponent.setOpaque(false);
            // The 20-pixel empty border under the status text keeps it clear of the cell's bottom
            // edge.
            this.bottomComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
            this.moleculeComponent.setOpaque(false);
            this.setLayout(new BorderLayout());
            this.add(this.topComponent, BorderLayout.NORTH);
            this.add(this.moleculeComponent, BorderLayout.CENTER);
            this.add(this.bottomComponent, BorderLayout.SOUTH);
            this.setBackground(assignedList.getBackground());
        }

        /**
         * The same panel instance is returned for every cell, so all state the painter uses is
         * reset here on each call before the cell is painted.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            this.molecule = value instanceof Molecule ? (Molecule) value : EMPTY;
            // The counter is 1-based: index 0 in a list of five shows "1/5".
            this.topComponent.setText((index + 1) + "/" + list.getModel().getSize());
            // An "ENABLED" property of "false" in any letter case takes priority over any test
            // result and shows a grey notice.
            if ("false".equalsIgnoreCase(this.molecule.getProperty("ENABLED"))) {
                this.bottomComponent.setForeground(Color.GRAY);
                this.bottomComponent.setText("This example is disabled.");
            }
            else {
                Object obj = list.getClientProperty(PROPERTY_KEY_TEST_RESULTS);
                if (obj instanceof String[]) {
                    String[] result = (String[]) obj;
                    this.bottomComponent.setForeground(Color.RED);
                    // The results array from testSelectedReaction runs parallel to the list model.
                    // A passing example has an empty entry, so nothing shows. An index past the
                    // end of the array falls back to a generic failure text.
                    this.bottomComponent.setText(result.length > index ? result[index] : "Example test failed.");
                }
                else {
                    // With no results array, for example when no reaction row is selected, the
                    // status line is blanked.
                    this.bottomComponent.setText("");
                }
            }
            return this;
        }
    }

    /**
     * One object serves as both renderer and editor for a column. The editor is a text field
     * inside a FormLayout panel, with an optional 16x16 action button in the top-right cell. A
     * separate instance is created for each column so that each has its own button.
     */
    static final class PropertyCellHandler extends DefaultCellEditor implements TableCellRenderer {

        private static final DefaultTableCellRenderer RENDERER = new DefaultTableCellRenderer();
        /**
         * Two columns and two rows. The text field spans both rows of the growing first column, so
         * the button sits only in the top of the narrow second column.
         */
        private final JPanel panel = new JPanel(new FormLayout("fill:min:grow, min", "min, fill:min:grow"));
        private final JButton button;

        /**
         * Set only while a PropertyWrapper is being edited. getCellEditorValue then writes the
         * typed text back into that same wrapper instance.
         */
        private PropertyWrapper wrapper = null; // only for values

        public PropertyCellHandler(Action buttonAction) {
            super(new JTextField());
            CellConstraints cc = new CellConstraints();
            if (buttonAction != null) {
                this.button = new JButton(buttonAction);
                this.button.setFocusable(false);
                this.button.setBorder(null);
                this.button.setMinimumSize(new Dimension(16, 16));
                this.button.setMaximumSize(new Dimension(16, 16));
                this.button.setPreferredSize(new Dimension(16, 16));
                this.button.setSize(new Dimension(16, 16));
                this.panel.add(this.button, cc.xy(2, 1));
            }
            else {
                this.button = null;
            }
            // super.getComponent() is the JTextField handed to the DefaultCellEditor constructor.
            // clearEditor and the focus request rely on it.
            this.panel.add(super.getComponent(), cc.xywh(1, 1, 1, 2));
            // Editing starts on a single click instead of the default double click.
            this.setClickCountToStart(1);
        }

        /**
         * Starts from one shared DefaultTableCellRenderer label. Because that label is reused for
         * every cell, enabled state, font and tooltip are reset each time before the special cases
         * below change them.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) RENDERER.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setEnabled(true);
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
            label.setToolTipText(createToolTip(label.getText()));
            if (column == 0) { // Name
                // The last row is the empty placeholder row that the table keeps at the end. Its
                // name cell shows a disabled "<Click to Add>" hint.
                if (row == table.getRowCount() - 1) {
                    label.setEnabled(false);
                    label.setText("<Click to Add>");
                    label.setToolTipText("Type a property name here to add new property.");
                }
                else if (Properties.isReserved(label.getText())) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                    label.setText(Properties.getUserFriendlyName(label.getText()));
                    label.setToolTipText(createToolTip(label.getText()));
                }
            }
            else { // Value
                // Wrapped values show the wrapper's placeholder text, disabled, instead of the
                // stored data.
                if (value instanceof PropertyWrapper) {
                    label.setEnabled(false);
                    label.setText(((PropertyWrapper) value).getRendered());
                    label.setToolTipText(createToolTip(label.getText()));
                }
            }
            return label;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The button is hidden while the table installs the editor panel. The queued task then
            // shows it again and moves focus into the text field once the editor is in place.
            if (this.button != null) {
                this.button.setVisible(false);
            }
            if (value instanceof PropertyWrapper) {
                this.wrapper = (PropertyWrapper) value;
            }
            else {
                this.wrapper = null;
            }
            // The superclass loads the value into the text field through toString. For a wrapper,
            // that is its data string.
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (button != null) {
                                button.setVisible(true);
                            }
                            PropertyCellHandler.super.getComponent().requestFocus();
                        }
                    });
            return this.panel;
        }

        /**
         * Clearing the field makes the next stopCellEditing return an empty name. The table's
         * editingStopped treats an empty name as a request to remove the row.
         */
        public void clearEditor() {
            ((JTextField) super.getComponent()).setText(null);
        }

        @Override
        public Object getCellEditorValue() {
            // The wrapper is updated in place and returned, so the model keeps the wrapper object
            // and the cell keeps rendering its placeholder.
            if (this.wrapper != null) {
                this.wrapper.set((String) super.getCellEditorValue());
                return this.wrapper;
            }
            return super.getCellEditorValue();
        }
    }

    /**
     * Tree labels use open or closed folder icons for directories. Files that FileNode detected as
     * Molfiles get no icon, and all other files get the leaf icon.
     */
    private static final class FileTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof FileNode) {
                FileNode node = (FileNode) value;
                if (node.getFile().isDirectory()) {
                    label.setIcon(expanded ? getOpenIcon() : getClosedIcon());
                }
                else {
                    if (node.isMolFile()) {
                        label.setIcon(null);
                    }
                    else {
                        label.setIcon(getLeafIcon());
                    }
                }
            }
            return label;
        }
    }

    /**
     * Shows a Molecule's "NAME" property. When it is missing, the fallback uses the zero-based
     * row, so the first unnamed row reads "Structure #0".
     */
    private static final class MoleculeNameTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof Molecule) {
                String name = ((Molecule) value).getProperty("NAME");
                if (name == null) {
                    name = "Structure #" + row;
                }
                label.setText(name);
                label.setToolTipText(ComponentFactory.createToolTip(name));
            }
            return label;
        }
    }

    /**
     * Edits a molecule's "NAME" in place. getCellEditorValue returns the same Molecule object, so
     * the model cell still holds the molecule and the UPDATE event it fires carries the new name.
     */
    private static final class MoleculeNameTableCellEditor extends DefaultCellEditor {
        Object value = null;

        public MoleculeNameTableCellEditor() {
            super(new JTextField());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Kept so getCellEditorValue can write the typed text into the molecule that was
            // opened for editing.
            this.value = value;
            JTextField text = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (value instanceof Molecule) {
                text.setText(((Molecule) value).getProperty("NAME"));
            }
            return text;
        }

        @Override
        public Object getCellEditorValue() {
            if (this.value instanceof Molecule) {
                ((Molecule) this.value).setProperty("NAME", ((JTextField) this.editorComponent).getText());
            }
            return this.value;
        }
    }

    /**
     * Placeholder child that makes a node show an expand handle. The tree's will-expand listener
     * removes it and loads the real children.
     */
    private static final class FakeTreeNode extends DefaultMutableTreeNode {

        public FakeTreeNode() {
            super("<Empty>");
        }
    }

    private static final class FileNode extends DefaultMutableTreeNode {
        /**
         * Both fields are volatile because the background count writes them on a worker thread
         * while the renderer reads the flag on the event thread.
         */
        private volatile boolean molfile = false;
        private volatile int molecules = 0;

        public FileNode(File file) {
            super(file);
            if (file.isDirectory()) {
                // Directories get a placeholder at once, so their contents are listed only when
                // first expanded.
                insert(new FakeTreeNode(), 0);
            }
            else if (file.isFile()) {
                // first check fast: is it a Molfile?
                MolImporter importer = null;
                try {
                    // The file counts as a Molfile when constructing the importer throws no
                    // IOException. Only IOException is caught here, and the importer is always
                    // closed in the finally block.
                    importer = new MolImporter(new FileInputStream(getFile()));
                    this.molfile = true; // no exception => is Molfile
                } catch (IOException e) {
                    // no handling is intended
                } finally {
                    if (importer != null) {
                        try {
                            importer.close();
                        } catch (Exception ex) {
                            // no handling is intended
                        }
                    }
                }
                // then count the structures in the background
                Runnable moleculeCheck = new Runnable() {

                    public void run() {
                        // The count and the child insert run under the node's lock. The insert is
                        // made directly on the node, not through a DefaultTreeModel, so no tree
                        // model event is fired for it.
                        synchronized (FileNode.this) {
                            MolImporter importer = null;
                            try {
                                importer = new MolImporter(new FileInputStream(getFile()));
                                while (importer.skipRecord()) {
                                    molecules++;
                                }
                            } catch (IOException e) {
                                // no handling is intended
                            } finally {
                                if (importer != null) {
                                    try {
                                        importer.close();
                                    } catch (Exception ex) {
                                        // no handling is intended
                                    }
                                }
                            }
                            if (molecules > 0) {
                                FileNode.this.insert(new FakeTreeNode(), 0);
                            }
                        }
                    }
                };
                Executors.newSingleThreadExecutor().execute(moleculeCheck);
            }
        }

        /**
         * Always returns file/folder name (except JTree root)
         */
        @Override
        public String toString() {
            // The tree uses toString for label text, so a node for "data/a.mol" shows "a.mol".
            // Nodes whose user object is not a File fall back to the default text.
            if (getUserObject() instanceof File) {
                return ((File) getUserObject()).getName();
            }
            return super.toString();
        }

        public File getFile() {
            return this.userObject instanceof File ? (File) this.userObject : null;
        }

        public boolean isMolFile() {
            return this.molfile;
        }
    }

    /**
     * Reads every structure from the stream last given to setMoleculeInputStream. The list is
     * delivered on the event thread as a "BGLoader" PropertyChangeEvent to the listener. One
     * instance is reused for every schema selection in the example list.
     */
    private static class BackgroundMoleculeLoader implements Runnable {
        private InputStream moleculeInputStream = null;
        /**
         * Volatile because cancel is called on the event thread while run loops on a worker
         * thread.
         */
        private volatile boolean canceled = false;
        private final PropertyChangeListener listener;

        public BackgroundMoleculeLoader(PropertyChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Synchronized with setMoleculeInputStream, so a stream cannot be swapped while it is
         * being taken. Overlapping runs started on separate executors also run one after another.
         */
        public synchronized void run() {
            // A run that finds no stream returns at once; an earlier queued run has already read
            // and delivered it.
            if (this.moleculeInputStream == null) {
                return;
            }
            InputStream inputStream = this.moleculeInputStream;
            // Clearing the field means each stream is read by only one run.
            this.moleculeInputStream = null;
            List<Molecule> exampleList = new ArrayList<Molecule>();
            MolImporter importer = null;
            try {
                importer = new MolImporter(inputStream);
                Molecule mol = importer.read();
                // Cancellation is checked between records. Reading stops early, and the partial
                // list is replaced by an empty one when delivered.
                while (mol != null && !this.canceled) {
                    exampleList.add(mol);
                    mol = importer.read();
                }
            } catch (Exception e) {
                // no handling is intended
            } finally {
                if (importer != null) {
                    try {
                        importer.close();
                    } catch (Exception ex) {
                        // no handling is intended
                    }
                }
            }
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // canceled is read when this task runs on the event thread, not when reading
                    // ends. A cancel that arrives in between therefore still delivers an empty
                    // list.
                    listener.propertyChange(new PropertyChangeEvent(BackgroundMoleculeLoader.this, PROPERTY_KEY_BACKGROUND_LOADER, null, canceled ? new ArrayList<Molecule>() : exampleList));
                }
            });
        }

        public void cancel() {
            this.canceled = true;
        }

        /**
         * Resets the cancel flag so the next run reads the new stream. The loader must be handed
         * to an executor after this call, because a run that finds no stream returns at once.
         */
        public synchronized void setMoleculeInputStream(InputStream inputStream) {
            this.canceled = false;
            this.moleculeInputStream = inputStream;
        }
    }

    private ComponentFactory() {
    }

    /**
     * Used by schema property tab and example property tab.
     */
    private static JTable createPropertyEditorTable(final ReactionEditorApplication app, String propertyKey) {
        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Name");
        columnNames.add("Value");
        final DefaultTableModel model = new DefaultTableModel(columnNames, 0);
        final JTable table = new JTable(model) {

            @Override
            public boolean isCellEditable(int row, int column) {
                // The key is read from the model's name column for the row being asked about.
                String propertyKey = (String) getModel().getValueAt(row, 0);
                if (column == 0) {
                    // Reserved names cannot be renamed, but their values stay editable.
                    return !Properties.isReserved(propertyKey);
                }
                // The placeholder row's value cell stays locked until a name has been typed into
                // it.
                if (column == 1 && row + 1 == getModel().getRowCount()) {
                    return false;
                }
                return super.isCellEditable(row, column);
            }

            @Override
            public void editingStopped(ChangeEvent e) {
                TableCellEditor editor = getCellEditor();
                if (editor != null) {
                    Object value = editor.getCellEditorValue();
                    if (this.editingColumn == 0) {
                        if (value == null || value.toString().equals("")) {
                            ((DefaultTableModel) getModel()).removeRow(this.editingRow);
                        }
                        else {
                            app.setPropertyTableKey(this, value.toString(), this.editingRow);
                        }
                    }
                    else {
                        setValueAt(value, this.editingRow, this.editingColumn);
                    }
                    removeEditor();
                }
                // After every edit, if the last row has a name, a new empty row is appended, so a
                // trailing placeholder row is there again.
                if (getRowCount() > 0 && getValueAt(getRowCount() - 1, 0) != null) {
                    ((DefaultTableModel) getModel()).addRow(new Object[] { null, null });
                }
            }
        };
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Action for the name column's button. It asks for confirmation only when the selected row
        // has a non-empty value, then clears the name and stops editing, so editingStopped removes
        // the row.
        AbstractAction deletePropertyAction = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {

            public void actionPerformed(ActionEvent e) {
                PropertyCellHandler editor = (PropertyCellHandler) table.getCellEditor();
                if (editor != null) {
                    // The selected row, not the editing row, decides whether the dialog is shown.
                    // An empty or null value deletes without asking.
                    if (table.getValueAt(table.getSelectedRow(), 1) != null && table.getValueAt(table.getSelectedRow(), 1).toString().length() > 0) {
                        if (JOptionPane.showConfirmDialog(app.getApplicationFrame(), "Do you want to delete the selected property?", "Delete Property", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    editor.clearEditor();
                    editor.stopCellEditing();
                }
            }
        };
        // Action for the value column's button. It commits the edit, or cancels it if the commit
        // is refused, and then opens the application's larger editor for the schema or the
        // example. The client property set by the getter decides which one.
        AbstractAction showValueInEditorAction = new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/more.gif")) {

            public void actionPerformed(ActionEvent e) {
                TableCellEditor editor = table.getCellEditor();
                if (editor != null && !editor.stopCellEditing()) {
                    editor.cancelCellEditing();
                }
                if (table.getValueAt(table.getSelectedRow(), 0) != null) {
                    if ("Schema".equals(table.getClientProperty("ReactionEditorApplication_PropertyEditorContent"))) {
                        app.editSelectedSchemaProperty();
                    }
                    else if ("Example".equals(table.getClientProperty("ReactionEditorApplication_PropertyEditorContent"))) {
                        app.editSelectedExampleProperty();
                    }
                }
            }
        };
        // Each column gets its own handler, so the name column carries the delete button and the
        // value column carries the "more" button.
        final PropertyCellHandler propertyKeyColumnHandler = new PropertyCellHandler(deletePropertyAction);
        table.getColumnModel().getColumn(0).setCellRenderer(propertyKeyColumnHandler);
        table.getColumnModel().getColumn(0).setCellEditor(propertyKeyColumnHandler);
        final PropertyCellHandler propertyValueColumnHandler = new PropertyCellHandler(showValueInEditorAction);
        table.getColumnModel().getColumn(1).setCellRenderer(propertyValueColumnHandler);
        table.getColumnModel().getColumn(1).setCellEditor(propertyValueColumnHandler);

        // Each propertyKey event rebuilds all rows from the new molecule. The loading flag is TRUE
        // during the refill, so the callers' model listeners do not write half-built rows back
        // into the molecule.
        app.addPropertyChangeListener(propertyKey, new PropertyChangeListener() { // -> handle model things

            public void propertyChange(PropertyChangeEvent evt) {
                table.putClientProperty(PROPERTY_KEY_DATA_IS_LOADING, Boolean.TRUE);
                model.setRowCount(0); // clear all
                if (evt.getNewValue() instanceof Molecule) {
                    Molecule mol = (Molecule) evt.getNewValue();
                    for (int i = 0; i < mol.getPropertyCount(); i++) {
                        String key = mol.getPropertyKey(i);
                        // The "EXAMPLE" property in any letter case is never shown. It holds the
                        // example structures that the example list reads.
                        if (!"EXAMPLE".equalsIgnoreCase(key)) {
                            model.addRow(getPropertyRow(key, mol));
                        }
                    }
                    ((DefaultTableModel) table.getModel()).addRow(new Object[] { null, null });
                }
                table.putClientProperty(PROPERTY_KEY_DATA_IS_LOADING, Boolean.FALSE);
            }
        });
        // When a handler becomes the active editor for a wrapped value and that handler has a
        // button, the button's action is fired later. Clicking a wrapped value therefore opens the
        // larger editor directly.
        table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() instanceof PropertyCellHandler) {
                    final PropertyCellHandler handler = (PropertyCellHandler) evt.getNewValue();
                    if (handler.wrapper != null && handler.button != null) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                // JTable sets the editing column only after it fires the
                                // "tableCellEditor" change, so the column is checked in a later
                                // event-thread task.
                                if (table.getEditingColumn() == 1) {
                                    handler.button.getAction().actionPerformed(null);
                                }
                            }
                        });
                    }
                }
            }
        });

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        return table;
    }

    /**
     * Returns the cached schema property table, or builds one that follows "SelectedSchema"
     * events.
     */
    static JTable getSchemaPropertyEditorTable(final ReactionEditorApplication app) {
        if (SCHEMA_PROPERTY_TABLE_CACHE.containsKey(app)) {
            return SCHEMA_PROPERTY_TABLE_CACHE.get(app);
        }

        final JTable table = createPropertyEditorTable(app, "SelectedSchema");
        // Marker read by the value button's action to choose editSelectedSchemaProperty.
        table.putClientProperty("ReactionEditorApplication_PropertyEditorContent", "Schema");
        SCHEMA_PROPERTY_TABLE_CACHE.put(app, table);

        // Any model change outside a refill rebuilds the selected schema's properties from
        // scratch. The properties are cleared, then every named row is set in table order, with a
        // null value stored as "". Example data and the modified state are then updated through
        // the application.
        table.getModel().addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                Boolean value = (Boolean) table.getClientProperty(PROPERTY_KEY_DATA_IS_LOADING);
                if (Boolean.TRUE.equals(value)) {
                    return;
                }
                Molecule mol = app.getSelectedSchema();
                if (mol != null) {
                    mol.clearProperties();
                    for (int i = 0; i < table.getRowCount(); i++) {
                        if (table.getModel().getValueAt(i, 0) != null) {
                            String propertyKey = table.getModel().getValueAt(i, 0).toString();
                            // A row named "EXAMPLE" in any letter case is skipped, so a user-typed
                            // row cannot overwrite the examples.
                            if (!"EXAMPLE".equalsIgnoreCase(propertyKey)) {
                                String propertyValue = table.getModel().getValueAt(i, 1) == null ? "" : table.getModel().getValueAt(i, 1).toString();
                                mol.setProperty(propertyKey, propertyValue);
                            }
                        }
                    }
                    app.saveExampleData();
                    app.modified();
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        app.getGUIModule().getActions().getAction("removeSchemaProperty").setEnabled(table.getSelectedRow() != -1);
                        app.getGUIModule().getActions().getAction("moveSchemaPropertyUpwards").setEnabled(table.getSelectedRow() > 0);
                        // Moving down needs a row below that is not the trailing placeholder. With
                        // three properties plus the placeholder, only rows 0 and 1 can move down.
                        app.getGUIModule().getActions().getAction("moveSchemaPropertyDownwards").setEnabled(table.getSelectedRow() > -1 && table.getSelectedRow() < table.getRowCount() - 2);
                    }
                });
            }
        });
        // Row height is raised by 15% and truncated to an int, so 16 pixels becomes 18.
        table.setRowHeight((int) (table.getRowHeight() * 1.15f));
        return table;
    }

    /**
     * Like the schema table, but it follows "SelectedExample" and reads the selected example.
     */
    static JTable getExamplePropertyEditorTable(final ReactionEditorApplication app) {
        if (EXAPMPLE_PROPERTY_TABLE_CACHE.containsKey(app)) {
            return EXAPMPLE_PROPERTY_TABLE_CACHE.get(app);
        }

        final JTable table = createPropertyEditorTable(app, "SelectedExample");
        table.putClientProperty("ReactionEditorApplication_PropertyEditorContent", "Example");
        EXAPMPLE_PROPERTY_TABLE_CACHE.put(app, table);

        table.getModel().addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                Boolean value = (Boolean) table.getClientProperty(PROPERTY_KEY_DATA_IS_LOADING);
                if (Boolean.TRUE.equals(value)) {
                    return;
                }
                Molecule mol = app.getSelectedExample();
                if (mol != null) {
                    mol.clearProperties();
                    // Unlike the schema table, no key is skipped here. Every named row becomes a
                    // property of the example.
                    for (int i = 0; i < table.getRowCount(); i++) {
                        if (table.getModel().getValueAt(i, 0) != null) {
                            String propertyKey = table.getModel().getValueAt(i, 0).toString();
                            String propertyValue = table.getModel().getValueAt(i, 1) == null ? "" : table.getModel().getValueAt(i, 1).toString();
                            mol.setProperty(propertyKey, propertyValue);
                        }
                    }
                    app.saveExampleData();
                }
                // Called even when no example is selected, so any change outside a refill marks
                // the document modified.
                app.modified();
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        app.getGUIModule().getActions().getAction("removeExampleProperty").setEnabled(table.getSelectedRow() != -1);
                        app.getGUIModule().getActions().getAction("moveExamplePropertyUpwards").setEnabled(table.getSelectedRow() > 0);
                        // The same rule as for the schema table: the row must lie above the last
                        // real property, because the final row is the placeholder.
                        app.getGUIModule().getActions().getAction("moveExamplePropertyDownwards").setEnabled(table.getSelectedRow() > -1 && table.getSelectedRow() < table.getRowCount() - 2);
                    }
                });
            }
        });
        table.setRowHeight((int) (table.getRowHeight() * 1.15f));
        return table;
    }

    static JTree createSuperTree() {
        // A null root falls back to the filesystem roots.
        return createSuperTree(null);
    }

    private static void addFilesToNode(DefaultTreeModel model, File[] files, MutableTreeNode root) {
        // listFiles() returns null for unreadable directories
        if (files == null) {
            return;
        }
        // Sorts the caller's array in place with FILE_COMPARATOR. The nodes are inserted through
        // the model so the tree is notified.
        Arrays.sort(files, FILE_COMPARATOR);
        for (int i = 0; i < files.length; i++) {
            model.insertNodeInto(new FileNode(files[i]), root, i);
        }
    }

    /**
     * Builds a file tree under a hidden root. Directories load their children only on first
     * expansion.
     */
    static JTree createSuperTree(File treeRoot) {
        File root = treeRoot;
        final MutableTreeNode rootNode = new DefaultMutableTreeNode();
        final DefaultTreeModel model = new DefaultTreeModel(rootNode);

        final JTree tree = new JTree(model);
        tree.setRootVisible(false);
        tree.setCellRenderer(new FileTreeCellRenderer());

        // Walks up from a file, or a path that does not exist, to the nearest existing directory.
        // A file inside a folder starts the tree at that folder. When no such directory exists,
        // root ends up null.
        while (root != null && !root.isDirectory()) {
            root = root.getParentFile();
        }
        File[] topFiles = null;
        if (root != null && root.isDirectory()) {
            topFiles = root.listFiles();
        }
        else {
            // With no usable directory, the top level shows the filesystem roots.
            topFiles = File.listRoots();
        }
        addFilesToNode(model, topFiles, rootNode);
        // The hidden root is expanded so its children are visible.
        tree.expandPath(new TreePath(rootNode));

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                if (event.getPath().getLastPathComponent() instanceof MutableTreeNode) {
                    final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
                    // A placeholder first child means the node has not been loaded yet. It is
                    // removed and, for directories, replaced by the sorted listing. A loaded node
                    // has no placeholder, so later expansions do not list it again.
                    if (parent.getChildCount() > 0 && parent.getChildAt(0) instanceof FakeTreeNode) {
                        model.removeNodeFromParent((MutableTreeNode) parent.getChildAt(0));
                        if (parent.getUserObject() instanceof File) {
                            File file = (File) parent.getUserObject();
                            if (file.isDirectory()) {
                                addFilesToNode(model, file.listFiles(), parent);
                            }
                        }
                    }
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // nothing to do
            }
        });

        // When the top level has exactly one entry, such as a single filesystem root, that entry
        // is expanded too.
        if (rootNode.getChildCount() == 1) {
            tree.expandPath(new TreePath(new Object[] { rootNode, rootNode.getChildAt(0) }));
        }
        tree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return tree;
    }

    /**
     * set up the table here and return the GUI
     * @param app the application for which the GUI will be cached
     */
    static JTable getReactionTable(final ReactionEditorApplication app) {
        if (TABLE_CACHE.containsKey(app)) {
            return TABLE_CACHE.get(app);
        }
        JTable table = new JTable(new DefaultTableModel(new Object[] { "Reactions" }, 0));
        table.getColumnModel().getColumn(0).setCellRenderer(new MoleculeNameTableCellRenderer());
        table.getColumnModel().getColumn(0).setCellEditor(new MoleculeNameTableCellEditor());

        table.getModel().addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                // An UPDATE, such as a name edit, copies the molecule's "NAME" into the "NAME" row
                // of the schema property table. That setValueAt fires the schema table's model
                // listener, which writes the properties back into the selected schema.
                if (e.getType() == TableModelEvent.UPDATE) {
                    JTable propTable = getSchemaPropertyEditorTable(app);
                    for (int i = 0; i < propTable.getRowCount(); i++) {
                        if ("NAME".equals(propTable.getValueAt(i, 0))) {
                            // The molecule is taken from the first changed row. With single
                            // selection, edits change one row at a time.
                            Molecule mol = (Molecule) table.getValueAt(e.getFirstRow(), e.getColumn());
                            ((DefaultTableModel) propTable.getModel()).setValueAt(mol.getProperty("NAME"), i, 1);
                            return;
                        }
                    }
                }
            }
        });
        app.addPropertyChangeListener("DocumentPath", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                synchronized (table) {
                    final File file = evt.getNewValue() != null ? new File(evt.getNewValue().toString()) : null;
                    // A null or unreadable path leaves the current rows as they are and fires no
                    // loading events.
                    if (file != null && file.canRead()) {
                        // Loading starts with "DataIsLoading" going true here. It goes false on
                        // the event thread after the rows have been replaced.
                        app.firePropertyChange("DataIsLoading", false, true);
                        Runnable moleculeRead = new Runnable() {

                            public void run() {
                                synchronized (table) {
                                    // Structures are read on a worker thread and the rows are
                                    // replaced on the event thread; any read error leaves only
                                    // the structures read before it.
                                    final List<Molecule> molecules = new ArrayList<Molecule>();
                                    MolImporter importer = null;
                                    try {
                                        importer = new MolImporter(new FileInputStream(file));
                                        Molecule mol = importer.read();
                                        while (mol != null) {
                                            molecules.add(mol);
                                            mol = importer.read();
                                        }
                                    } catch (IOException e) {
                                        // no handling is intended
                                    } finally {
                                        if (importer != null) {
                                            try {
                                                importer.close();
                                            } catch (Exception ex) {
                                                // no handling is intended
                                            }
                                        }
                                    }
                                    SwingUtilities.invokeLater(new Runnable() {

                                        public void run() {
                                            DefaultTableModel model = (DefaultTableModel) table.getModel();
                                            // Clearing all rows also clears the selection, which
                                            // fires a "SelectedSchema" event with null before the
                                            // new rows are added.
                                            model.setRowCount(0);
                                            for (Molecule molecule : molecules) {
                                                model.addRow(new Object[] { molecule });
                                            }
                                            app.firePropertyChange("DataIsLoading", true, false);
                                        }
                                    });
                                }
                            }
                        };
                        // Each document load gets its own executor. The lock on the table inside
                        // the task makes overlapping loads read one after another.
                        Executors.newSingleThreadScheduledExecutor().execute(moleculeRead);
                    }
                }
            }
        });
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            private Object oldValue = null;

            // Sends "SelectedSchema" with the previous selection as the old value. The value is
            // null when no row is selected. The menu actions are updated in a later event-thread
            // task.
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                Object selectedValue = table.getSelectedRow() == -1 ? null : table.getValueAt(table.getSelectedRow(), 0);
                app.firePropertyChange("SelectedSchema", this.oldValue, selectedValue);
                this.oldValue = selectedValue;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        app.getGUIModule().getActions().getAction("addSchema").setEnabled(table.getSelectedRow() != -1);
                        app.getGUIModule().getActions().getAction("removeSchema").setEnabled(table.getSelectedRow() != -1);
                        app.getGUIModule().getActions().getAction("moveSchemaUpwards").setEnabled(table.getSelectedRow() > 0);
                        // Only rows above the last one can move down, so with five rows, rows 0 to
                        // 3 qualify.
                        app.getGUIModule().getActions().getAction("moveSchemaDownwards").setEnabled(table.getSelectedRow() > -1 && table.getSelectedRow() < table.getRowCount() - 1);
                        app.getGUIModule().getActions().getAction("addSchemaProperty").setEnabled(table.getSelectedRow() != -1);
                        // Removing a schema property depends on the property table's selection,
                        // not on this table's.
                        app.getGUIModule().getActions().getAction("removeSchemaProperty").setEnabled(getSchemaPropertyEditorTable(app).getSelectedRow() != -1);
                    }
                });
            }
        });
        // A new schema structure replaces the molecule in the selected row, or is appended when
        // nothing is selected. Replacing a row fires the UPDATE handled above.
        app.addPropertyChangeListener("ReactionEditorApplication_SchemaStructure", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                int row = table.getSelectedRow();
                if (row != -1) {
                    ((DefaultTableModel) table.getModel()).setValueAt(evt.getNewValue(), row, 0);
                }
                else {
                    ((DefaultTableModel) table.getModel()).addRow(new Object[] { evt.getNewValue() });
                }
            }
        });
        TABLE_CACHE.put(app, table);
        return table;
    }

    /**
     * Paints the selected schema on a white background and repaints whenever the selected schema
     * or its structure changes. A double click with the left button opens the schema editor.
     */
    static JComponent getSchemaCanvas(final ReactionEditorApplication app) {
        if (SCHEMA_CANVAS_CACHE.containsKey(app)) {
            return SCHEMA_CANVAS_CACHE.get(app);
        }
        final JComponent component = new JComponent() {

            @Override
            protected void paintComponent(Graphics g) {
                // The background is filled through a copy of the Graphics, which is then disposed.
                // The molecule is drawn on the original Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                if (app.getSelectedSchema() != null) {
                    // Uses a 15-pixel margin on every side, so a 300x200 canvas draws into a
                    // 270x170 area starting at (15,15).
                    AlchemistMoleculePainter.drawMolecule(15, 15, app.getSelectedSchema(), g, new Dimension(getWidth() - 30, getHeight() - 30));
                }
            }
        };

        PropertyChangeListener schemaListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                component.repaint();
            }
        };
        app.addPropertyChangeListener("SelectedSchema", schemaListener);
        app.addPropertyChangeListener("ReactionEditorApplication_SchemaStructure", schemaListener);

        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    app.editSelectedSchema();
                }
            }
        });

        SCHEMA_CANVAS_CACHE.put(app, component);
        return component;
    }

    /**
     * @param app the application for which the GUI will be cached
     */
    static JList getExampleList(final ReactionEditorApplication app) {
        if (EXAMPLE_LIST_CACHE.containsKey(app)) {
            return EXAMPLE_LIST_CACHE.get(app);
        }
        DefaultListModel model = new DefaultListModel();
        final JList list = new JList(model) {

            private static final long serialVersionUID = -5718350951057398918L;

            @Override
            protected void paintComponent(Graphics g) {
                // While loading, the normal list painting is replaced by a white area with a grey
                // "Loading..." message.
                if (Boolean.TRUE.equals(getClientProperty(PROPERTY_KEY_DATA_IS_LOADING))) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.WHITE);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    AlchemistGraphicsUtilities.renderMessageOnComponent(g2, "Loading...", Color.GRAY, getWidth(), getHeight());
                    g2.dispose();
                }
                else {
                    super.paintComponent(g);
                }
            }
        };
        // Forward selections to property view and menu etc.
        list.addListSelectionListener(new ListSelectionListener() {

            private Object oldValue = null;

            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // When items exist but none is selected, the first visible item is selected.
                // Setting the index runs this listener again before the rest of this call.
                if (list.getSelectedIndex() == -1 && list.getModel().getSize() > 0) {
                    list.setSelectedIndex(list.getFirstVisibleIndex());
                }
                app.firePropertyChange("SelectedExample", this.oldValue, list.getSelectedValue());
                this.oldValue = list.getSelectedValue();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        app.getGUIModule().getActions().getAction("addExample").setEnabled(list.getSelectedIndex() != -1);
                        app.getGUIModule().getActions().getAction("removeExample").setEnabled(list.getSelectedIndex() != -1);
                        app.getGUIModule().getActions().getAction("moveExampleUpwards").setEnabled(list.getSelectedIndex() > 0);
                        app.getGUIModule().getActions().getAction("moveExampleDownwards").setEnabled(list.getSelectedIndex() > -1 && list.getSelectedIndex() < list.getModel().getSize() - 1);
                        app.getGUIModule().getActions().getAction("addExampleProperty").setEnabled(list.getSelectedIndex() != -1);
                        app.getGUIModule().getActions().getAction("removeExampleProperty").setEnabled(getExamplePropertyEditorTable(app).getSelectedRow() != -1);
                    }
                });
            }
        });

        list.setCellRenderer(new MoleculeListCellRenderer(list));
        // When the loaded examples arrive, the model contents are replaced, then the test results
        // are computed. Because this happens after filling, the results array lines up with the
        // list indices. Finally the loading flag is cleared and the list is repainted.
        final BackgroundMoleculeLoader loader = new BackgroundMoleculeLoader(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                DefaultListModel model = (DefaultListModel) list.getModel();
                model.removeAllElements();
                if (evt.getNewValue() instanceof List) {
                    for (Molecule mol : (List<Molecule>) evt.getNewValue()) {
                        model.addElement(mol);
                    }
                }
                list.putClientProperty(PROPERTY_KEY_TEST_RESULTS, testSelectedReaction(app));
                list.putClientProperty(PROPERTY_KEY_DATA_IS_LOADING, Boolean.FALSE);
                list.repaint();
            }
        });

        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    app.editSelectedExample();
                }
            }
        });

        PropertyChangeListener schemaListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                DefaultListModel model = (DefaultListModel) list.getModel();
                model.removeAllElements();
                if (evt.getNewValue() instanceof Molecule) {
                    // The schema's "EXAMPLE" property text is parsed as structure records.
                    // getBytes uses the platform default charset.
                    String examples = ((Molecule) evt.getNewValue()).getProperty("EXAMPLE");
                    // Any load still running is cancelled first. setMoleculeInputStream then
                    // clears the flag again for the new load.
                    loader.cancel();
                    if (examples != null) { // load examples asynchronously
                        loader.setMoleculeInputStream(new ByteArrayInputStream(examples.getBytes()));
                        list.putClientProperty(PROPERTY_KEY_DATA_IS_LOADING, Boolean.TRUE);
                        // Each selection runs the shared loader on a new executor. The loader's
                        // synchronized run keeps these runs from overlapping.
                        Executors.newSingleThreadExecutor().execute(loader);
                    }
                }
                else {
                    // With no schema selected, the list stays empty and any pending load is
                    // cancelled.
                    loader.cancel();
                }
            }
        };
        app.addPropertyChangeListener("SelectedSchema", schemaListener);

        app.addPropertyChangeListener("ReactionEditorApplication_ExampleStructure", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                int index = list.getSelectedIndex();
                // An example is replaced only when a row is selected and the event has an old
                // value. Otherwise the new example is appended and selected, which fires
                // "SelectedExample".
                if (index != -1 && evt.getOldValue() != null) { // replace
                    ((DefaultListModel) list.getModel()).setElementAt(evt.getNewValue(), index);
                }
                else {
                    ((DefaultListModel) list.getModel()).addElement(evt.getNewValue());
                    list.setSelectedIndex(list.getModel().getSize() - 1);
                }
                // The examples are tested again because the list changed, and then the example
                // data is saved through the application.
                list.putClientProperty(PROPERTY_KEY_TEST_RESULTS, testSelectedReaction(app));
                list.repaint();
                app.saveExampleData();
            }
        });

        EXAMPLE_LIST_CACHE.put(app, list);
        return list;
    }

    /**
     * "STANDARDIZATION" values are wrapped, so the table shows a placeholder and clicking the cell
     * opens the larger editor. All other values are stored as the molecule returns them.
     */
    private static final Object[] getPropertyRow(String key, Molecule mol) {
        Object value = mol.getProperty(key);
        if ("STANDARDIZATION".equals(key)) {
            value = new PropertyWrapper(value); // -> rendering
        }
        return new Object[] { key, value };
    }

    /**
     * Builds an HTML tooltip. Null or empty text gives no tooltip. Text longer than 300 characters
     * is cut to 300 and followed by "...". Words are wrapped at about 400 pixels in the default
     * label font, angle brackets are escaped, and line breaks become "<br>".
     */
    private static final String createToolTip(String toolTipText) {
        String text = toolTipText;
        // The label only supplies font metrics for measuring line width.
        JLabel label = new JLabel();
        if (text == null || "".equals(text)) {
            return null;
        }
        if (text.length() > 300)
            text = text.substring(0, 300) + "...";
        // Splits on single spaces or line breaks, so existing line breaks count as word gaps and
        // the lines are wrapped again from scratch.
        String[] words = text.split(" |\n");
        StringBuffer textBuff = new StringBuffer();
        StringBuffer lineBuff = new StringBuffer();

        for (int i = 0; i < words.length; i++) {
            // The width is checked before a word is appended, so a line can run past 400 pixels by
            // up to one word.
            if (SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()), lineBuff.toString()) < 400) {
                lineBuff.append(' ');
                lineBuff.append(words[i]);
            }
            else {
                textBuff.append(lineBuff.toString());
                textBuff.append('\n');
                lineBuff = new StringBuffer(words[i]);
            }

        }
        textBuff.append(lineBuff.toString());
        text = textBuff.toString();
        // Escaping happens before line breaks become "<br>", so the inserted tags are not escaped.
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        text = text.replaceAll("\n", "<br>");

        return "<html>" + text + "</html>";
    }

    /**
     * Returns one message per example in list order: an empty string when the example passes, or
     * text saying it failed or is not a reaction. Returns null when the selected reaction row does
     * not hold an RxnMolecule.
     */
    private static final String[] testSelectedReaction(final ReactionEditorApplication app) {
        List<String> result = new ArrayList<String>();
        JList list = getExampleList(app);
        Molecule example = null;
        // The reaction is taken from the selected row; with no reaction selected, no results are
        // returned.
        int row = getReactionTable(app).getSelectedRow();
        Object selected = row == -1 ? null : getReactionTable(app).getValueAt(row, 0);
        if (!(selected instanceof RxnMolecule)) {
            return null;
        }
        RxnMolecule reaction = (RxnMolecule) selected;

        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Every list element is cast to Molecule, so the example model must hold only
            // molecules.
            example = (Molecule) list.getModel().getElementAt(i);
            if (example.isReaction()) {
                // Each example is tested on its own against the reaction. A non-null result from
                // the tester counts as a failure.
                if (ReactionExampleTester.testReactionExamples(reaction, Arrays.asList(new RxnMolecule[] { (RxnMolecule) example }), true, false) != null) {
                    result.add("This example is not working!");
                }
                else {
                    result.add("");
                }
            }
            else {
                result.add("This example is not a reaction!");
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
