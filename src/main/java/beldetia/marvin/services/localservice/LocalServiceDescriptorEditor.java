/*
 * Lets the user pick a JAR file, scans its classes for public methods whose parameters are all of
 * the supported types, shows them as a two-level class/method tree, and fills an argument table
 * for the selected method. The Browse action and setDescriptor both rebuild the tree through
 * updateTree; a tree selection runs updateArgumentTable, which records the method's alias and
 * argument aliases in fields, and then validate. getDescriptor reads the selected leaf, the file
 * name text, the edited arguments and those alias fields to build a LocalServiceDescriptor.
 * setDescriptor does the reverse: it loads the tree from the descriptor's URL and finds and
 * selects the matching method. Swing components are created lazily by their getters, and each
 * getter returns the same instance on later calls.
 */
package beldetia.marvin.services.localservice;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * GUI component to create service call descriptors for local java classes
 *
 * 
 */
public class LocalServiceDescriptorEditor implements ServiceDescriptorEditor<LocalServiceDescriptor> {
    
    /**
     * Name of the property used to store the last used directory
     */
    public static final String PROPERTY_KEY_LAST_USED_DIR = "localServiceDescriptorEditorLastUsedDir";
    
    
    /**
     * Contains the class definition and a selected method
     *
     */
    private static final class MethodDescriptor {
        /**
         * Class that was scanned in the JAR; since methods come from getMethods, the method may be
         * declared in a superclass, and this class, not the declaring one, becomes the
         * descriptor's class name.
         */
        private final Class<?> methodClass;
        private final Method method;
        
        public MethodDescriptor(Class<?> methodClass, Method method) {
            this.methodClass = methodClass;
            this.method = method;
        }

        /**
         * Returns the parameter list of the method
         * 
         * @return
         */
        public String getArgumentString() {
            // Joins the fully qualified parameter type names, e.g. a method taking a String and an
            // Integer gives "(java.lang.String, java.lang.Integer)"; the separator is added only
            // between entries, so one parameter gives "(java.lang.String)".
            StringBuilder buffer = new StringBuilder("(");
            Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                buffer.append(params[i].getName());
                if (i+1 < params.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(")");
            return buffer.toString();
        }
        
        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Gives "name(params)", e.g. "calc(java.lang.String)"; this text is the sort key in
            // updateTree, and the tree shows it as the leaf label because the leaf's user object
            // is this descriptor.
            StringBuilder builder = new StringBuilder(method.getName());
            builder.append(getArgumentString());
            return builder.toString();
        }
        
        /**
         * Returns the class containing the target method
         * 
         * @return
         */
        public Class<?> getMethodClass() {
            return methodClass;
        }
        
        
        /**
         * Returns the target method
         * 
         * @return
         */
        public Method getMethod() {
            return method;
        }
        
    }

    
    /**
     * Main panel of the editor
     */
    private JPanel mainPanel = null;
    
    /**
     * Filename text field
     */
    private JTextField fileNameText = null;

    /**
     * File tree of the jar file
     */
    private JTree methodTree = null;
    
    /**
     * Method argument editor
     */
    private ServiceArgumentEditor argumentEditor = null;
    
    /**
     * File Chooser to get a new jar file
     */
    private JFileChooser fileChooser = null;
    
    /**
     * Split pane to contain argument editor and file tree
     */
    private JSplitPane splitPane = null;
    
    /**
     * Status of the editor
     */
    private boolean valid = false;
    
    /**
     * Aliases of the method arguments defined by the Alias annotation
     */
    private String[] argumentAliases = null;
    
    /**
     * method alias defined by the Alias annotation. null if not defined
     */
    private String methodAlias = null;
    
    /**
     * Property change support
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * Parameter types a method may use to be listed; membership is by exact Class identity, so
     * primitives such as int, subclasses and arrays are not accepted.
     */
    private static final Set<Class<?>> supportedClasses;
    static {
        Class<?>[] classes = new Class<?>[] {
                MDocument.class,
                Molecule.class,
                String.class,
                Integer.class,
                Long.class,
                Double.class,
                Float.class,
                Boolean.class
                };
        // Wrapped as unmodifiable so the shared static set cannot be altered by any editor
        // instance.
        supportedClasses = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(classes)));
    }
    
    /**
     * Browse action to get a jar file
     */
    private Action BROWSE_ACTION = new AbstractAction("Browse") {
        public void actionPerformed(final ActionEvent e) {
            
            UserSettings userSettings = null;
            // The host can put a UserSettings object on the editor component under the
            // "UserSettings" client property; without it the chooser opens in its default
            // directory and nothing is remembered.
            Object userSettingsObject = getEditor().getClientProperty("UserSettings");
            if (userSettingsObject instanceof UserSettings) {
                userSettings = (UserSettings) userSettingsObject;
                String path = userSettings.getProperty(PROPERTY_KEY_LAST_USED_DIR);
                if (path != null) {
                    File dir = new File(path);
                    // A stored directory that no longer exists or cannot be read is ignored
                    // instead of being passed to the chooser.
                    if (dir.canRead()) {
                        getFileChooser().setCurrentDirectory(dir);
                    }
                }
            }
            // The directory is saved only when the user approves a file, so cancelling leaves the
            // remembered directory unchanged.
            if (getFileChooser().showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION) {
                if (userSettings != null) {
                    userSettings.setProperty(PROPERTY_KEY_LAST_USED_DIR, getFileChooser().getCurrentDirectory().getAbsolutePath());
                }
                getFileNameText().setText(getFileChooser().getSelectedFile().getAbsolutePath());
                
                // Loading a new JAR replaces the whole tree, so validate runs afterwards to
                // recompute the valid flag against the new tree.
                updateTree(getFileChooser().getSelectedFile());
                validate();
            }
        }
    };

    
    /**
     * @see beldetia.marvin.services.ServiceDescriptorEditor#getEditor()
     */
    public JComponent getEditor() {
        return getMainPanel();
    }
    
    
    /**
     * Main panel of the editor
     * 
     * @return
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Columns are label, gap, two growing columns, gap, button; rows hold the file row,
            // the caption row and the split pane, and only the last content row grows vertically.
            FormLayout layout = new FormLayout("pref, 2dlu, fill:min:grow, 4dlu, fill:min:grow, 2dlu, pref",
                                               "2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu");
            // Columns 3 and 5 are grouped so they keep equal widths; the file text field spans
            // columns 3 to 5.
            layout.setColumnGroups(new int[][] { {3,5} });
            mainPanel = new JPanel(layout);
            mainPanel.add(new JLabel("Java Archive (JAR): "), cc.xy(1, 2));
            mainPanel.add(getFileNameText(), cc.xyw(3, 2, 3));
            mainPanel.add(new JButton(BROWSE_ACTION), cc.xy(7, 2));
            
            mainPanel.add(new JLabel("Select a function"), cc.xyw(1, 4, 7));
            mainPanel.add(getSplitPane(), cc.xyw(1, 6, 7));
        }
        return mainPanel;
    }
    
    
    /**
     * Splitpane contains file tree and argument editor
     * 
     * @return
     */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            // The method tree sits above the argument table; continuous layout redraws both while
            // the divider is dragged.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                    new JScrollPane(getMethodTree()),
                    new JScrollPane(getArgumentEditor().getEditor()));
            // A weight of 1.0 gives all extra height to the tree on top, so the table pane keeps
            // the size set by updateArgumentTable.
            splitPane.setResizeWeight(1.0);
            // The parent here is the scroll pane's viewport; giving it the table's background
            // keeps the empty area below the rows from showing a different colour.
            getArgumentEditor().getEditor().getParent().setBackground(getArgumentEditor().getEditor().getBackground());
        }
        return splitPane;
    }
    
    
    /**
     * Filename text field
     * @return
     */
    private JTextField getFileNameText() {
        if (fileNameText == null) {
            fileNameText = new JTextField();
            // Read-only so the text always names the file the tree was loaded from; it changes
            // only through Browse, setDescriptor or the load error path.
            fileNameText.setEditable(false);
        }
        return fileNameText;
    }
    
    
    /**
     * File tree of the jar file
     * 
     * @return
     */
    private JTree getMethodTree() {
        if (methodTree == null) {
            // The root is an empty hidden node, so the visible top level holds one node per class
            // name.
            methodTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
            methodTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            methodTree.setRootVisible(false);
            methodTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            // Any selection change, including clearing it, refills the argument table and then
            // revalidates; a null lead path empties the table.
            methodTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(final TreeSelectionEvent e) {
                    TreePath path = e.getNewLeadSelectionPath();
                    updateArgumentTable(path == null ? null : (TreeNode) path.getLastPathComponent());
                    validate();
                }
            });
        }
        return methodTree;
    }
    
    
    /**
     * Argument editor
     * 
     * @return
     */
    private ServiceArgumentEditor getArgumentEditor() {
        if (argumentEditor == null) {
            // argumentEditor is assigned before updateArgumentTable is called below, so that
            // method's own call to getArgumentEditor returns this instance instead of recursing.
            argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor();
            Component editor = argumentEditor.getEditor();
            // Table edits change the model, and each change revalidates so the valid flag follows
            // the argument values.
            if (editor instanceof JTable) {
                ((JTable) editor).getModel().addTableModelListener(new TableModelListener() {
                    public void tableChanged(final TableModelEvent e) {
                        validate();
                    }
                });

            }
            PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    validate();
                }
            };
            // Revalidates when the argument editor fires its "serviceArgument" property change,
            // which covers editors that are not tables.
            argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", listener);
            // Starts with an empty table and queues the divider adjustment for the initial layout.
            updateArgumentTable(null);
        }
        return argumentEditor;
    }
    
    
    /**
     * File Chooser to get a new jar file
     * 
     * @return
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            try {
                fileChooser = new JFileChooser();
                // Filters the chooser to directories, so the user can still navigate, and to files
                // whose path ends in ".jar" in any letter case.
                fileChooser.setFileFilter(new FileFilter() {
                    /**
                     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
                     */
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".jar");
                    }

                    /**
                     * @see javax.swing.filechooser.FileFilter#getDescription()
                     */
                    @Override
                    public String getDescription() {
                        return "Java Archive File (*.jar)";
                    }
                });
            } catch (Exception e) {}
        }
        return fileChooser;
    }
    
    /**
     * Update the file tree using the given file.
     * 
     * @param file
     */
    private void updateTree(final File file) {
        // A fresh model is built on each call, so methods from a previously loaded JAR never
        // remain; a null or unreadable file results in an empty tree.
        DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode());
        if (file != null && file.canRead()) {
            JarInputStream stream = null;
            try {
                ClassLoader loader = getClass().getClassLoader();
                try {
                    // The JAR loader delegates to this class's loader, so parameter types such as
                    // MDocument resolve to the same Class objects held in supportedClasses; if the
                    // URL cannot be built, scanning falls back to this class's loader.
                    loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, loader);
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, e.getMessage(), e);
                }
                // JAR entries are read straight from the file, one at a time, and each class entry
                // is loaded by name through the loader above.
                stream = new JarInputStream(new FileInputStream(file));
                JarEntry entry = stream.getNextJarEntry();
                List<MethodDescriptor> entries = new ArrayList<MethodDescriptor>();
                while (entry != null) {
                    if (entry.getName().endsWith(".class")) {
                        // Drops the six characters of ".class" and turns path separators into
                        // dots, e.g. "com/x/Foo.class" becomes "com.x.Foo".
                        String className = entry.getName().substring(0, entry.getName().length()-6);
                        className = className.replaceAll("/", "\\.");
                        // Loads the class with initialization off, so static initializers in the
                        // JAR do not run merely by listing its methods.
                        Class<?> classInFile = Class.forName(className, false, loader);
                        
                        // getConstructors returns public constructors only, so a class is
                        // considered only if it has a public constructor without parameters; the
                        // loop stops at the first one found.
                        boolean hasDefaultConstructor = false;
                        Constructor<?>[] constructors = classInFile.getConstructors();
                        for (int i = 0; i < constructors.length && !hasDefaultConstructor; i++) {
                            if (constructors[i].getParameterTypes().length == 0) {
                                hasDefaultConstructor = true;
                            }
                        }
                        if (hasDefaultConstructor) {
                            // getMethods includes public inherited methods such as those of
                            // Object; equals(Object) and wait(long) are dropped by the type check,
                            // and no-parameter methods such as hashCode by the length check.
                            for (final Method method : classInFile.getMethods()) {
                                boolean skip = false;
                                // Methods without parameters are never listed; a method is kept
                                // only if it has at least one parameter and every parameter type
                                // is in supportedClasses.
                                if (method.getParameterTypes().length > 0) {
                                    Class<?>[] params = method.getParameterTypes();
                                    for (int i = 0; i < params.length && !skip; i++) {
                                        if (!supportedClasses.contains(params[i])) {
                                            skip = true;
                                        }
                                    }
                                    if (!skip) {
                                        entries.add(new MethodDescriptor(classInFile, method));
                                    }
                                }
                            }
                        }
                    }
                    entry = stream.getNextJarEntry();
                }
                
                /* sort the methods alphabetically */
                Collections.sort(entries, new Comparator<MethodDescriptor>() {
                    // Sorting is global across classes by "name(params)", so methods within a
                    // class appear alphabetically and each class node is created when its first
                    // method in that order is reached.
                    public int compare(MethodDescriptor o1, MethodDescriptor o2) {
                        return o1.toString().compareTo(o2.toString());
                    }
                });
                
                // Builds "className/methodName(params)", e.g. "com.x.Foo/calc(java.lang.String)";
                // Java class and type names contain no slash, so the split yields a class segment
                // and a method segment.
                for (MethodDescriptor descriptor : entries) {
                    StringBuilder builder = new StringBuilder(descriptor.getMethodClass().getName());
                    builder.append("/").append(descriptor.getMethod().getName());
                    builder.append(descriptor.getArgumentString());
                    
                    String[] path = builder.toString().split("/");
                    
                    // Walks down from the root, reusing a child whose user object equals the
                    // segment text; class nodes hold their name as a String, which is what
                    // getMatchingClassNode compares against.
                    MutableTreeNode node = (MutableTreeNode) model.getRoot();
                    for (int i = 0; i < path.length; i++) {
                        MutableTreeNode nextNode = null;
                        for (int j = 0; j < node.getChildCount() && nextNode == null; j++) {
                            if (((DefaultMutableTreeNode) node.getChildAt(j)).getUserObject().equals(path[i])) {
                                nextNode = (MutableTreeNode) node.getChildAt(j);
                            }
                        }
                        
                        if (nextNode == null) {
                            nextNode = new DefaultMutableTreeNode(path[i]);
                            // Only the last segment's node stores the MethodDescriptor, which is
                            // how updateArgumentTable and getDescriptor recognise a method leaf.
                            if (i+1 >= path.length) {
                                nextNode.setUserObject(descriptor);
                            }
                            node.insert(nextNode, node.getChildCount());
                        }
                        
                        node = nextNode;
                    }
                }
            } catch (Throwable t) {
                // Any failure, including linkage errors from classes whose dependencies are not
                // present, stops the scan; because nodes are added only after the scan, a failure
                // while reading entries leaves the new model empty.
                Logger.getLogger(getClass().getName()).log(Level.INFO, t.getMessage(), t);
                JOptionPane.showMessageDialog(getEditor(), "Can not load jar file", "File error", JOptionPane.ERROR_MESSAGE);
                // Clears the file name so getDescriptor does not pair a file that failed to load
                // with a method.
                getFileNameText().setText("");
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e1) {}
                }
            }
        }
        // Installed after the try block, so the tree is replaced even when loading failed.
        getMethodTree().setModel(model);
    }

    
    /**
     * Update the argument editor using the inner information of method represented by the given
     * tree node.
     * 
     * @param node
     */
    private void updateArgumentTable(final TreeNode node) {
        Component editor = getArgumentEditor().getEditor();
          
        // Rows are cleared first, so any selection other than a method leaf leaves the table
        // empty.
        if (editor instanceof JTable) {
            ((DefaultTableModel) ((JTable) editor).getModel()).setRowCount(0);
        }
        // Only leaves holding a MethodDescriptor fill the table; class nodes and a null node fall
        // through to the divider adjustment alone.
        if (node instanceof DefaultMutableTreeNode && node.isLeaf() && ((DefaultMutableTreeNode) node).getUserObject() instanceof MethodDescriptor) {
            MethodDescriptor descriptor = (MethodDescriptor) ((DefaultMutableTreeNode) node).getUserObject();
            
            // The Alias annotation supplies a method alias through name() and positional argument
            // aliases through params(); without it both fields are reset to null.
            Alias aliasAnnotation = descriptor.method.getAnnotation(Alias.class);
            if (aliasAnnotation != null) {
                methodAlias = aliasAnnotation.name();
                // Sized to the parameter count; positions beyond params() stay null, e.g. three
                // parameters with params() {"a"} give {"a", null, null}.
                argumentAliases = new String[descriptor.method.getParameterTypes().length];
                // Old value null makes PropertyChangeSupport fire whenever the name is set, so
                // listeners are told the preferred name on every such selection.
                propertyChangeSupport.firePropertyChange("PreferredName", null, aliasAnnotation.name());
                for (int i = 0; i < argumentAliases.length; i++) {
                    if (i < aliasAnnotation.params().length) {
                        argumentAliases[i] = aliasAnnotation.params()[i];
                    }
                }
            } else {
                methodAlias = null;
                argumentAliases = null;
            }
            
            // A Description annotation's value() is published as "PreferredDescription" for
            // listeners on getPropertyChangeSupport.
            Description descriptionAnnotation =  descriptor.method.getAnnotation(Description.class);
            if (descriptionAnnotation != null) {
                propertyChangeSupport.firePropertyChange("PreferredDescription", null, descriptionAnnotation.value());
            }
            
            
            // One row per parameter, holding its Class and its alias or null; the last two columns
            // start empty.
            if (editor instanceof JTable) {
                for (int i = 0; i < descriptor.method.getParameterTypes().length; i++) {
                    ((DefaultTableModel) ((JTable) editor).getModel()).addRow(new Object[] {
                            descriptor.method.getParameterTypes()[i],
                            argumentAliases == null ? null : argumentAliases[i],
                            null,
                            null
                    });
                    
                }
            }
        }
        
        // Deferred to a later event-queue turn, after the table has laid out its rows, so the
        // header and row heights used below are current.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Component editor = getArgumentEditor().getEditor();
                if (editor instanceof JTable) {
                    if (((JTable) editor).getRowCount() > 0) {
                        // Sizes the lower pane to fit the header and the rows, e.g. a 400-pixel
                        // split, 20-pixel header and two 16-pixel rows with 1-pixel margin give
                        // 400 - 20 - 34 - 16 = 330.
                        int prefLoc = getSplitPane().getHeight() - ((JTable) editor).getTableHeader().getHeight();
                        for (int i = 0; i < ((JTable) editor).getRowCount(); i++) {
                            prefLoc -= ((JTable) editor).getRowHeight(i) + ((JTable) editor).getRowMargin();
                        }
                        // One extra row height is subtracted as additional room below the last
                        // row.
                        prefLoc -= ((JTable) editor).getRowHeight();
                        getSplitPane().setDividerLocation(prefLoc);
                    } else if (((JTable) editor).isDisplayable()) {
                        // With no rows the divider moves fully down, hiding the table pane; this
                        // is skipped until the table is displayable.
                        getSplitPane().setDividerLocation(1.0);
                    }
                }
            }
        });
    }
    

    /**
     * @see beldetia.marvin.services.ServiceDescriptorEditor#getPropertyChangeSupport()
     */
    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }
    
    
    /**
     * @see beldetia.marvin.services.ServiceDescriptorEditor#isValid()
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    
    /**
     * Validate the editor and set the status of the editor
     */
    private void validate() {
        TreePath path = getMethodTree().getSelectionPath();
        boolean oldValue = valid;
        // The local variable shadows the field: valid means a leaf is selected and the argument
        // editor reports valid arguments; no selection gives false.
        boolean valid = path == null ? false : ((TreeNode) path.getLastPathComponent()).isLeaf();
        valid = valid && getArgumentEditor().hasValidArguments();
        this.valid = valid;
        // Uses the component's boolean firePropertyChange, which fires "EditorValid" only when the
        // value actually changes.
        getEditor().firePropertyChange("EditorValid", oldValue, valid);
    }

    
    /**
     * @see beldetia.marvin.services.ServiceDescriptorEditor#setDescriptor(beldetia.marvin.services.ServiceDescriptor)
     */
    @Override
    public void setDescriptor(LocalServiceDescriptor descriptor) {
        // A null descriptor clears the file name and installs an empty tree.
        if (descriptor == null) {
            getFileNameText().setText("");
            updateTree(null);
        } else {
            // The descriptor's URL is used as a plain file path to reload the JAR.
            String fileName = descriptor.getURL();
            if (fileName == null) {
                getFileNameText().setText("");
            } else {
                getFileNameText().setText(fileName);
                // Rebuilding the tree first is required, since the matching path is searched in
                // the freshly installed model.
                updateTree(new File(fileName));
                
                // Selecting the path runs the tree listener, which fills the table with types and
                // aliases before the stored arguments are applied.
                TreePath path = getMatchingMethodPath(getMethodTree().getModel().getRoot(), descriptor);
                getMethodTree().setSelectionPath(path);
                if (path != null) {
                    final List<ServiceArgument<?>> args = descriptor.getArguments();
                    // Applying the stored arguments is queued behind the divider adjustment that
                    // the selection queued, so they are set after that pass.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getArgumentEditor().setServiceArguments(args);
                        }
                    });
                }
            }
        }
    }


    /**
     * @see beldetia.marvin.services.ServiceDescriptorEditor#getDescriptor()
     */
    @Override
    public LocalServiceDescriptor getDescriptor() {
        Component editor = getArgumentEditor().getEditor();
        // Commits a cell still being edited, or cancels it if it cannot be committed, so
        // validation and the returned arguments see final table values.
        if (editor instanceof JTable && ((JTable) editor).getCellEditor() != null &&
                !((JTable) editor).getCellEditor().stopCellEditing()) {
            ((JTable) editor).getCellEditor().cancelCellEditing();
        }
        // Validation runs again here, so the result reflects the current state rather than the
        // last event.
        validate();
        if (isValid()) {
            if (editor instanceof JTable && ((JTable) editor).getCellEditor() != null &&
                    !((JTable) editor).getCellEditor().stopCellEditing()) {
                ((JTable) editor).getCellEditor().cancelCellEditing();
            }
            
            // Returns null unless the selection is a leaf that holds a MethodDescriptor.
            TreePath path = getMethodTree().getSelectionPath();
            if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode &&
                    ((TreeNode) path.getLastPathComponent()).isLeaf()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                if (node.getUserObject() instanceof MethodDescriptor) {
                    MethodDescriptor method = (MethodDescriptor) node.getUserObject();
                    LocalServiceDescriptor descriptor = new LocalServiceDescriptor();
                    // The URL is the loaded file path; the class name is the scanned class from
                    // the JAR, which setDescriptor later uses to find the class node.
                    descriptor.setURL(getFileNameText().getText());
                    descriptor.setClassName(method.getMethodClass().getName());
                    descriptor.setMethodName(method.getMethod().getName());
                    for (ServiceArgument<?> argument : getArgumentEditor().getServiceArguments()) {
                        descriptor.addArgument(argument);
                    }
                    
                    // Aliases recorded by updateArgumentTable for the current selection are copied
                    // onto the descriptor; argument aliases are applied by position up to the
                    // number of arguments present.
                    if (methodAlias != null) {
                        descriptor.setAlias(methodAlias);
                    }
                    if (argumentAliases != null) {
                        for (int i = 0; i < argumentAliases.length; i++) {
                            if (i < descriptor.getArgumentCount()) {
                                descriptor.getArgument(i).setAlias(argumentAliases[i]);
                            }
                        }
                    }
                    
                    return descriptor;
                }
            }
        }
        return null;
    }

    /**
     * Gets the class node that matches the given class name from the tree
     * 
     * @param root
     * @param className
     * @return
     */
    private static TreeNode getMatchingClassNode(DefaultMutableTreeNode root, String className) {
        // Searches only the root's direct children, comparing the class name to each node's String
        // user object, and returns the first equal one or null.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof DefaultMutableTreeNode) {
                if (className.equals( ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()) ) {
                    return root.getChildAt(i);
                }
            }
        }
        return null;
    }
    
    
    /**
     * Checks if the given descriptors describes the same method
     * 
     * @param methodDescriptor
     * @param serviceDescriptor
     * @return
     */
    private static boolean isMatchingDescriptors(MethodDescriptor methodDescriptor, LocalServiceDescriptor serviceDescriptor) {
        // Two descriptions match when the method names are equal, the argument counts are equal,
        // and every parameter type name equals the stored argument's type name at the same
        // position.
        if (methodDescriptor.getMethod().getName().equals(serviceDescriptor.getMethodName())) {
            List<ServiceArgument<?>> serviceArguments = serviceDescriptor.getArguments();
            Class<?>[] args = methodDescriptor.getMethod().getParameterTypes();
            // A count mismatch, e.g. stored arguments for calc(String) against calc(String,
            // Integer), fails without comparing types.
            if (serviceArguments.size() == args.length) {
                boolean match = true;
                for (int i = 0; i < args.length && match; i++) {
                    // Types are compared by fully qualified name, so java.lang.Integer matches
                    // only an argument whose type name is java.lang.Integer.
                    if (!args[i].getName().equals(serviceArguments.get(i).getType().getName())) {
                        match = false;
                    }
                }
                return match;
            }
        }
        return false;
    }
    
    
    /**
     * Gets the tree path that corresponds to the {@link MethodDescriptor} described by the
     * given {@link LocalServiceDescriptor}
     * 
     * @param root
     * @param descriptor
     * @return
     */
    private static TreePath getMatchingMethodPath(Object root, LocalServiceDescriptor descriptor) {
        if (root instanceof DefaultMutableTreeNode) {
            // Finds the class node first, then scans its children; any failure along the way
            // yields null.
            TreeNode classNode = getMatchingClassNode((DefaultMutableTreeNode) root, descriptor.getClassName());
            if (classNode instanceof DefaultMutableTreeNode) {
                for (int i = 0; i < classNode.getChildCount(); i++) {
                    if (classNode.getChildAt(i) instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode methodNode = (DefaultMutableTreeNode) classNode.getChildAt(i);
                        if (methodNode.getUserObject() instanceof MethodDescriptor) {
                            if (isMatchingDescriptors((MethodDescriptor) methodNode.getUserObject(), descriptor)) {
                                // Returns the first matching method as a three-element path of
                                // root, class node and method node, which is the only depth
                                // updateTree creates.
                                return new TreePath(new Object[] {root, classNode, methodNode});
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
}
