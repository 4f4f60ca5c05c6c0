package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A node of a cluster hierarchy ({@link MGraph}): an input structure (a leaf) or a cluster whose
 * structure is the maximum common substructure of its children. Nodes hold their parent, their
 * ordered children, an ID, a mark used by the viewers, and properties kept by the subclass.
 * Siblings form a ring: {@link #getFollower()} of the last child is the first child.
 */
public abstract class MBaseNode {

    private MGraph graph;
    private MBaseNode parent;
    private final List<MBaseNode> children = new ArrayList<>();
    /**
     * -1 until an ID is set; the invisible root of a graph also keeps -1.
     */
    private int id = -1;
    private boolean marked;

    /** Creates a node that belongs to no graph yet. */
    protected MBaseNode() {
    }

    /**
     * Creates a node of the graph.
     * @param g the graph the node belongs to
     */
    protected MBaseNode(MGraph g) {
        graph = g;
    }

    /** Returns the structure representation of the node. */
    public abstract Object getContent();

    /** Returns the structure of the node. */
    public abstract Molecule getMolecule();

    /** Returns a copy of the structure with the node's properties set on it. */
    public abstract Molecule getMoleculeWithProperty();

    /** Returns the number of properties. */
    public abstract int getPropertyCount();

    /** Returns the key of the i-th property. */
    public abstract String getPropertyKey(int i);

    /** Returns a property as a string. */
    public abstract String getProperty(String key);

    /** Returns a property value. */
    public abstract Object getPropertyObject(String key);

    /** Sets a string property. */
    public abstract void setProperty(String key, String value);

    /** Sets a property value. */
    public abstract void setPropertyObject(String key, Object value);

    /** Turns every property except the binary fingerprint into its string form. */
    public abstract void convertPropertiesToStringProperties();

    /** Returns a copy of the node with the same structure and properties, outside any tree. */
    public abstract MBaseNode copy();

    /** Returns the graph the node belongs to. */
    public MGraph getGraph() {
        return graph;
    }

    void setGraph(MGraph g) {
        graph = g;
    }

    /** Returns the ID of the node. */
    public int getID() {
        return id;
    }

    /**
     * Sets the ID of the node.
     * @return this node
     */
    public MBaseNode setID(int id) {
        this.id = id;
        return this;
    }

    /** Returns the parent, null for the root or a detached node. */
    public MBaseNode getParent() {
        return parent;
    }

    /** Returns true if the node has children. */
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Returns the number of children. */
    public int getChildCount() {
        return children.size();
    }

    /** Returns the i-th child. */
    public MBaseNode getChild(int i) {
        return children.get(i);
    }

    /** Returns the first child, null for a leaf. */
    public MBaseNode getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    /** Returns the last child, null for a leaf. */
    public MBaseNode getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /**
     * Returns the next sibling; for the last child, the first child of the same parent. A node
     * without parent is its own follower.
     */
    public MBaseNode getFollower() {
        if (parent == null) {
            return this;
        }
        List<MBaseNode> sibs = parent.children;
        // Linear search by equals. Example: with three children, the follower of child 2 is child
        // (2 + 1) % 3 = 0.
        int i = sibs.indexOf(this);
        return sibs.get((i + 1) % sibs.size());
    }

    void addChild(MBaseNode child) {
        // A node has at most one parent, so adding it moves it. Adding it again to the same parent
        // moves it to the end.
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
    }

    /**
     * The children lose only their parent link; their own subtrees stay intact.
     */
    void removeChildren() {
        for (MBaseNode c : children) {
            c.parent = null;
        }
        children.clear();
    }

    /**
     * Clears only this node's links. MGraph.clear calls it on every node, so all links are
     * cleared.
     */
    void detach() {
        parent = null;
        children.clear();
    }

    /** Returns the number of steps from the root: 1 for a top-level cluster. */
    public int getDepth() {
        // Counts the parents above the node: 0 for a graph root or a detached node, 1 for a
        // top-level cluster.
        int d = 0;
        for (MBaseNode n = parent; n != null; n = n.parent) {
            d++;
        }
        return d;
    }

    /** Returns true if the node is marked. */
    public boolean isMarked() {
        return marked;
    }

    /** Marks the node. */
    public void mark() {
        marked = true;
    }

    /** Unmarks the node. */
    public void unmark() {
        marked = false;
    }

    /** Marks the descendants the given number of levels below this node. */
    public void markLevelUnder(int levels) {
        setMarkUnder(levels, true);
    }

    /** Unmarks the descendants the given number of levels below this node. */
    public void unmarkLevelUnder(int levels) {
        setMarkUnder(levels, false);
    }

    private void setMarkUnder(int levels, boolean m) {
        // Zero or fewer levels means this node itself. So markLevelUnder(1) marks the children and
        // markLevelUnder(2) the grandchildren.
        if (levels <= 0) {
            marked = m;
            return;
        }
        for (MBaseNode c : children) {
            c.setMarkUnder(levels - 1, m);
        }
    }

    /** Adds the leaves of the subtree to the list, left to right. */
    void collectLeaves(List<MBaseNode> list) {
        // A leaf adds itself; the loop below then has nothing to visit.
        if (children.isEmpty()) {
            list.add(this);
        }
        for (MBaseNode c : children) {
            c.collectLeaves(list);
        }
    }

    /**
     * Reads the node's own data written by {@link #saveNodeData}: the ID and the mark.
     * @param multiNodes the multi-nodes read so far, for subclasses that refer to them
     */
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        // Must read exactly what saveNodeData writes, in the same order: the int ID, then the
        // boolean mark. Subclasses read their own data after calling this.
        id = in.readInt();
        marked = in.readBoolean();
    }

    /**
     * Writes the node's own data; subclasses add their structure and properties after it.
     * @param multiNodes the multi-nodes written so far
     * @param actualSerialForMultiNodes the serial number of this node among the multi-nodes
     */
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException {
        // Subclass data follows these two values, so their order must match loadNodeData.
        out.writeInt(id);
        out.writeBoolean(marked);
    }

    @Override
    public String toString() {
        return "node " + id + (children.isEmpty() ? "" : " (" + children.size() + " children)");
    }
}
