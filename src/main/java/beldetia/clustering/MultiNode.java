package beldetia.clustering;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that stands for one structure appearing at several places of the hierarchy: it keeps
 * the node instances that show the same structure, so that selecting one selects them all.
 * Structure and properties are those of the first instance.
 */
public class MultiNode extends MBaseNode {

    /**
     * Never empty: the constructor adds the first instance, and every getter reads index 0.
     */
    private final List<MBaseNode> instances = new ArrayList<>();

    /**
     * Creates a multi-node of the given instances.
     * @param first the first instance
     */
    public MultiNode(MBaseNode first) {
        // The graph is taken from the first instance.
        super(first.getGraph());
        instances.add(first);
    }

    /** Adds a further instance of the same structure. */
    public void addInstance(MBaseNode n) {
        instances.add(n);
    }

    /** Returns the number of instances. */
    public int countInstances() {
        return instances.size();
    }

    /** Returns the i-th instance. */
    public MBaseNode instance(int i) {
        return instances.get(i);
    }

    @Override
    public Object getContent() {
        return instances.get(0).getContent();
    }

    @Override
    public Molecule getMolecule() {
        return instances.get(0).getMolecule();
    }

    @Override
    public Molecule getMoleculeWithProperty() {
        return instances.get(0).getMoleculeWithProperty();
    }

    @Override
    public int getPropertyCount() {
        return instances.get(0).getPropertyCount();
    }

    @Override
    public String getPropertyKey(int i) {
        return instances.get(0).getPropertyKey(i);
    }

    @Override
    public String getProperty(String key) {
        return instances.get(0).getProperty(key);
    }

    @Override
    public Object getPropertyObject(String key) {
        return instances.get(0).getPropertyObject(key);
    }

    @Override
    public void setProperty(String key, String value) {
        // Each write goes to every instance so that they stay alike, since reads come from the
        // first one only.
        for (MBaseNode n : instances) {
            n.setProperty(key, value);
        }
    }

    @Override
    public void setPropertyObject(String key, Object value) {
        for (MBaseNode n : instances) {
            n.setPropertyObject(key, value);
        }
    }

    /**
     * Applied to each instance, for the same reason as the setters.
     */
    @Override
    public void convertPropertiesToStringProperties() {
        for (MBaseNode n : instances) {
            n.convertPropertiesToStringProperties();
        }
    }

    @Override
    public MBaseNode copy() {
        // The copy shares the instance nodes themselves; only the list holding them is new.
        MultiNode m = new MultiNode(instances.get(0));
        for (int i = 1; i < instances.size(); i++) {
            m.addInstance(instances.get(i));
        }
        return m;
    }
}
