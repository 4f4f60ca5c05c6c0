package beldetia.marvin.io.formats.skc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the object tree read from an SKC file: an object (atom, bond, segment, text, ...)
 * with its type, its raw properties (tag to data bytes, in the order read; a repeated tag keeps
 * its first position and takes the last value) and its child objects. The import also marks
 * nodes with properties in the 9000 range, and keeps built objects on them as "CXN" properties.
 */
public class SkcTreeNode {

    private final int type;
    private SkcTreeNode parent;
    private final List<SkcTreeNode> children = new ArrayList<>();
    /**
     * LinkedHashMap: a repeated put keeps the key's first position and replaces its value.
     */
    private final Map<Integer, byte[]> properties = new LinkedHashMap<>();
    /**
     * Created only when the first object is stored.
     */
    private Map<Integer, Object> cxnProperties;

    /** Creates the root node of a document (type 0). */
    public SkcTreeNode() {
        // The root has no parent; SkcParser stops when a close marker reaches it.
        this(0);
    }

    public SkcTreeNode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public SkcTreeNode getParent() {
        return parent;
    }

    /** Appends a child; the child's parent becomes this node. */
    public void addChild(SkcTreeNode child) {
        children.add(child);
        // The child is not taken from an earlier parent; a node added twice appears in both lists.
        child.parent = this;
    }

    public SkcTreeNode getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /** The children in file order (the live list). */
    public List<SkcTreeNode> getChildren() {
        // This is the live list; changes affect the tree directly.
        return children;
    }

    /** The children of the given type, in file order. */
    public List<SkcTreeNode> getChildrenWithType(int childType) {
        List<SkcTreeNode> result = new ArrayList<>();
        for (SkcTreeNode child : children) {
            if (child.type == childType) {
                result.add(child);
            }
        }
        return result;
    }

    /** Sets a property; a null value makes a marker without data. */
    public void addProperty(int tag, byte[] value) {
        // After a null put, hasProperty is true and getProperty is null; only hasProperty tells a
        // marker from a missing tag.
        properties.put(tag, value);
    }

    public byte[] getProperty(int tag) {
        return properties.get(tag);
    }

    public boolean hasProperty(int tag) {
        return properties.containsKey(tag);
    }

    public void removeProperty(int tag) {
        properties.remove(tag);
    }

    /**
     * Iterates over a snapshot of the properties, so parsers may mark nodes while they iterate.
     */
    public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator() {
        // Adding or removing properties during the iteration neither changes it nor throws
        // ConcurrentModificationException.
        return new ArrayList<>(properties.entrySet()).iterator();
    }

    /** Keeps an object built from this node (e.g. the bond built from a bond node). */
    public void setCXNPoperty(int key, Object value) {
        if (cxnProperties == null) {
            cxnProperties = new HashMap<>();
        }
        cxnProperties.put(key, value);
    }

    public Object getCXNProperty(Integer key) {
        // Returns null when nothing is stored under the key.
        return cxnProperties == null ? null : cxnProperties.get(key);
    }

    @Override
    public String toString() {
        return "SkcTreeNode[type=" + type + ", properties=" + properties.keySet()
                + ", children=" + children.size() + "]";
    }
}
