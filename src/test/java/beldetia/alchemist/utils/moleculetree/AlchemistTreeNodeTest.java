package beldetia.alchemist.utils.moleculetree;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;

import org.junit.Test;

/** The generation state a molecule tree node shows: "?" before, "x" for none, else the depth. */
public class AlchemistTreeNodeTest {

    @Test
    public void childrenDepthFollowsTheGeneratedSubtree() {
        AlchemistTreeNode root = new AlchemistTreeNode("1", new Molecule());
        assertEquals(0, root.getChildrenDepth());
        root.setLoading(true);
        root.setLoadPercentage(140);
        assertEquals(100, root.getLoadPercentage());
        root.childrenGenerated();
        assertEquals(-1, root.getChildrenDepth());

        AlchemistTreeNode child = new AlchemistTreeNode("1.1", new Molecule());
        root.add(child);
        child.add(new AlchemistTreeNode("1.1.1", new Molecule()));
        root.childrenGenerated();
        assertEquals(2, root.getChildrenDepth());
    }
}
