package beldetia.clustering;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The cluster hierarchy built by {@link LibraryMCS}: a forest whose leaves are the input
 * structures and whose inner nodes are clusters, hung under an invisible root. It also records
 * the fingerprint settings its nodes' fingerprints were made with, and offers marking,
 * per-cluster property statistics and export for the viewers.
 */
public class MGraph {

    /** Logger of the graph. */
    public final Log logh = LogFactory.getLog(MGraph.class);

    /**
     * The fingerprint settings are fixed for the graph's lifetime; saveGraph writes them first and
     * loadGraph reads them first.
     */
    private final int fingerprintLength;
    private final int fingerprintPath;
    private final int fingerprintBits;
    private MBaseNode root;
    private final List<String> propertyKeys = new ArrayList<>();
    private List<MBaseNode> markedIteration;
    private int markedPos;

    /**
     * Creates an empty graph.
     * @param fingerprintLength fingerprint length in bits
     * @param fingerprintPath longest bond path of the fingerprint
     * @param fingerprintBits bits set per path
     */
    public MGraph(int fingerprintLength, int fingerprintPath, int fingerprintBits) {
        this.fingerprintLength = fingerprintLength;
        this.fingerprintPath = fingerprintPath;
        this.fingerprintBits = fingerprintBits;
        root = newRoot();
    }

    private MBaseNode newRoot() {
        // The root carries an empty molecule and ID -1. collect never returns its start node, so
        // the root is never exported or marked through the node lists.
        SimpleMoleculeNode r = new SimpleMoleculeNode(new Molecule(), this);
        r.setID(-1);
        return r;
    }

    public int getFingerprintLength() {
        return fingerprintLength;
    }

    public int getFingerprintPath() {
        return fingerprintPath;
    }

    public int getFingerprintBits() {
        return fingerprintBits;
    }

    /** Returns the invisible root; its children are the top-level clusters. */
    public MBaseNode getRootNode() {
        return root;
    }

    /** Adds a top-level node. */
    public void addNode(MBaseNode n) {
        // If the node already has a parent, it is moved under the root.
        n.setGraph(this);
        root.addChild(n);
    }

    /** Adds the child under the cluster node. */
    public void addNode(MBaseNode cluster, MBaseNode child) {
        cluster.setGraph(this);
        child.setGraph(this);
        cluster.addChild(child);
    }

    /** Detaches the top-level nodes from the root; their subtrees stay as they are. */
    public void dropOldRoot() {
        // Only the top-level nodes lose their parent link; the nodes still refer to this graph.
        root.removeChildren();
    }

    /** Empties the graph; the leaves become free nodes again. */
    public void clear() {
        // All nodes are gathered before any is detached. Detaching while walking would empty child
        // lists before they are visited.
        List<MBaseNode> all = new ArrayList<>();
        collect(root, all);
        for (MBaseNode n : all) {
            n.detach();
        }
        root = newRoot();
        propertyKeys.clear();
    }

    /**
     * Pre-order, excluding the start node itself.
     */
    private static void collect(MBaseNode n, List<MBaseNode> list) {
        for (int i = 0; i < n.getChildCount(); i++) {
            MBaseNode c = n.getChild(i);
            list.add(c);
            collect(c, list);
        }
    }

    /** Adds the leaves (input structures) to the list, left to right. */
    public void getLeafNodes(ArrayList<MBaseNode> list) {
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChild(i).collectLeaves(list);
        }
    }

    public int getTopLevelClusterCount() {
        return root.getChildCount();
    }

    public MBaseNode getTopLevelCluster(int i) {
        return root.getChild(i);
    }

    /** Returns the top-level cluster that holds the node. */
    public MBaseNode getTopLevelCluster(MBaseNode n) {
        // A node outside any tree is returned as it is, and the root returns itself.
        while (n.getParent() != null && n.getParent() != root) {
            n = n.getParent();
        }
        return n;
    }

    /**
     * Returns the highest marked cluster above the node, or the node itself if no cluster above
     * it is marked.
     */
    public MBaseNode getUppermostSelectedCluster(MBaseNode n) {
        MBaseNode found = n;
        // The walk goes all the way up, so the highest marked ancestor wins. With A above B above
        // a leaf and both marked, the result is A.
        for (MBaseNode p = n.getParent(); p != null && p != root; p = p.getParent()) {
            if (p.isMarked()) {
                found = p;
            }
        }
        return found;
    }

    /** Returns the depth of the deepest leaf (top-level clusters are at depth 1). */
    public int getDepth() {
        // 0 for an empty graph.
        return depth(root, 0);
    }

    private static int depth(MBaseNode n, int d) {
        int max = d;
        for (int i = 0; i < n.getChildCount(); i++) {
            max = Math.max(max, depth(n.getChild(i), d + 1));
        }
        return max;
    }

    /**
     * Sets the hierarchy properties of every node: "HierarchyID" (the path of child numbers from
     * the top, e.g. "2.1.3"), "Level" (the depth) and "ClusterSize" (leaves under the node), and
     * collects the property keys of the leaves (other than these and the fingerprint).
     */
    public void setNodeProperties() {
        for (int i = 0; i < root.getChildCount(); i++) {
            // Numbering starts at 1, so the second top-level cluster's first child gets "2.1".
            setNodeProperties(root.getChild(i), Integer.toString(i + 1));
        }
        // Insertion order is kept, so keys are listed in the order they are first met, each once.
        Set<String> keys = new LinkedHashSet<>();
        ArrayList<MBaseNode> leaves = new ArrayList<>();
        getLeafNodes(leaves);
        for (MBaseNode leaf : leaves) {
            for (int i = 0; i < leaf.getPropertyCount(); i++) {
                keys.add(leaf.getPropertyKey(i));
            }
        }
        // LibraryMCS.CF_DATA_LABEL, written out: naming LibraryMCS here would pull its command
        // line and the JKlustor window into every user of the graph
        keys.remove("CFDATA");
        keys.remove("HierarchyID");
        keys.remove("Level");
        keys.remove("ClusterSize");
        propertyKeys.clear();
        propertyKeys.addAll(keys);
    }

    private int setNodeProperties(MBaseNode n, String hierId) {
        // A leaf counts 1 and a cluster the sum of its children. The hierarchy properties are set
        // after the subtree has been visited.
        int size = n.hasChildren() ? 0 : 1;
        for (int i = 0; i < n.getChildCount(); i++) {
            size += setNodeProperties(n.getChild(i), hierId + "." + (i + 1));
        }
        n.setPropertyObject("HierarchyID", hierId);
        n.setProperty("Level", Integer.toString(n.getDepth()));
        n.setProperty("ClusterSize", Integer.toString(size));
        return size;
    }

    /** Returns the number of leaf property keys found by {@link #setNodeProperties()}. */
    public int getPropertyCount() {
        return propertyKeys.size();
    }

    public String getPropertyKey(int i) {
        return propertyKeys.get(i);
    }

    /** Tells whether every leaf value of the property is a number, so it has a range. */
    public boolean isRangedProperty(int i) {
        ArrayList<MBaseNode> leaves = new ArrayList<>();
        getLeafNodes(leaves);
        // Leaves without the property are skipped. A property that no leaf has is not ranged.
        boolean any = false;
        for (MBaseNode leaf : leaves) {
            String v = leaf.getProperty(propertyKeys.get(i));
            if (v != null) {
                if (parse(v) == null) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** Returns the numeric value of the property of a node. */
    public Double getProperty(Object key, MBaseNode n) {
        return parse(n.getProperty(key.toString()));
    }

    /** Returns the least value of the property among the leaves under the node. */
    public Double getPropertyMin(Object key, MBaseNode n) {
        double[] s = stats(key, n);
        return s == null ? null : s[0];
    }

    /** Returns the greatest value of the property among the leaves under the node. */
    public Double getPropertyMax(Object key, MBaseNode n) {
        double[] s = stats(key, n);
        return s == null ? null : s[1];
    }

    /** Returns the mean of the property among the leaves under the node. */
    public Double getPropertyAverage(Object key, MBaseNode n) {
        double[] s = stats(key, n);
        return s == null ? null : s[2] / s[3];
    }

    private double[] stats(Object key, MBaseNode n) {
        List<MBaseNode> leaves = new ArrayList<>();
        n.collectLeaves(leaves);
        // Starts at the extremes so the first value replaces both bounds. -Double.MAX_VALUE is
        // used because Double.MIN_VALUE is the smallest positive double. s holds min, max, sum and
        // count, and null means no numeric value, which avoids 0/0. Values "1", "x" and "3" give
        // min 1, max 3 and average 2.
        double[] s = {Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0};
        for (MBaseNode leaf : leaves) {
            Double v = parse(leaf.getProperty(key.toString()));
            if (v != null) {
                s[0] = Math.min(s[0], v);
                s[1] = Math.max(s[1], v);
                s[2] += v;
                s[3]++;
            }
        }
        return s[3] == 0 ? null : s;
    }

    private static Double parse(String v) {
        if (v == null) {
            return null;
        }
        try {
            // Trimmed so that " 2.5 " parses. Double.valueOf also accepts "NaN" and "Infinity".
            return Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Marks every node at the depth. */
    public void markLevel(int level) {
        // Level 1 marks the top-level clusters. Level 0 marks only the root, which no node list
        // includes.
        root.markLevelUnder(level);
    }

    /** Unmarks every node at the depth. */
    public void unmarkLevel(int level) {
        root.unmarkLevelUnder(level);
    }

    public void unmarkAllNodes() {
        List<MBaseNode> all = new ArrayList<>();
        collect(root, all);
        for (MBaseNode n : all) {
            n.unmark();
        }
    }

    public int getMarkedNodeCount() {
        return markedNodes().size();
    }

    private List<MBaseNode> markedNodes() {
        List<MBaseNode> all = new ArrayList<>();
        collect(root, all);
        all.removeIf(n -> !n.isMarked());
        return all;
    }

    /** Starts an iteration over the marked nodes in pre-order. */
    public MBaseNode firstMarked() {
        // A snapshot: marks changed afterwards do not affect an iteration in progress.
        markedIteration = markedNodes();
        markedPos = 0;
        return nextMarked();
    }

    /** Returns the next marked node, null at the end. */
    public MBaseNode nextMarked() {
        if (markedIteration == null || markedPos >= markedIteration.size()) {
            return null;
        }
        return markedIteration.get(markedPos++);
    }

    /** Writes the hierarchy in Graphviz dot format, one vertex per node labelled by its ID. */
    public void saveDotFormat(BufferedOutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("digraph clusters {\n");
        List<MBaseNode> all = new ArrayList<>();
        collect(root, all);
        for (MBaseNode n : all) {
            sb.append("  n").append(n.getID()).append(" [label=\"").append(n.getID()).append("\"];\n");
            // Top-level nodes get no edge, since the root is not written. Vertices are named by
            // ID, so nodes sharing an ID become one vertex.
            if (n.getParent() != root && n.getParent() != null) {
                sb.append("  n").append(n.getParent().getID()).append(" -> n").append(n.getID()).append(";\n");
            }
        }
        sb.append("}\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Writes the nodes as SMILES lines, pre-order.
     * @param selectedOnly only the marked nodes
     * @param withParent append the ID of the parent cluster
     * @param leaves write the leaves
     * @param clusters write the clusters
     * @param withIds append the node ID
     */
    public void saveSmiles(BufferedOutputStream out, boolean selectedOnly, boolean withParent,
            boolean leaves, boolean clusters, boolean withIds) throws IOException {
        List<MBaseNode> all = new ArrayList<>();
        collect(root, all);
        StringBuilder sb = new StringBuilder();
        for (MBaseNode n : all) {
            // A node with children counts as a cluster and a leaf as a structure; both filters
            // apply together.
            if ((selectedOnly && !n.isMarked()) || (n.hasChildren() ? !clusters : !leaves)) {
                continue;
            }
            sb.append(MolExporter.exportToFormat(n.getMolecule(), "smiles"));
            if (withIds) {
                sb.append('\t').append(n.getID());
            }
            if (withParent) {
                // Top-level nodes get an empty field, so every line has the same number of
                // columns.
                sb.append('\t').append(n.getParent() == root ? "" : Integer.toString(n.getParent().getID()));
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Serializes the hierarchy: the fingerprint settings, then the nodes pre-order, each as its
     * class name, child count and node data.
     */
    public void saveGraph(ObjectOutputStream out) throws IOException {
        out.writeInt(fingerprintLength);
        out.writeInt(fingerprintPath);
        out.writeInt(fingerprintBits);
        Vector<MBaseNode> multiNodes = new Vector<>();
        // Each node is written as its class name, its node data, its child count, then its
        // children in the same form.
        out.writeInt(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            saveNode(out, root.getChild(i), multiNodes);
        }
        out.flush();
    }

    private void saveNode(ObjectOutputStream out, MBaseNode n, Vector<MBaseNode> multiNodes) throws IOException {
        out.writeUTF(n.getClass().getName());
        n.saveNodeData(out, multiNodes, multiNodes.size());
        out.writeInt(n.getChildCount());
        for (int i = 0; i < n.getChildCount(); i++) {
            saveNode(out, n.getChild(i), multiNodes);
        }
    }

    /**
     * Reads a hierarchy written by {@link #saveGraph}.
     * @throws IOException if the stream is not a saved graph
     */
    public static MGraph loadGraph(ObjectInputStream in) throws IOException {
        // Java evaluates arguments left to right, so length, path and bits are read in the order
        // they were written.
        MGraph g = new MGraph(in.readInt(), in.readInt(), in.readInt());
        Vector<MBaseNode> multiNodes = new Vector<>();
        int top = in.readInt();
        try {
            for (int i = 0; i < top; i++) {
                g.addNode(loadNode(in, g, multiNodes));
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Not a saved cluster graph: " + e.getMessage(), e);
        }
        // Rebuilds the hierarchy properties and the property key list, neither of which saveGraph
        // writes.
        g.setNodeProperties();
        return g;
    }

    private static MBaseNode loadNode(ObjectInputStream in, MGraph g, Vector<MBaseNode> multiNodes)
            throws IOException, ReflectiveOperationException {
        String cls = in.readUTF();
        // Every saved node class needs a no-argument constructor that can be reached reflectively.
        // Otherwise the ReflectiveOperationException becomes an IOException in loadGraph.
        MBaseNode n = Class.forName(cls).asSubclass(MBaseNode.class).getDeclaredConstructor().newInstance();
        // The graph is set before the data is read, so loadNodeData runs on a node that already
        // belongs to the graph.
        n.setGraph(g);
        n.loadNodeData(in, multiNodes);
        int children = in.readInt();
        for (int i = 0; i < children; i++) {
            g.addNode(n, loadNode(in, g, multiNodes));
        }
        return n;
    }

    @Override
    public String toString() {
        return "MGraph: " + getTopLevelClusterCount() + " top-level clusters, depth " + getDepth();
    }
}
