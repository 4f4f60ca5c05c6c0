package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;
import beldetia.formats.MolExporter;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Table model of the tree table view of the cluster hierarchy: one row per visible row of the
 * tree (its root excluded), with the tree itself in the first column, then the structure as
 * SMILES, the number of structures under the node, and the properties of the input structures.
 */
public class TreeTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    /**
     * At most three decimals, without trailing zeros; 1.23456 gives 1.235 and 2.0 gives 2.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("0.###");
    /** Columns before the properties. */
    public static final int FIXED_COLUMNS = 3;

    private final JTree tree;
    private final MGraph graph;

    /**
     * @param tree the tree shown in the first column
     * @param graph the hierarchy, for its property keys
     */
    public TreeTableModel(JTree tree, MGraph graph) {
        this.tree = tree;
        this.graph = graph;
    }

    /** Formats a property value: numbers with at most three decimals, null as empty. */
    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return NUMBER.format(((Number) value).doubleValue());
        }
        return value.toString();
    }

    @Override
    public int getRowCount() {
        // The tree's root row is not shown; the max keeps the count at 0 when the tree has no
        // rows.
        return Math.max(0, tree.getRowCount() - 1);
    }

    @Override
    public int getColumnCount() {
        // One column per property of the hierarchy, after the three fixed ones.
        return FIXED_COLUMNS + (graph == null ? 0 : graph.getPropertyCount());
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Hierarchy";
            case 1:
                return "Structure";
            case 2:
                return "Size";
            default:
                return graph.getPropertyKey(column - FIXED_COLUMNS);
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Column 0 reports this class so the table picks the tree renderer and editor registered
        // for it.
        return column == 0 ? TreeTableModel.class : String.class;
    }

    /** Only the tree column is editable, which lets it take the clicks that expand nodes. */
    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    /** Returns the node shown in the table row. */
    public MWrapNode getNode(int row) {
        // Table row r is tree row r + 1 because the root row is skipped.
        TreePath p = tree.getPathForRow(row + 1);
        return p == null ? null : (MWrapNode) p.getLastPathComponent();
    }

    @Override
    public Object getValueAt(int row, int column) {
        MWrapNode w = getNode(row);
        if (w == null) {
            return null;
        }
        switch (column) {
            case 0:
                return w;
            case 1:
                try {
                    return MolExporter.exportToFormat(w.getNode().getMolecule(), "smiles");
                } catch (IOException e) {
                    // A structure that cannot be exported shows the error message in its cell.
                    return e.getMessage();
                }
            case 2:
                return Integer.toString(w.getSize());
            default:
                String key = graph.getPropertyKey(column - FIXED_COLUMNS);
                // A cluster shows the range of a ranged property, such as "1.5 - 3"; leaves and
                // properties without ranges show the node's own value.
                if (w.getChildCount() > 0 && graph.isRangedProperty(column - FIXED_COLUMNS)) {
                    return format(graph.getPropertyMin(key, w.getNode())) + " - "
                            + format(graph.getPropertyMax(key, w.getNode()));
                }
                return format(w.getNode().getProperty(key));
        }
    }
}
