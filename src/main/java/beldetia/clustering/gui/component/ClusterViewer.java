package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

/**
 * The clustering result panel of the JKlustor window. It shows the cluster hierarchy in one of
 * three modes: the tree table (the hierarchy as an expandable tree with each node's structure,
 * size and property ranges), the MView mode (the dendrogram with the structures of the marked
 * nodes in a table) and the R-group mode (the dendrogram with the R-group decomposition of the
 * marked clusters). The dendrogram views are built when their mode is first chosen. A progress
 * bar at the bottom follows the clustering.
 */
public class ClusterViewer extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String TREE_TABLE = "treeTable";
    private static final String MVIEW = "mview";
    private static final String RGROUP = "rgroup";

    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JProgressBar progress = new JProgressBar();
    private final JLabel emptyLabel = new JLabel("No structures clustered", SwingConstants.CENTER);

    private MGraph graph;
    private MBaseNode activeNode;
    private String mode = TREE_TABLE;

    private JTable treeTable;
    private TreeRenderer treeRenderer;
    private TreeTableModel treeTableModel;
    private final JScrollPane treeTableScroll = new JScrollPane();

    private DendogramViewer dendogramViewer;
    private MViewTablePanel mviewPanel;
    private RGroupTablePanel rgroupPanel;
    private JSplitPane mviewSplit;
    private JSplitPane rgroupSplit;

    public ClusterViewer() {
        super(new BorderLayout());
        treeTableScroll.setViewportView(emptyLabel);
        cardPanel.add(treeTableScroll, TREE_TABLE);
        add(cardPanel, BorderLayout.CENTER);
        progress.setStringPainted(false);
        add(progress, BorderLayout.SOUTH);
    }

    /** Returns the progress bar that follows the clustering. */
    public JProgressBar getProgressPanel() {
        return progress;
    }

    /** Returns the hierarchy shown. */
    public MGraph getGraph() {
        return graph;
    }

    /** Shows a new hierarchy. */
    public void setGraph(MGraph g) {
        graph = g;
        activeNode = null;
        if (g != null) {
            g.setNodeProperties();
        }
        updateStructure();
    }

    /** Rebuilds the views after the hierarchy itself has changed (e.g. a level was added). */
    public void updateStructure() {
        buildTreeTable();
        if (dendogramViewer != null && graph != null) {
            dendogramViewer.setGraph(graph);
        }
        update();
    }

    /** Refreshes the current view from the marks and the active node. */
    public void update() {
        if (MVIEW.equals(mode) && dendogramViewer != null) {
            dendogramViewer.updateMarvinViewPanel(mviewPanel);
        } else if (RGROUP.equals(mode) && dendogramViewer != null) {
            dendogramViewer.updateRGroupPanel(rgroupPanel);
        } else if (treeTableModel != null) {
            treeTableModel.fireTableDataChanged();
        }
        repaint();
    }

    /** Makes the node the active one, highlighted in the views. */
    public void setActiveNode(MBaseNode node) {
        activeNode = node;
        if (dendogramViewer != null && node != null) {
            dendogramViewer.setActiveNode(node);
        }
        if (treeTable != null && node != null) {
            for (int r = 0; r < treeTableModel.getRowCount(); r++) {
                MWrapNode w = treeTableModel.getNode(r);
                if (w != null && w.getNode() == node) {
                    treeTable.getSelectionModel().setSelectionInterval(r, r);
                    treeTable.scrollRectToVisible(treeTable.getCellRect(r, 0, true));
                    break;
                }
            }
        }
    }

    /** Returns the active node, null if none. */
    public MBaseNode getActiveNode() {
        return activeNode;
    }

    public boolean isTreeTableMode() {
        return TREE_TABLE.equals(mode);
    }

    public boolean isMViewMode() {
        return MVIEW.equals(mode);
    }

    public boolean isRGroupMode() {
        return RGROUP.equals(mode);
    }

    public void setTreeTableMode() {
        mode = TREE_TABLE;
        cards.show(cardPanel, TREE_TABLE);
        update();
    }

    public void setMViewMode() {
        if (mviewSplit == null) {
            mviewPanel = new MViewTablePanel();
            mviewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dendogram(), mviewPanel);
            mviewSplit.setResizeWeight(0.5);
            dendogramViewer.addMouseMotionListener(mviewPanel);
            cardPanel.add(mviewSplit, MVIEW);
        } else {
            mviewSplit.setTopComponent(dendogram());
        }
        mode = MVIEW;
        cards.show(cardPanel, MVIEW);
        update();
    }

    public void setRGroupMode() {
        if (rgroupSplit == null) {
            rgroupPanel = new RGroupTablePanel(this);
            rgroupSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dendogram(), rgroupPanel);
            rgroupSplit.setResizeWeight(0.5);
            cardPanel.add(rgroupSplit, RGROUP);
        } else {
            rgroupSplit.setTopComponent(dendogram());
        }
        mode = RGROUP;
        cards.show(cardPanel, RGROUP);
        update();
    }

    /** The dendrogram is shared by the MView and R-group modes. */
    private DendogramViewer dendogram() {
        if (dendogramViewer == null) {
            dendogramViewer = new DendogramViewer();
            dendogramViewer.setClusterViewer(this);
            if (graph != null) {
                dendogramViewer.setGraph(graph);
            }
        }
        return dendogramViewer;
    }

    private void buildTreeTable() {
        if (treeRenderer != null) {
            treeRenderer.onRemove();
        }
        if (graph == null || graph.getTopLevelClusterCount() == 0) {
            treeTable = null;
            treeRenderer = null;
            treeTableModel = null;
            treeTableScroll.setViewportView(emptyLabel);
            return;
        }
        treeTable = new JTable();
        treeRenderer = new TreeRenderer(new TreeRendererModel(graph), treeTable);
        treeRenderer.setRootVisible(true);
        treeTableModel = new TreeTableModel(treeRenderer, graph);
        treeTable.setModel(treeTableModel);
        treeTable.setRowHeight(treeRenderer.getRowHeight());
        treeTable.setDefaultRenderer(TreeTableModel.class, treeRenderer);
        treeTable.setDefaultEditor(TreeTableModel.class, new TreeEditor());
        treeTable.getColumnModel().getColumn(0).setPreferredWidth(220);
        treeTable.getColumnModel().getColumn(1).setPreferredWidth(260);
        treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        treeTable.getSelectionModel().addListSelectionListener(e -> {
            int r = treeTable.getSelectedRow();
            MWrapNode w = r < 0 ? null : treeTableModel.getNode(r);
            if (!e.getValueIsAdjusting() && w != null) {
                activeNode = w.getNode();
            }
        });
        treeRenderer.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                treeTableModel.fireTableDataChanged();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                treeTableModel.fireTableDataChanged();
            }
        });
        // show the top-level clusters expanded one level
        for (int i = treeRenderer.getRowCount() - 1; i > 0; i--) {
            TreePath p = treeRenderer.getPathForRow(i);
            if (p.getPathCount() == 2) {
                treeRenderer.expandPath(p);
            }
        }
        treeTableScroll.setViewportView(treeTable);
    }

    /** Passes the clicks on the tree column to the tree, which expands and collapses nodes. */
    private class TreeEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column) {
            treeRenderer.setEditedRow(row);
            return treeRenderer;
        }

        @Override
        public Object getCellEditorValue() {
            return null;
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) e;
                int row = treeTable.rowAtPoint(me.getPoint());
                MouseEvent forwarded = new MouseEvent(treeRenderer, me.getID(), me.getWhen(),
                        me.getModifiersEx(), me.getX() - treeTable.getCellRect(row, 0, true).x,
                        me.getY(), me.getClickCount(), me.isPopupTrigger());
                treeRenderer.setEditedRow(row);
                treeRenderer.dispatchEvent(forwarded);
            }
            return false;
        }
    }

    /** Releases the views. */
    public void onRemove() {
        if (treeRenderer != null) {
            treeRenderer.onRemove();
        }
        if (dendogramViewer != null) {
            dendogramViewer.onRemove();
        }
        if (rgroupPanel != null) {
            rgroupPanel.onRemove();
        }
        treeRenderer = null;
        treeTable = null;
        treeTableModel = null;
        dendogramViewer = null;
        graph = null;
        activeNode = null;
        removeAll();
    }
}
