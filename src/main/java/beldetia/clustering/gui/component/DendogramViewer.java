/*
 * Shows a clustering dendrogram in a Swing panel, with zoom sliders along the top and right edges
 * and a level strip on the left, and turns mouse clicks, popup menu choices and level calls into
 * mark changes on the shared MGraph, after each of which the cluster viewer is asked to update.
 * The constructor creates the drawing panel, the level strip and the SliderHandler (which creates
 * both sliders) before building the layout, and setGraph must run before mouse handling or the
 * table updates do anything. Marked nodes are always walked through firstMarked/nextMarked, so the
 * i-th row of a table panel and the i-th entry of every boolean array here mean the i-th marked
 * node in that order. updateRGroupPanel keeps only marked leaves from the first leaf's top-level
 * cluster, finds their common ancestor, decomposes each leaf against that ancestor's molecule, and
 * drops empty columns before filling the panel. onRemove detaches listeners and drops references,
 * after which the viewer cannot be used again.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.MultiNode;
import beldetia.clustering.gui.JDTSlider;
import beldetia.clustering.gui.ToolTipManager;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.Decomposition;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens for its own drawing panel's mouse and focus events and owns clipboard contents copied
 * from the popup menu.
 */
public class DendogramViewer extends JPanel implements MouseInputListener, ClipboardOwner, FocusListener {

    Log log = LogFactory.getLog(DendogramViewer.class);
    /**
     * Stays null until setClusterViewer is called; the table motion listener checks for that, but
     * the click handlers and popup actions call it directly.
     */
    private ClusterViewer clusterViewer;
    /**
     * The panel which draws the cluster and the nodes.
     */
    private DendogramPanel dendogramPanel = null;
    /**
     * Sits left of the tree in the split pane; getLevelChooser creates a new one when onRemove has
     * set this to null.
     */
    private LevelPanel levelChooser = null;
    /**
     * The graph instance: place of all data.
     */
    private MGraph graph;
    /**
     * Avoid calling many times getTopLevelCluster(0).getParent()
     */
    private MBaseNode root;
    /**
     * Both sliders are created by the SliderHandler constructor, not here, and must exist before
     * setLayout adds them to the panel.
     */
    private JDTSlider horizontalSlider; //contains slider values
    private JDTSlider verticalSlider;
    private SliderHandler sliderHandler;
    // to tooltip
    private MBaseNode currentNode = null;
    /**
     * Taken once from the manager; mouseMoved only pushes content into it when the hovered node
     * changes.
     */
    private ToolTipManager.MolToolTip tooltip = null;
    private ToolTipManager tooltipManager;
    private boolean displayPropertiesInTooltips = true;
    /**
     * Node under the most recent click, possibly null; every popup menu action reads it, so the
     * menu relies on mouseClicked having set it before the menu is shown.
     */
    private MBaseNode clickedNode = null;
    /**
     * Created during field initialisation, before the constructor body runs; its constructor only
     * wires listeners, so clickedNode is not needed yet.
     */
    private TreePopupMenu popupMenu = new TreePopupMenu();

    public DendogramViewer() {
        super();
        dendogramPanel = new DendogramPanel();
        dendogramPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        levelChooser = new LevelPanel(this);
        levelChooser.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // Must come after dendogramPanel is created, because initSliderValues reads the panel's
        // maxima, and before setLayout, because this is what fills the two slider fields.
        sliderHandler = new SliderHandler();

        // the tooltipManager handles all tooltip stuff of the dendogram panel
        tooltipManager = new ToolTipManager(dendogramPanel);
        // The manager is bound to the drawing panel, so tooltips follow the tree area rather than
        // the sliders or the level strip.
        tooltip = tooltipManager.getToolTip();
        
        dendogramPanel.addMouseListener(this);
        dendogramPanel.addMouseMotionListener(this);
        // The focus listener methods are empty, so focus here only matters to the table listener's
        // focus check on this viewer.
        dendogramPanel.setRequestFocusEnabled(true);
        dendogramPanel.addFocusListener(this);
        // Calls the private no-argument overload below, not Container.setLayout.
        setLayout();
    }

    /**
     * Same as the no-argument constructor followed by setGraph(g).
     */
    public DendogramViewer(MGraph g) {
        this();
        setGraph(g);
    }

    public void setClusterViewer(ClusterViewer clusterViewer) {
        this.clusterViewer = clusterViewer;
    }

    // init
    public void setGraph(MGraph g) {
        // The trace creates a Throwable only so the log shows which caller replaced the graph.
        if (log.isTraceEnabled()) {
            log.trace("setGraph()", new Throwable().fillInStackTrace());
            log.trace("g.getPropertyCount=" + g.getPropertyCount());
        	log.trace(((Object) g.logh).toString());
        }
        graph = g;
        // The root is the parent of the first top-level cluster; with no top-level clusters it
        // stays null, which makes mouseMoved return early, and updateMarvinViewPanel compares node
        // parents with it.
        root = graph.getTopLevelClusterCount() == 0 ? null : graph.getTopLevelCluster(0).getParent();


        // The panel must hold the new graph before the sliders are reset, because initSliderValues
        // sizes the sliders from the panel's maxima.
        dendogramPanel.setGraph(g);
        levelChooser.graphChanged();
        sliderHandler.initSliderValues();
    }

    /**
     * Hides any open tooltip first so it does not keep describing a node other than the one now
     * highlighted.
     */
    public void setActiveNode(MBaseNode node) {
        tooltipManager.hideTip();
        dendogramPanel.setActiveNode(node);
        dendogramPanel.repaint();
    }

    //    releasing all resources
    public void onRemove() {
        // Listeners are removed before the references are cleared; once this has run, any method
        // that touches the graph, panels or sliders would hit a null field.
        if (log.isTraceEnabled()) {
            log.trace("onRemove()");
        }
        dendogramPanel.removeMouseListener(this);
        dendogramPanel.removeMouseMotionListener(this);
        tooltipManager.unregisterComponent(this);
        tooltipManager = null;
        tooltip = null;
        popupMenu = null;

        graph = null;
        root = null;
        currentNode = null;
        clickedNode = null;
        
        // The level strip gets its own onRemove before the reference is dropped.
        levelChooser.onRemove();
        levelChooser = null;

        dendogramPanel = null;

        clusterViewer = null;
        
        horizontalSlider.removeChangeListener(sliderHandler);
        verticalSlider.removeChangeListener(sliderHandler);
        horizontalSlider = null;
        verticalSlider = null;
        sliderHandler = null;

        removeAll();
    }

    /**
     * Sliders go to the north and east edges; the centre is a split pane with the level strip on
     * the left and the tree on the right.
     */
    private void setLayout() {
        //  setting the layout
        setLayout(new BorderLayout());
        add(horizontalSlider, BorderLayout.NORTH);
        add(verticalSlider, BorderLayout.EAST);
        //splitpane to devide "paintpanel" to "levels" and "tree"
        JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, levelChooser, dendogramPanel);

        // A divider at 18 pixels with zero size and no one-touch buttons keeps the level strip at
        // a fixed width the user cannot drag.
        horizontalSplitPane.setResizeWeight(0);
        horizontalSplitPane.setOneTouchExpandable(false);
        horizontalSplitPane.setDividerLocation(18);
        horizontalSplitPane.setDividerSize(0);
        horizontalSplitPane.setBorder(null);
        add(horizontalSplitPane, BorderLayout.CENTER);
    }
    /**
     * Returns the number of levels of the current cluster.
     */

    public int getLevelCount() {
        // Zero when no graph is set, so callers can ask before setGraph.
        return graph == null ? 0 : graph.getDepth();
    }

    /**
     * Returns the level chooser component assigned to this cluster.
     */
    public LevelPanel getLevelChooser() {
        if (levelChooser == null) {
            levelChooser = new LevelPanel(this);
        }

        return levelChooser;
    }

    /**
     * Fills the given table panel with the marked nodes.
     * Does nothing if the panel or the graph is null.
     */
    public void updateMarvinViewPanel(MViewTablePanel panel) {
        // Returns before clearing, so the panel keeps whatever it showed until a graph exists.
        if (panel == null || graph == null) { // at the start, the panel can be null
            return;
        }
        // Row i gets the i-th marked node; the count is read once, so the loop assumes the marked
        // set does not change while the panel is filled.
        int numOfMolecules = graph.getMarkedNodeCount();
        MBaseNode n = null;
        Molecule m = null;
        
        panel.clear();
        panel.setMolCount(numOfMolecules);
        for (int i = 0; i < numOfMolecules; i++) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
            m = n.getMoleculeWithProperty();
            // flag: 0 for top level clusters, 1 for other clusters, 2 for leaves
            int flag = (n.getParent() == root ? 0 : (n.hasChildren() ? 1 : 2));
            panel.setMolecule(i, m, flag);
            // The panel's own setting decides whether the text carries the property lines or just
            // the ID line.
            panel.setText(i, getNodeText(n, panel.isDisplayProperties()));
        }
    }

    // activates the node belonging to the table cell under the mouse
    public void addMouseMotionListener(final MViewTablePanel tablePanel) {
        // Each table gets its own listener; activeCell remembers the last hovered cell so
        // setActiveNode is only called when the cell under the mouse changes.
        tablePanel.mviewTable.addMouseMotionListener(new MouseMotionListener() {
            int activeCell = -1;

            public void mouseDragged(MouseEvent e) {
            }

            public void mouseMoved(MouseEvent e) {
                // Does nothing until a cluster viewer is set or while this viewer does not hold
                // focus.
                if (clusterViewer == null || !isFocusOwner()) {
                    return;
                }
                int cell = tablePanel.getActiveCellIndex(e.getPoint());
                if (cell != activeCell) {
                    activeCell = cell;
                    MBaseNode node = null;
                    // Walks the marked nodes until index i equals the cell; when no index matches,
                    // node is left at the last marked node, or null when nothing is marked.
                    for (int i = 0; i < graph.getMarkedNodeCount(); i++) {
                        node = i == 0 ? graph.firstMarked() : graph.nextMarked();
                        if (i == activeCell) {
                            break;
                        }
                    }
                    clusterViewer.setActiveNode(node);
                }
            }
        });
    }

    /**
     * Runs in four steps (pick leaves, find their common ancestor, decompose each, hide empty
     * columns) and clears the panel whenever a step leaves nothing to show.
     */
    public void updateRGroupPanel(RGroupTablePanel panel) {
        if (panel == null || graph == null) { // at the start, the rgTable can be null
            return;
        }
        // it marks nodes from the same cluster (estimation of the molecules to be decomposed)
        boolean[] rgroupDecomposedNode = new boolean[graph.getMarkedNodeCount()];

        int rowCount = pickSelectedNodesToBeDecomposed(rgroupDecomposedNode);
        if (rowCount == 0) {
            panel.clear();
            return;
        }

        // common ancestor
        MBaseNode ancestor = findCommonAncestorOfSelectedNodes(rgroupDecomposedNode);
        if (ancestor == null) {
            panel.clear();
            return;
        }

        // main task, building on the previous
        Molecule[][] rgTable = createRGTable(ancestor.getMolecule(), rgroupDecomposedNode);
        // Successful rows are packed from index 0, so a null first row means no selected leaf
        // could be decomposed.
        if (rgTable[0] == null) {
            panel.clear();
            return;
        }

        // to optimize the decoration: removing empty columns
        boolean[] columnToDisplay = new boolean[rgTable[0].length];
        int columnCount = findNonEmptyColumns(rgTable, true, columnToDisplay);

        // tables set
        panel.clear();
        panel.setMolCount(rowCount);
        panel.setColumnCount(columnCount);


        int rowId = 0;
        MBaseNode n;
        // Second walk in the same marked order: because failed nodes were unflagged, rowId
        // advances exactly as rgTable's packed rows do.
        for (int i = 0; i < graph.getMarkedNodeCount(); i++) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
            if (rgroupDecomposedNode[i]) {
                // Columns hidden by findNonEmptyColumns and null cells are skipped without
                // advancing columnId, so the panel's columns are compacted.
                int columnId = 0;
                // it was processed :-)
                if (rgTable[rowId] != null) {
                    for (int j = 0; j < rgTable[rowId].length; j++) {
                        if (columnToDisplay[j] && rgTable[rowId][j] != null) {
                            panel.setNode(rowId, columnId++, n, rgTable[rowId][j]);
                        }
                    }
                    rowId++;
                }
            }
        }
    }

    /**
     * Uses the common ancestor's molecule as the query, matching at attachment points, allowing
     * bridging R groups and aligning the output; the same decomposition object is reused for every
     * target.
     */
    private Molecule[][] createRGTable(Molecule ancestor, boolean[] rgroupDecomposedNode) {
        // the common setting of a RGD
        RGroupDecomposition rgd = new RGroupDecomposition();
        rgd.setAttachmentType(RGroupDecomposition.ATTACHMENT_POINT);
        rgd.getSearchOptions().setBridgingRAllowed(true);
        rgd.getSearchOptions().setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY);
        rgd.setAlign(true);
        rgd.setQuery(ancestor);

        // Has one slot per marked node; only the first rowCount slots are filled and the rest stay
        // null.
        Molecule[][] rgTable = new Molecule[graph.getMarkedNodeCount()][];
        MBaseNode n;
        int rowCount = 0;
        for (int i = 0; i < graph.getMarkedNodeCount(); i++) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();
            if (rgroupDecomposedNode[i]) {
                rgTable[rowCount] = decompose(rgd, n.getMolecule());
                if (rgTable[rowCount] != null) {
                    rowCount++;
                } else {
                    // Side effect on the caller's array: the node is dropped from the selection so
                    // later walks skip it.
                    rgroupDecomposedNode[i] = false;
                }
            }
        }
        return rgTable;
    }

    /**
     * Returns a row laid out as target, scaffold, then the ligands, or null when nothing matches
     * or the search throws; for example three ligands give a five-cell row with the ligands in
     * cells 2 to 4.
     */
    private Molecule[] decompose(RGroupDecomposition rgd, Molecule target) {
        rgd.setTarget(target);
        try {
            Decomposition decomposition = rgd.findDecomposition();
            if (decomposition == null) {
                return null;
            }
            // Coloring is applied before the molecules are read, so the cells carry the
            // decomposition's coloring.
            decomposition.color();
            Molecule[] ligands = decomposition.getLigands();
            Molecule[] row = new Molecule[ligands.length + 2];
            row[0] = decomposition.getTarget();
            row[1] = decomposition.getScaffold();
            for (int i = 0; i < ligands.length; i++) {
                row[2 + i] = ligands[i];
            }
            return row;
        } catch (SearchException se) {
            return null;
        }
    }

    /**
     * Only leaves are eligible, and only those in the same top-level cluster as the first marked
     * leaf. Example: marked nodes [an inner cluster, leaf a in cluster T1, leaf b in T2, leaf c in
     * T1] give flags [false, true, false, true] and a count of 2.
     */
    private int pickSelectedNodesToBeDecomposed(boolean[] rgroupDecomposedNode) {
        int rgroupDecomposedNodeCount = 0;
        MBaseNode n;
        int selectedClusterId = -1;
        for (int i = 0; i < graph.getMarkedNodeCount(); i++) {
            n = i == 0 ? graph.firstMarked() : graph.nextMarked();
            if (!n.hasChildren()) { // leaf, it is a molecule
                if (selectedClusterId == -1) { // it is the first selected molecule
                    // The first leaf fixes the cluster that every later leaf is compared with by
                    // ID.
                    selectedClusterId = graph.getTopLevelCluster(n).getID();
                    rgroupDecomposedNode[i] = true;
                    ++rgroupDecomposedNodeCount;
                } else {
                    if (selectedClusterId == graph.getTopLevelCluster(n).getID()) { //belongs to the same cluster
                        rgroupDecomposedNode[i] = true;
                        ++rgroupDecomposedNodeCount;
                    }
                }
            }
        }
        return rgroupDecomposedNodeCount;
    }

    /**
     * Collects the distinct parents of the selected leaves; a single parent is returned at once,
     * otherwise the parents are climbed until they meet. updateRGroupPanel only calls this with at
     * least one selected node, so the set is never empty.
     */
    private MBaseNode findCommonAncestorOfSelectedNodes(boolean[] selected) {
        int numOfMolecules = graph.getMarkedNodeCount();
        if (numOfMolecules == 0) {
            return null;
        }

        //1. find all relevant parents: sigma(each selected molecule's parent)
        HashSet<MBaseNode> parents = new HashSet<MBaseNode>();
        MBaseNode parent;
        MBaseNode n = graph.firstMarked();
        // Stops early if nextMarked runs out before the marked count is reached.
        for (int i = 0; n != null && i < numOfMolecules; i++) {
            if (selected[i]) {
                parent = n.getParent();
                if (!parents.contains(parent)) {
                    parents.add(parent);
                }
            }
            n = graph.nextMarked();
        }

        if (parents.size() == 1) {
            return parents.iterator().next();
        }

        return findCommonAncestorOfParentNodes(parents);
    }

    /**
     * Input param cannot be empty, it is assumed that it contains nodes which are not root.
     * If it contains only one node, it returns it;
     * If not, it finds the common ancestor of just a subset of nodes
     */
    private MBaseNode findCommonAncestorOfParentNodes(HashSet<MBaseNode> nodes) {
        HashSet<MBaseNode> parents;

        if (nodes.size() == 1) {
            return nodes.iterator().next();
        }
        assert (nodes.size() > 1);

        MBaseNode n = nodes.iterator().next();
        // Only the first node the set yields is compared with the root; reaching the root returns
        // null so the caller falls back to its own level.
        if (n == root) {
            return null;
        }

        parents = new HashSet<MBaseNode>();

        MBaseNode node;
        MBaseNode parent;

        for (Iterator<MBaseNode> nodeIt = nodes.iterator(); nodeIt.hasNext();) {
            node = nodeIt.next();
            parent = node.getParent();

            if (parent == null) {
                continue;
            }

            // only new ones added
            if (!parents.contains(parent)) {
                parents.add(parent);
            }
        }

        // A null result from the level above means the climb hit the root, so the first node the
        // set yields at this level is returned instead.
        MBaseNode anc = findCommonAncestorOfParentNodes(parents);
        if (anc != null) {
            return anc;
        }
        return nodes.iterator().next();
    }

    /**
     * A column is shown when any packed row has a cell there that is non-null, has atoms and, with
     * considerHAsEmpty, is not a hydrogen. Example: a ligand column that is null or hydrogen in
     * every row stays hidden and is not counted.
     */
    private int findNonEmptyColumns(Molecule[][] rgTable, boolean considerHAsEmpty, boolean[] columnToDisplay) {
        int displayedColumnCount = 0;
        for (int column = 0; column < rgTable[0].length; column++) {
            columnToDisplay[column] = false;
            for (int row = 0; row < rgTable.length; row++) {
                // Rows are packed from the top, so the first null row ends the data.
                if (rgTable[row] == null) {
                    break;
                }

                if ((rgTable[row][column] != null && !moleculeIsEmpty(rgTable[row][column])) && !(considerHAsEmpty && moleculeIsH(rgTable[row][column]))) {
                    columnToDisplay[column] = true;
                    ++displayedColumnCount;
                    break;
                }
            }
        }
        return displayedColumnCount;
    }

    /**
     * Whether molecule m is empty.
     */
    private boolean moleculeIsEmpty(Molecule m) {
        return m.getAtomCount() == 0;
    }

    /**
     * Whether molecule m is identical to the hydrogen.
     */
    private boolean moleculeIsH(Molecule m) {
        // Only a two-atom molecule where at least one atom has atomic number 1 is treated as
        // hydrogen.
        if (m.getAtomCount() != 2) {
            return false;
        }
        return m.getAtom(0).getAtno() == 1 || m.getAtom(1).getAtno() == 1;
    }

    /**
     * The first line is "ClusterID: n" for inner nodes or "ID: " plus the ID property for leaves;
     * with properties, one line per graph property follows, separated by newlines with none at the
     * end.
     */
    private String getNodeText(MBaseNode n, boolean properties) {
        StringBuffer textBuffer = new StringBuffer();
        textBuffer.append(n.hasChildren() ? "ClusterID: " + String.valueOf(n.getID()) : "ID: " + n.getProperty("ID"));
        if (!properties) {
            return textBuffer.toString();
        }
        textBuffer.append("\n");

        int countMolProp = graph.getPropertyCount();
        if (log.isTraceEnabled()) {
            log.trace("getNodeText() countMolProp=" + countMolProp);
        }
        // Clusters show ranged properties as "key: min, max, average" and other properties as the
        // bare key. Example: cluster 7 with one ranged property gives "ClusterID: 7" followed by
        // that key and its three numbers.
        if (n.hasChildren()) {
            StringBuffer buffer2;
            for (int j = 0; j < countMolProp; j++) {
                if (graph.isRangedProperty(j)) {
                    buffer2 = new StringBuffer();
                    buffer2.append(graph.getPropertyKey(j));
                    buffer2.append(": ");
                    try {
                        buffer2.append(TreeTableModel.format(graph.getPropertyMin(graph.getPropertyKey(j), n)));
                        buffer2.append(", ");
                        buffer2.append(TreeTableModel.format(graph.getPropertyMax(graph.getPropertyKey(j), n)));
                        buffer2.append(", ");
                        buffer2.append(TreeTableModel.format(graph.getPropertyAverage(graph.getPropertyKey(j), n)));
                    } catch (IllegalArgumentException e) {
                    }
                    textBuffer.append(buffer2);
                } else {
                    textBuffer.append(graph.getPropertyKey(j));
                }
                if (j < countMolProp - 1) {
                    textBuffer.append("\n");
                }
            }
        } else {
            // Leaves show "key: value" for every property, ranged values formatted and others
            // taken as stored on the node.
            for (int j = 0; j < countMolProp; j++) {
                try {
                    if (graph.isRangedProperty(j)) {
                        textBuffer.append(graph.getPropertyKey(j));
                        textBuffer.append(": ");
                        textBuffer.append(TreeTableModel.format(graph.getProperty(graph.getPropertyKey(j), n)));
                    } else {
                        textBuffer.append(graph.getPropertyKey(j));
                        textBuffer.append(": ");
                        textBuffer.append(n.getProperty(graph.getPropertyKey(j)));
                    }
                    if (j < countMolProp - 1) {
                        textBuffer.append("\n");
                    }
                } catch (Exception e) {
                }
            }
        }
        return textBuffer.toString();
    }

    /**
     * Returns the y coordinate of the dendrogram for the given level.
     */
    public int getCoordOfLevel(int level) {
        return dendogramPanel.getCoordOfLevel(level);
    }

    /**
     * Returns the level of the dendrogram for the given y coordinate.
     */
    public int getLevelFromCoord(int yPaintCoord) {
        return dendogramPanel.getLevelFromCoord(yPaintCoord);
    }

    /**
     * Also clears the level strip's selection; needs both the graph and the cluster viewer to be
     * set.
     */
    public void unmarkAllNodes() {
        if (log.isTraceEnabled()) {
            log.trace("unmarkAllNodes()");
        }
        graph.unmarkAllNodes();
        levelChooser.clearSelection();
        clusterViewer.update();
    }

    /**
     * Marks through the graph and refreshes the cluster viewer; it does not touch the level strip.
     */
    public void markLevel(int level) {
        if (log.isTraceEnabled()) {
            log.trace("markLevel() level=" + level);
        }
        graph.markLevel(level);
        clusterViewer.update();
    }

    public void unmarkLevel(int level) {
        if (log.isTraceEnabled()) {
            log.trace("unmarkLevel() level=" + level);
        }
        graph.unmarkLevel(level);
        clusterViewer.update();
    }

    /**
     * Passed straight to the drawing panel; the caller decides when to repaint.
     */
    public void setDisplayID(boolean display) {
        dendogramPanel.setDisplayID(display);
    }

    /**
     * Enables/disables the display of cluster and molecule properties in tooltips.
     */
    public void setDisplayPropertiesInTooltips(boolean display) {
        // Read by mouseMoved the next time the hovered node changes.
        displayPropertiesInTooltips = display;
    }

    /**
     * Turns the slider windows into zoom factors and painting offsets on the drawing panel; the
     * constructor creates both sliders with a range of 0 to 100 and then resets them to the
     * panel's size.
     */
    public class SliderHandler implements ChangeListener {

        public SliderHandler() {
            horizontalSlider = new JDTSlider(SwingConstants.HORIZONTAL, 0, 100, 0, 100);
            verticalSlider = new JDTSlider(SwingConstants.VERTICAL, 0, 100, 0, 100);
            horizontalSlider.addChangeListener(this);
            verticalSlider.addChangeListener(this);
            initSliderValues();
        }

        /**
         * ChangeListener's method used when the values of sliders are changed.
         */
        public void stateChanged(ChangeEvent event) {
            // Each slider move recomputes both axes, then repaints the whole viewer.
            calculateZoom();
            repaint();
        }

        /**
         * The painting of the components depends on some parameters, calculate and
         * set them.
         */
        private void initSliderValues() {
            // Both sliders get the panel's maxima as range and a window covering all of it, giving
            // a zoom of 1 and offsets of 0 on both axes.
            int horizontalMaximum = dendogramPanel.getHorizontalMaximum();
            int verticalMaximum = dendogramPanel.getVerticalMaximum();
            horizontalSlider.setMaximum(horizontalMaximum);
            verticalSlider.setMaximum(verticalMaximum);
            horizontalSlider.setValues(0, horizontalMaximum);
            verticalSlider.setValues(0, verticalMaximum);
            calculateZoom();
        }

        /**
         * zoomFactor changed.
         */
        private void calculateZoom() {
            // Zoom is the window width divided by the full range. Example: vertical range 0 to 200
            // with window 50 to 150 gives yZoom 0.5 and offsetY -(200-150) = -50; horizontal
            // window 40 to 140 on 0 to 200 gives xZoom 0.5 and offsetX -40.
            float yZoom = ((float) (verticalSlider.getMaxValue() - verticalSlider.getMinValue())) / ((float) (verticalSlider.getMaximum() - verticalSlider.getMinimum()));
            float paintingOffsetY = -(float) (verticalSlider.getMaximum() - verticalSlider.getMaxValue());
            float xZoom = ((float) (horizontalSlider.getMaxValue() - horizontalSlider.getMinValue())) / ((float) (horizontalSlider.getMaximum() - horizontalSlider.getMinimum()));
            float paintingOffsetX = -(float) (horizontalSlider.getMinValue() - horizontalSlider.getMinimum());
            dendogramPanel.setZoomFactors(xZoom, yZoom);
            dendogramPanel.setPaintingOffsets(paintingOffsetX, paintingOffsetY);
        }
    }

    /**
     * Items are created once; show rebuilds the visible set each time from the state of
     * clickedNode.
     */
    public class TreePopupMenu extends JPopupMenu {

        JMenuItem mark;
        JMenuItem unmark = new JMenuItem("Unmark node");
        JMenuItem markLeaves;
        JMenuItem markChildren;
        JMenuItem multiMark;
        JMenuItem copyToClipboard;

        TreePopupMenu() {
            unmark.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    clickedNode.unmark();
                    clusterViewer.update();
                }
            });

            mark = new JMenuItem("Mark node");
            mark.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    clickedNode.mark();
                    clusterViewer.update();
                }
            });
            
            markChildren = new JMenuItem("Mark children");
            markChildren.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Calls markLevelUnder for every offset from 0 up to the depth left below the
                    // node. Example: graph depth 5 and node depth 2 give offsets 0 through 3.
                    int levelsUnder = graph.getDepth() - clickedNode.getDepth();
                    for (int i = 0; i <= levelsUnder; i++) {
                        clickedNode.markLevelUnder(i);
                    }
                    clusterViewer.update();
                }
            });

            markLeaves = new JMenuItem("Mark leaf nodes");
            markLeaves.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Only the deepest offset is marked, which is the leaf level below the node.
                    clickedNode.markLevelUnder(graph.getDepth() - clickedNode.getDepth());
                    clusterViewer.update();
                }
            });

            multiMark = new JMenuItem("Mark instances");
            multiMark.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Clears all marks first; the cast requires clickedNode to be a MultiNode.
                    clickedNode.getGraph().unmarkAllNodes();
                    for (int i = 0; i < ((MultiNode) clickedNode).countInstances(); i++) {
                        ((MultiNode) clickedNode).instance(i).mark();
                    }
                    clusterViewer.update();
                }
            });

            copyToClipboard = new JMenuItem("Copy to clipboard");
            copyToClipboard.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Clipboard clipboard;
                    // When the system clipboard is refused, a clipboard private to this
                    // application is used, so the copy cannot be pasted elsewhere.
                    try {
                        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    } catch (SecurityException sex) {
                        System.err.println("Warning: Cannot access system clipboard -> using local");
                        clipboard = new Clipboard("MCSClipboard");
                    }

                    // The molecule with its properties is exported in the mrv format, and this
                    // viewer is registered as the contents owner.
                    StringSelection ss = new StringSelection(clickedNode.getMoleculeWithProperty().toFormat("mrv"));
                    clipboard.setContents(ss, DendogramViewer.this);
                }
            });
        }

        /**
         * Shows unmark or mark according to the node's state, the leaf and children items only for
         * inner nodes, and copy always; clickedNode must not be null, which processRighClick
         * ensures.
         */
        public void show(Component invoker, int x, int y) {
            removeAll();

            if (clickedNode.isMarked()) {
                add(unmark);
            } else {
                add(mark);
            }
            if (clickedNode.hasChildren()) {
                add(markLeaves);
                add(markChildren);
            }
            add(copyToClipboard);
            super.show(invoker, x, y);
        }
    }

    //
    // mouse event handling
    //
    public void mouseClicked(MouseEvent e) {
        // The node is resolved before the button check so the popup menu acts on the node under a
        // right click.
        if (graph == null) {
            return;
        }
        int levelsUnder;
        clickedNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());

        if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
            processRighClick(e);
            return;
        }

        // A click on empty space without Ctrl or Shift clears every mark; with either key held, it
        // does nothing.
        if (clickedNode == null) {
            if (!e.isControlDown() && !e.isShiftDown()) {
                unmarkAllNodes();
                repaint();
            }
            return;
        }

        // Number of levels between the clicked node and the deepest level, used by the mark-below
        // actions.
        levelsUnder = graph.getDepth() - clickedNode.getDepth();
        clusterViewer.setActiveNode(clickedNode);
        // A double click first delivers an event with a count of 1, so the single-click marking
        // runs before the double-click marking; higher counts only activate and repaint.
        if (e.getClickCount() == 1) {
            processMouseClick(e, levelsUnder);
        } else if (e.getClickCount() == 2) {
            processDoubleClick(e, levelsUnder);
        }

        repaint();
    }

    /**
     * Tooltips are switched off while the menu is open, and mouseMoved returns early until it
     * closes; the menu appears 15 pixels below and right of the pointer.
     */
    private void processRighClick(MouseEvent e) {
        if (clickedNode != null) {
            tooltipManager.enableTips(false);
            popupMenu.show(DendogramViewer.this, e.getX() + 15, e.getY() + 15);
        }
    }

    /**
     * Plain click: clear, then mark the node. Ctrl: toggle the node and keep the other marks.
     * Shift: mark the node and all levels below; Shift+Ctrl on a marked node unmarks them instead;
     * Shift+Alt or Alt alone mark the node and the leaf level only.
     */
    private void processMouseClick(MouseEvent e, int levelCountUnderClickedNode) {
        int i;

        if (!e.isControlDown() && !e.isShiftDown()) {
            unmarkAllNodes();
        }
        if (e.isShiftDown()) {
            if (e.isControlDown() && clickedNode.isMarked()) {
                for (i = 0; i <= levelCountUnderClickedNode; i++) {
                    clickedNode.unmarkLevelUnder(i);
                }
            } else if (e.isAltDown()) {
                clickedNode.mark();
                clickedNode.markLevelUnder(levelCountUnderClickedNode);
            } else {
                for (i = 0; i <= levelCountUnderClickedNode; i++) {
                    clickedNode.markLevelUnder(i);
                }
            }
        } else if (e.isControlDown()) {
            if (clickedNode.isMarked()) {
                clickedNode.unmark();
            } else {
                clickedNode.mark();
            }
        } else if (e.isAltDown()) {
            clickedNode.mark();
            clickedNode.markLevelUnder(levelCountUnderClickedNode);
        } else {
            clickedNode.mark();
        }
        clusterViewer.update();
    }

    /**
     * Marks every level from the clicked node down, keeping earlier marks when Ctrl or Shift is
     * held.
     */
    private void processDoubleClick(MouseEvent e, int levelCountUnderClickedNode) {
        int i;

        if (!e.isControlDown() && !e.isShiftDown()) {
            unmarkAllNodes();
        }
        for (i = 0; i <= levelCountUnderClickedNode; i++) {
            clickedNode.markLevelUnder(i);
        }
        clusterViewer.update();
    }

    public void mouseEntered(MouseEvent e) {
        // Tooltips follow the pointer entering and leaving the drawing panel.
        tooltipManager.enableTips(true);
    }

    public void mouseExited(MouseEvent e) {
        tooltipManager.enableTips(false);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        // Returns while the popup menu is open so a tooltip does not appear over it.
        if (graph == null || root == null || popupMenu.isVisible()) {
            return;
        }
        // Turns tooltips back on after the popup menu had switched them off.
        if (!tooltipManager.isTipsEnabled()) {
            tooltipManager.enableTips(true);
        }
        MBaseNode lastNode = currentNode;
        currentNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());
        dendogramPanel.setActiveNode(currentNode);

        //setting the cursor:
        if (currentNode != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        //updating the tooltip
        // the tooltip (just mouseenter & mousexit on whole panel)
        if (tooltip != null && currentNode != lastNode) {
            if (currentNode == null) {
                tooltip.update(null, null);
            } else {
                // The option string asks for a 100 by 100 image with a fixed background colour,
                // and the result is cast to an AWT Image.
                Image image = (Image) currentNode.getMoleculeWithProperty().toObject("image:w100,h100,#ffffD7");
                tooltip.update(image, getNodeText(currentNode, displayPropertiesInTooltips));
            }
            repaint();
        }
    }

    /**
     * Required by ClipboardOwner; losing the copied contents needs no action.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * The focus listener only lets the drawing panel take focus; gaining or losing it does nothing
     * here.
     */
    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }
}
