package beldetia.marvin.io.formats.accord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an Accord document: its type, its properties (key to value bytes, in file order)
 * and its child nodes.
 */
public class AccordTreeNode {

    private final int type;
    /**
     * Kept in file order for the iterator; a repeated key keeps its first position and takes the
     * later value.
     */
    private final Map<Integer, byte[]> properties = new LinkedHashMap<>();
    private final List<AccordTreeNode> children = new ArrayList<>();

    AccordTreeNode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The value of a property, null if the node has none with that key. */
    public byte[] getProperty(int key) {
        return properties.get(key);
    }

    public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator() {
        return properties.entrySet().iterator();
    }

    public AccordTreeNode getChild(int index) {
        return children.get(index);
    }

    /**
     * The live list, not a copy: changes to it change the node.
     */
    public List<AccordTreeNode> getChildren() {
        return children;
    }

    void addProperty(int key, byte[] value) {
        properties.put(key, value);
    }

    void addChild(AccordTreeNode child) {
        children.add(child);
    }
}
