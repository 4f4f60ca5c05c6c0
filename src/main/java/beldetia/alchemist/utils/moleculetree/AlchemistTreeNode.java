package beldetia.alchemist.utils.moleculetree;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a molecule tree (a structure and the structures generated from it) as
 * {@link AlchemistMoleculeTreeCellRenderer} draws it: the molecule, a unique ID (the default
 * caption), string properties (colours such as "TaggedBorderColor", "DefaultNodeCaption",
 * "substrate"), the tagged and excluded marks, and the state of the generation of its children.
 */
public class AlchemistTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private final String uniqueID;
    /**
     * Keys and values are strings. A key that is absent reads as null.
     */
    private final Map<String, String> properties = new HashMap<String, String>();
    private boolean tagged;
    private boolean excluded;
    /**
     * Volatile, so a value written from another thread is seen by the painting thread without
     * locking.
     */
    private volatile boolean loading;
    private volatile int loadPercentage;
    /**
     * Starts at 0, meaning the children have not been generated.
     */
    private int childrenDepth;

    public AlchemistTreeNode(String uniqueID, Molecule molecule) {
        // The molecule is the user object. If setUserObject is given another type, getMolecule()
        // throws ClassCastException.
        super(molecule);
        this.uniqueID = uniqueID;
    }

    public Molecule getMolecule() {
        return (Molecule) getUserObject();
    }

    public String getUniqueID() {
        return uniqueID;
    }

    /** Returns a property of the node, or null if it is not set. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public boolean isTagged() {
        return tagged;
    }

    public boolean isExcluded() {
        return excluded;
    }

    /** True while the children of the node are being generated. */
    public boolean isLoading() {
        return loading;
    }

    /** Progress of the generation of the children, 0-100. */
    public int getLoadPercentage() {
        return loadPercentage;
    }

    /**
     * Number of generations generated below the node: 0 while they have not been generated, -1
     * when the generation gave no children.
     */
    public int getChildrenDepth() {
        return childrenDepth;
    }
}
