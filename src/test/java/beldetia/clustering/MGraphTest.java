package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * The cluster hierarchy rules the Library MCS output and the JKlustor views rest on: tree
 * building, sibling order, hierarchy IDs, leaves, marking, property statistics and saving.
 */
public class MGraphTest {

    private MGraph g;
    private MBaseNode a;
    private MBaseNode b;
    private MBaseNode a1;
    private MBaseNode a2;
    private MBaseNode a21;
    private MBaseNode a22;
    private MBaseNode b1;

    /**
     * A node of carbon atoms with the given ID; logP is stored as text and skipped when null, so
     * the cluster nodes carry none.
     */
    private static MBaseNode node(int atoms, int id, String logP) {
        Molecule m = new Molecule();
        for (int i = 0; i < atoms; i++) {
            m.add(new MolAtom(6));
        }
        if (logP != null) {
            m.setProperty("logP", logP);
        }
        MBaseNode n = new SimpleMoleculeNode(m);
        n.setID(id);
        return n;
    }

    /** a(a1, a2(a21, a22)), b(b1) */
    @Before
    public void build() {
        // 512 is the fingerprint length read back in savedGraphReadsBack.
        g = new MGraph(512, 5, 1);
        a1 = node(1, 0, "1.0");
        a21 = node(1, 1, "2.0");
        a22 = node(1, 2, "4.0");
        b1 = node(1, 3, "-1");
        a2 = node(1, 10, null);
        a = node(1, 11, null);
        b = node(1, 12, null);
        // Children are added before the parent goes under the root; sibling order follows the
        // order of the addNode calls.
        g.addNode(a2, a21);
        g.addNode(a2, a22);
        g.addNode(a, a1);
        g.addNode(a, a2);
        g.addNode(b, b1);
        // The one-argument addNode puts a cluster at the top level, under the root.
        g.addNode(a);
        g.addNode(b);
        // Must run once the tree is complete: it sets HierarchyID, ClusterSize and the property
        // ranges the tests read.
        g.setNodeProperties();
    }

    @Test
    public void treeShapeAndSiblingRing() {
        assertEquals(2, g.getTopLevelClusterCount());
        assertSame(a, g.getRootNode().getFirstChild());
        assertSame(b, g.getRootNode().getLastChild());
        assertSame(a2, a1.getFollower());
        assertSame(a1, a2.getFollower()); // the last child is followed by the first
        // An only child is its own follower.
        assertSame(b1, b1.getFollower());
        // Depth counts levels below the root: a is 1, a22 is 3.
        assertEquals(3, g.getDepth());
        assertEquals(1, a.getDepth());
        assertEquals(3, a22.getDepth());
        assertSame(a, g.getTopLevelCluster(a22));
        ArrayList<MBaseNode> leaves = new ArrayList<>();
        g.getLeafNodes(leaves);
        // Leaves come depth-first in sibling order.
        assertEquals(java.util.Arrays.asList(a1, a21, a22, b1), leaves);
    }

    @Test
    public void hierarchyIdsAndPropertyRanges() {
        assertEquals("1", a.getPropertyObject("HierarchyID"));
        // HierarchyID joins 1-based positions with dots: a is the 1st top cluster, a2 its 2nd
        // child, a22 that one's 2nd.
        assertEquals("1.2.2", a22.getPropertyObject("HierarchyID"));
        assertEquals("2.1", b1.getPropertyObject("HierarchyID"));
        // ClusterSize counts the leaves under a (a1, a21, a22), not its 2 direct children.
        assertEquals("3", a.getProperty("ClusterSize"));
        assertEquals(1, g.getPropertyCount());
        assertEquals("logP", g.getPropertyKey(0));
        assertTrue(g.isRangedProperty(0));
        assertEquals(1.0, g.getPropertyMin("logP", a), 0);
        assertEquals(4.0, g.getPropertyMax("logP", a), 0);
        // Average over a's leaves: (1 + 2 + 4) / 3 = 7/3; the cluster nodes without logP do not
        // count.
        assertEquals(7.0 / 3, g.getPropertyAverage("logP", a), 1e-9);
    }

    @Test
    public void marking() {
        // Level 2 holds a1, a2 and b1, and iteration follows tree order.
        g.markLevel(2);
        assertEquals(3, g.getMarkedNodeCount());
        assertSame(a1, g.firstMarked());
        assertSame(a2, g.nextMarked());
        assertSame(b1, g.nextMarked());
        assertNull(g.nextMarked());
        a.mark();
        // The highest marked ancestor is returned ahead of the node itself.
        assertSame(a, g.getUppermostSelectedCluster(a22));
        g.unmarkAllNodes();
        assertEquals(0, g.getMarkedNodeCount());
        // With nothing marked, the node itself is returned.
        assertSame(a22, g.getUppermostSelectedCluster(a22));
        // Levels are counted from a: its grandchildren a21 and a22 are 2 below it, while a1 is
        // only 1 below.
        a.markLevelUnder(2);
        assertTrue(a21.isMarked() && a22.isMarked());
        assertFalse(a1.isMarked());
    }

    @Test
    public void dropOldRootAndClear() {
        MBaseNode top = node(1, 20, null);
        g.addNode(top, a);
        g.addNode(top, b);
        // a and b are still top-level clusters of the old root, so it is dropped before top takes
        // their place.
        g.dropOldRoot();
        g.addNode(top);
        assertEquals(1, g.getTopLevelClusterCount());
        // The new root level adds one: depth 3 becomes 4.
        assertEquals(4, g.getDepth());
        g.clear();
        assertEquals(0, g.getTopLevelClusterCount());
        // clear detaches the nodes, not only the top level.
        assertNull(a1.getParent());
    }

    @Test
    public void savedGraphReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Closing the stream flushes it before the bytes are read back.
            g.saveGraph(out);
        }
        MGraph h;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            h = MGraph.loadGraph(in);
        }
        assertEquals(512, h.getFingerprintLength());
        assertEquals(2, h.getTopLevelClusterCount());
        assertEquals(3, h.getDepth());
        assertEquals(12, h.getTopLevelCluster(1).getID());
        // Properties survive the round trip: a's last child a2, whose last child a22 holds logP
        // 4.0.
        assertEquals("4.0", h.getTopLevelCluster(0).getLastChild().getLastChild().getProperty("logP"));
    }
}
