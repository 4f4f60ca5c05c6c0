package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateLibraryListener;
import beldetia.marvin.sketch.templates.TemplateSet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * State of the template views of a sketch panel: the template actions of the toolbar, the tree of
 * the library's template sets, the set chosen in the library window and its template actions.
 * Listeners hear "templateToolBarActions" when the toolbar templates change, "templateStructure"
 * when sets are added, removed or moved, "templateActions" when the chosen set's templates change,
 * "removeTemplateSetEnabled" whether the chosen set can be removed, and "treeSelectionStarted" /
 * "treeSelectionFinished" around reading a newly chosen set.
 */
public class TemplatePresentationModel implements TemplateLibraryListener {

    private final SketchPanel panel;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final ArrayList<TemplateAction> toolbarActions = new ArrayList<TemplateAction>();
    private final DefaultTreeSelectionModel treeSelection = new DefaultTreeSelectionModel();
    private TemplateLibrary library;
    private int maxTemplateCount = 1000;
    private int maxToolBarActionCount = 60;
    private TemplateSet selectedSet;
    private List<TemplateAction> selectedActions = new ArrayList<TemplateAction>();

    public TemplatePresentationModel(SketchPanel panel) {
        this.panel = panel;
        // Only one set can be chosen at a time, so the listener below reads a single lead path.
        treeSelection.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelection.addTreeSelectionListener(e -> {
            // Clearing the selection gives a null path. That calls select(null), which empties the
            // actions and disables removal.
            Object node = e.getNewLeadSelectionPath() == null ? null
                    : e.getNewLeadSelectionPath().getLastPathComponent();
            // The root node holds a String, not a set, so choosing the root behaves like choosing
            // nothing.
            Object o = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
            select(o instanceof TemplateSet ? (TemplateSet) o : null);
        });
    }

    public void addListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public int getMaxTemplateCount() {
        return maxTemplateCount;
    }

    /** Sets how many templates of a set are read at most. */
    public void setMaxTemplateCount(int n) {
        maxTemplateCount = n;
    }

    /** Sets how many templates the toolbar shows at most. */
    public void setMaxToolBarActionCount(int n) {
        maxToolBarActionCount = n;
    }

    /** Appends templates to the toolbar (up to its maximum). */
    public synchronized void addToolbarTemplates(ArrayList<Template> templates) {
        for (Template t : templates) {
            // Templates past the maximum are dropped. Earlier actions are kept, so repeated calls
            // fill the toolbar up to the maximum in total.
            if (toolbarActions.size() >= maxToolBarActionCount) {
                break;
            }
            toolbarActions.add(new TemplateAction(t, null, panel));
        }
        // The old value is null, so the event always fires. Listeners get a copy, not the live
        // list.
        support.firePropertyChange("templateToolBarActions", null, getToolbarTemplateActions());
    }

    public synchronized void clearToolbarTemplates() {
        toolbarActions.clear();
        support.firePropertyChange("templateToolBarActions", null, getToolbarTemplateActions());
    }

    /** A copy of the toolbar's template actions. */
    public synchronized ArrayList<TemplateAction> getToolbarTemplateActions() {
        return new ArrayList<TemplateAction>(toolbarActions);
    }

    /** Sets the library shown, and listens to its changes. */
    public void setTemplateLibrary(TemplateLibrary lib) {
        // Detaches from the previous library so that it stops calling this model.
        if (library != null) {
            library.removeTemplateLibraryListener(this);
        }
        library = lib;
        library.addTemplateLibraryListener(this);
        support.firePropertyChange("templateStructure", null, lib);
    }

    /** A new tree of the library's sets: the root stands for the library, nodes hold the sets. */
    public DefaultTreeModel getTemplateSetTreeModel() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Template Library");
        // Without a library of its own, the shared instance is shown.
        TemplateLibrary lib = library != null ? library : TemplateLibrary.getInstance();
        for (TemplateSet s : lib.getTemplateSets()) {
            root.add(node(s));
        }
        return new DefaultTreeModel(root);
    }

    /**
     * Recursive: a directory set becomes an inner node holding its sub-sets, to any depth.
     */
    private static DefaultMutableTreeNode node(TemplateSet s) {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(s);
        for (TemplateSet c : s.getTemplateSets()) {
            n.add(node(c));
        }
        return n;
    }

    public TreeSelectionModel getTemplateTreeSelectionModel() {
        return treeSelection;
    }

    /** The set chosen in the library tree, or null. */
    public TemplateSet getSelectedTemplateSet() {
        return selectedSet;
    }

    /** The template actions of the chosen set (empty without one). */
    public List<TemplateAction> getSelectedTemplateActions() {
        // The list is replaced, not changed, on each new selection, so a list a caller already
        // holds stays as it was.
        return selectedActions;
    }

    private void select(TemplateSet set) {
        // "treeSelectionStarted" fires before any state changes and "treeSelectionFinished" after
        // every other event, so listeners can bracket the update.
        support.firePropertyChange("treeSelectionStarted", null, set);
        selectedSet = set;
        selectedActions = actionsOf(set);
        TemplateLibrary lib = library != null ? library : TemplateLibrary.getInstance();
        // A set can be removed only when the library knows a location for its name.
        boolean removable = set != null && lib.getTemplateSetLocation(set.getName()) != null;
        support.firePropertyChange("removeTemplateSetEnabled", null, removable);
        support.firePropertyChange("templateActions", null, selectedActions);
        support.firePropertyChange("treeSelectionFinished", null, set);
    }

    private List<TemplateAction> actionsOf(TemplateSet set) {
        List<TemplateAction> actions = new ArrayList<TemplateAction>();
        // A directory set gives no actions. A set of templates gives at most maxTemplateCount of
        // them.
        if (set != null && set.isContainsTemplates()) {
            for (Template t : set.getTemplates(maxTemplateCount)) {
                actions.add(new TemplateAction(t, set, panel));
            }
        }
        return actions;
    }

    /** Gives a removable (My Templates) template's component a popup menu to remove it. */
    public void addPopupMenu(JComponent c, final TemplateAction action) {
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem remove = new JMenuItem("Remove from My Templates");
        // The removal itself is left to the panel.
        remove.addActionListener(e -> panel.removeMyTemplate(action.getTemplate()));
        menu.add(remove);
        c.addMouseListener(new MouseAdapter() {
            // Platforms differ in which mouse event is the popup trigger, so both press and
            // release are checked.
            @Override
            public void mousePressed(MouseEvent e) {
                show(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                show(e);
            }

            private void show(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /** Reads the chosen set again when its templates changed. */
    public void templateSetChanged(int index) {
        TemplateLibrary lib = library != null ? library : TemplateLibrary.getInstance();
        // Only a change to the chosen set, found at that index and matched by identity, rebuilds
        // the actions; indexes out of range are ignored.
        if (selectedSet != null && index >= 0 && index < lib.getTemplateSetCount()
                && lib.getTemplateSet(index) == selectedSet) {
            // Fresh actions replace the old ones, so their icons are drawn again.
            selectedActions = actionsOf(selectedSet);
            support.firePropertyChange("templateActions", null, selectedActions);
        }
    }

    public void templateSetStructureChanged() {
        support.firePropertyChange("templateStructure", null, library);
    }
}
