package beldetia.marvin.space.gui;

import beldetia.formats.MolExporter;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MoleculeComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The selection tree beside the MarvinSpace scene: one node for each molecule, surface, monitor
 * or macromolecule part shown, under a "Scene" root. Selecting a node activates the cell that
 * holds it; clicking a node's eye icon shows or hides it (dragging over several icons sets them
 * all to the first one's new state). Molecules can be dragged out of the tree as MRV text, and
 * structures dropped onto it are loaded by the event handler.
 */
public class JMSpaceTree extends JPanel {

    /**
     * Width and height of the eye icon in pixels. iconNodeAt also uses it, so a hit counts on the
     * icon's columns plus 4 pixels after them.
     */
    private static final int ICON_SIZE = 12;

    private final GraphicScene graphicScene;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Scene");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);
    /** Shown state of each node's object, as set when added and changed through the icon. */
    private final Map<DefaultMutableTreeNode, Boolean> visible = new IdentityHashMap<>();
    /**
     * The state that the press starting this drag gave its node, which the drag copies to every
     * icon it passes over. It is null when the press missed every icon, so that drag changes
     * nothing.
     */
    private Boolean dragState;

    public JMSpaceTree(GraphicScene graphicScene) {
        super(new BorderLayout());
        this.graphicScene = graphicScene;
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new Renderer());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        tree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            // The root holds no scene object, so selecting it is not passed on to the handler.
            if (n != null && n != root) {
                handler().selectionOccured(n);
            }
        });
        MouseAdapter icons = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                DefaultMutableTreeNode n = iconNodeAt(e.getX(), e.getY());
                // A press on an icon toggles it, and the result becomes the state the drag
                // spreads.
                dragState = n == null ? null : toggle(n);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                DefaultMutableTreeNode n = iconNodeAt(e.getX(), e.getY());
                // Nodes already in the drag's state are skipped, so each node is reported to the
                // handler once per drag. The stored states and dragState are autoboxed, so they
                // are the shared Boolean.TRUE and FALSE, and != compares their values.
                if (dragState != null && n != null && visible.get(n) != dragState) {
                    visible.put(n, dragState);
                    handler().iconDragged(n, dragState);
                    model.nodeChanged(n);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The scene is refreshed once, when the click or drag ends, not once per node.
                // This happens only when the press hit an icon.
                if (dragState != null) {
                    dragState = null;
                    graphicScene.refresh();
                }
            }
        };
        tree.addMouseListener(icons);
        tree.addMouseMotionListener(icons);
    }

    private MSpaceEventHandler handler() {
        return graphicScene.getEventHandler();
    }

    /** Flips the shown state of the node's object; returns the new state. */
    private boolean toggle(DefaultMutableTreeNode n) {
        // The handler decides the new state, and the tree only records and draws it.
        boolean state = handler().iconClicked(n);
        visible.put(n, state);
        model.nodeChanged(n);
        return state;
    }

    /** The node (not the root) whose eye icon is at the point, or null. */
    private DefaultMutableTreeNode iconNodeAt(int x, int y) {
        TreePath p = tree.getPathForLocation(x, y);
        // The root is drawn without an eye icon, so it can never be toggled.
        if (p == null || p.getLastPathComponent() == root) {
            return null;
        }
        Rectangle r = tree.getPathBounds(p);
        // Only the icon's columns at the row's left edge count as a hit. A press on the name falls
        // outside them.
        return r != null && x < r.x + ICON_SIZE + 4 ? (DefaultMutableTreeNode) p.getLastPathComponent() : null;
    }

    public DefaultMutableTreeNode getRootNode() {
        return root;
    }

    /**
     * Adds a node for the object under the parent (the root when null).
     * @param shown the object's initial shown state, drawn by the eye icon
     * @return the new node
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shown) {
        DefaultMutableTreeNode p = parent != null ? parent : root;
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(child);
        // The state is recorded before insertion, so the row's first rendering shows the right
        // icon. A node with no entry is drawn as shown.
        visible.put(n, shown);
        model.insertNodeInto(n, p, p.getChildCount());
        tree.scrollPathToVisible(new TreePath(n.getPath()));
        return n;
    }

    /** Adds a prepared subtree (a macromolecule and its parts) under the root, all shown. */
    public void addSubTreeToParent(DefaultMutableTreeNode subtree) {
        // The preorder enumeration includes the subtree's own root, so every node in it is marked
        // as shown.
        for (Enumeration<?> e = subtree.preorderEnumeration(); e.hasMoreElements();) {
            visible.put((DefaultMutableTreeNode) e.nextElement(), Boolean.TRUE);
        }
        model.insertNodeInto(subtree, root, root.getChildCount());
        tree.expandPath(new TreePath(subtree.getPath()));
    }

    /** The node holding exactly this object (by identity), or null. */
    public DefaultMutableTreeNode getNode(Object userObject) {
        // This searches the whole tree and compares by identity, not equals, so two equal but
        // distinct objects are never confused. The search is depth-first, so on duplicates the
        // deepest match is found first.
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() == userObject) {
                return n;
            }
        }
        return null;
    }

    /** Removes the node and its subtree. */
    public void removeNode(DefaultMutableTreeNode node) {
        // The entries for the whole subtree are dropped, so the map never keeps nodes that are no
        // longer in the tree.
        for (Enumeration<?> e = node.preorderEnumeration(); e.hasMoreElements();) {
            visible.remove(e.nextElement());
        }
        model.removeNodeFromParent(node);
    }

    /** Removes every node but the root. */
    public void clear() {
        // Removing the children directly fires no model events, so reload() is needed to make the
        // tree redraw.
        root.removeAllChildren();
        visible.clear();
        model.reload();
    }

    /** Redraws the tree after the shown objects changed (names, states), keeping it expanded. */
    public void refreshTree() {
        // reload() collapses every path. getRowCount() grows as rows are expanded, so the loop
        // also reaches the rows it reveals and opens every level.
        model.reload();
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /** Lets structures be dropped onto the tree; the handler loads them. */
    public void setDropTarget(MSpaceEventHandler handler) {
        tree.setDropTarget(new DropTarget(tree, handler));
    }

    /** The component that drags start from. */
    public Component getDragComponent() {
        return tree;
    }

    /** Drags the selected molecule out of the tree as MRV text; other nodes are not dragged. */
    public void drag(DragSource source, DragGestureEvent dge, DragSourceListener listener) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // Only molecule nodes can be dragged. With no selection, or any other node selected, the
        // gesture is silently ignored.
        if (n == null || !(n.getUserObject() instanceof MoleculeComponent)) {
            return;
        }
        try {
            // If the export fails, the message goes to stderr and no drag is started.
            String mrv = MolExporter.exportToFormat(((MoleculeComponent) n.getUserObject()).getMolecule(), "mrv");
            source.startDrag(dge, DragSource.DefaultCopyDrop, new StringSelection(mrv), listener);
        } catch (Exception e) {
            System.err.println("Cannot drag the molecule: " + e.getMessage());
        }
    }

    /** Draws each node's name behind an eye icon: open when shown, struck through when hidden. */
    private class Renderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
            if (value != root) {
                // Only an explicit FALSE draws the eye closed, so a node with no recorded state
                // appears as shown.
                setIcon(new Eye(!Boolean.FALSE.equals(visible.get(value))));
            }
            return this;
        }
    }

    private static final class Eye implements Icon {
        private final boolean open;

        Eye(boolean open) {
            this.open = open;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(open ? new Color(0x20, 0x60, 0xc0) : Color.GRAY);
            // With ICON_SIZE 12 the outline is an 11 by 6 oval starting 3 pixels down. The pupil
            // is a 4 by 4 dot centred at (x+4, y+4), and the hidden state is a diagonal line from
            // the lower left corner to the upper right.
            g.drawOval(x, y + 3, ICON_SIZE - 1, ICON_SIZE - 6);
            if (open) {
                g.fillOval(x + ICON_SIZE / 2 - 2, y + ICON_SIZE / 2 - 2, 4, 4);
            } else {
                g.drawLine(x, y + ICON_SIZE - 1, x + ICON_SIZE - 1, y);
            }
        }

        public int getIconWidth() {
            return ICON_SIZE;
        }

        public int getIconHeight() {
            return ICON_SIZE;
        }
    }
}
