/*
 * Draws one JTree over the full height of a table column, and each table cell paints the part of
 * it that belongs to that row. getTableCellRendererComponent records the table row and the row
 * height. paint then shifts the drawing up by that many tree rows. Table row r is shown as tree
 * row r + 1 because the root takes tree row 0. For editing, processMouseEvent maps the pointer
 * position the other way, using the row set by setEditedRow.
 */
package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree-based component which is able to display a single hierarchy from the whole cluster hierarchy.
 */
public class TreeRenderer extends JTree implements TableCellRenderer {

	protected int visibleRow;
	protected int editedRow;
	protected JTable table;

	static int leftIndent = UIManager.getInt("Tree.leftChildIndent");
	static int indent = leftIndent + UIManager.getInt("Tree.rightChildIndent");
	static Color treeColor = UIManager.getColor("Tree.hash");

	/**
	 * Creates a new <code>TreeRenderer</code> component.
	 */
	public TreeRenderer(TreeModel model, JTable table) {
		super(model);
		this.table = table;
		setRootVisible(true);
		if(model.getRoot() != null) {
			expandPath(new TreePath(model.getRoot()));
		}
		setCellRenderer(new TreeCellRenderer());
		// A single click expands or collapses a node; the border draws the right and bottom grid
		// lines in the table's grid colour.
		setToggleClickCount(1);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, table.getGridColor()));
		setLargeModel(true);
		// This changes the look-and-feel defaults through UIManager, not only this tree.
		UIManager.put("Tree.lineTypeDashed", Boolean.FALSE);

	}

	public void onRemove() {
		setModel(null);
		setCellRenderer(null);
		table = null;
	}

	public void setBounds(int x, int y, int width, int height) {
		// y is forced to 0 and the height covers the whole table plus one row for the root, so the
		// translation in paint can reach every row.
		super.setBounds(x, 0, width, table.getHeight() + getRowHeight());
	}

	public void paint(Graphics g) {
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
		// draw vertical lines below the expanded nodes
		g.setColor(treeColor);
		// Draws a vertical line for each expanded node below the root row, at x = leftIndent +
		// indent * (depth - 1), from 10 pixels below the node's middle to its bottom edge; a null
		// enumeration draws nothing.
		Enumeration e = getExpandedDescendants(getPathForRow(0));
		if(e != null) {
			while(e.hasMoreElements()) {
				TreePath desc = (TreePath)e.nextElement();
				Rectangle rect = getPathBounds(desc);
				int x = leftIndent + indent * (desc.getPathCount() - 1);
				int y1 = rect.y + rect.height / 2 + 10;
				int y2 = rect.y + rect.height;
				g.drawLine(x, y1, x, y2);
			}
		}
	}

	public void setBackground(Color bg) {
		super.setBackground(bg);
		// Skipped while no renderer is installed, for example after onRemove.
		if(getCellRenderer() != null) {
			((DefaultTreeCellRenderer)getCellRenderer()).setBackgroundNonSelectionColor(bg);
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
	    boolean isSelected, boolean hasFocus, int row, int column) {
		setRowHeight(table.getRowHeight(row));
		visibleRow = row + 1;
		return this;
	}

	public void setEditedRow(int row) {
		editedRow = row;
	}

	private int yCoordTranslate() {
		int translate = 0;
		setRowHeight(table.getRowHeight(editedRow));
		for(int i = 0; i < editedRow; i++) {
			translate -= table.getRowHeight(i);
		}
		// Converts from the table's real row heights to the tree's uniform row height, then adds
		// one row for the root. Example: rows of 100 and 100 with edited row 2 at 150 give -200 +
		// 300 + 150 = 250.
		translate += table.getRowHeight(editedRow) * editedRow;
		translate += getRowHeight();

		return translate;
	}

	protected void processMouseEvent(MouseEvent e) {
		e.translatePoint(0, yCoordTranslate());
		super.processMouseEvent(e);
	}

	class TreeCellRenderer extends DefaultTreeCellRenderer {
		public TreeCellRenderer() {
			setLeafIcon(null);
			setOpenIcon(null);
			setClosedIcon(null);
		}
	}

}
