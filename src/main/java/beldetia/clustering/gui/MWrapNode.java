package beldetia.clustering.gui;

import beldetia.clustering.MBaseNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tree-model wrapper of a cluster hierarchy node: keeps its children in a display order that
 * can be sorted by a property or by cluster size without touching the hierarchy itself.
 */
public class MWrapNode {

    private final MBaseNode node;
    private List<MWrapNode> children;
    /**
     * -1 means not computed yet. Both the size and the wrapped children are cached and never
     * refreshed, so later changes to the hierarchy don't show here.
     */
    private int size = -1;

    /**
     * @param node the wrapped node
     */
    public MWrapNode(MBaseNode node) {
        this.node = node;
    }

    /** Returns the wrapped node. */
    public MBaseNode getNode() {
        return node;
    }

    private List<MWrapNode> children() {
        if (children == null) {
            // The children are wrapped once; sorting reorders only this list, never the hierarchy.
            children = new ArrayList<>();
            for (int i = 0; i < node.getChildCount(); i++) {
                children.add(new MWrapNode(node.getChild(i)));
            }
        }
        return children;
    }

    public int getChildCount() {
        return children().size();
    }

    public MWrapNode getChild(int i) {
        return children().get(i);
    }

    /** Returns the number of input structures (leaves) under the node. */
    public int getSize() {
        if (size < 0) {
            size = 0;
            // A leaf counts as one structure, and a cluster as the sum over its children.
            if (getChildCount() == 0) {
                size = 1;
            }
            for (MWrapNode c : children()) {
                size += c.getSize();
            }
        }
        return size;
    }

    /**
     * Sorts the children at every level by the property: numerically where both values are
     * numbers, else as text; nodes without the property come last.
     */
    public void sortRecursively(String propertyKey) {
        sortAll(Comparator.comparing((MWrapNode w) -> w.node.getProperty(propertyKey), MWrapNode::compareValues));
    }

    /** Sorts the children at every level by decreasing cluster size. */
    public void sortRecursivelyBySize() {
        // Largest clusters come first; List.sort is stable, so equal sizes keep their previous
        // order.
        sortAll(Comparator.comparingInt(MWrapNode::getSize).reversed());
    }

    private void sortAll(Comparator<MWrapNode> order) {
        children().sort(order);
        // children() above has already built the list, so the field is not null here.
        for (MWrapNode c : children) {
            c.sortAll(order);
        }
    }

    private static int compareValues(String a, String b) {
        if (a == null || b == null) {
            // A missing value sorts after any present one, and two missing values compare as
            // equal.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        try {
            // The comparison is numeric only if both values parse; otherwise the untrimmed text is
            // compared. For example, "10" comes after "9", but "10" comes before "abc".
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** The tree label: the node ID, with the size for a cluster. */
    @Override
    public String toString() {
        // Only the root has no parent.
        if (node.getParent() == null) {
            return "All clusters";
        }
        return getChildCount() == 0 ? "Structure " + node.getID()
                : "Cluster " + node.getID() + " (" + getSize() + ")";
    }
}
