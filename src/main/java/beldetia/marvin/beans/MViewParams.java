package beldetia.marvin.beans;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

/**
 * MViewParams class can be used to build the MView layout and properties. The <tt>MView</tt> class needs a
 * layout description to display the molecules in a tabular form. The cell number and size, the number and
 * location of labels and molecule panes and other properties may be specified here. In this class you can
 * add <tt>label</tt> and <tt>molecule</tt> pane to the table with detailed options.
 */
public class MViewParams {
	private String sep = ":";
	private int rowCount;
	private int colCount;
	private int visibleRows;
	private int w = 0;
	private int h = 0;
	
	private int layoutHR;
	private int layoutHC;
	private String layout = null;
	
	private int fontSize = 0;
	private boolean bold;
	private boolean italics;
	
	private ArrayList<String> components = new ArrayList<String>();
	private boolean paramset = false;
	
	/**
	 *
	 * @return the string that describes the layout.
	 */
	public String getMViewParam() {
		// Rebuilt on every call, so components added later are picked up.
		initLayout();
		// The layout already ends in a newline, so the parameters are followed by an empty line.
		return "rows=" + rowCount + "\n" +
			"cols=" + colCount + "\n" +
			"visibleRows=" + visibleRows + "\n" + 
			layout + "\n";
	}

	/**
	 * set number of rows in the table
	 * @param i number of rows in the table
	 */
	public void setRowCount(int i) {
		rowCount = i;
	}
	/**
	 * set number of columns in the table
	 * @param i number of columns in the table
	 */
	public void setColumnCount(int i) {
		colCount = i;
	}
	/**
	 * set number of visible rows in the table 
	 * @param i number of visible rows in the table 
	 */
	public void setVisibleRows(int i) {
		visibleRows = i;
	}
	/**
	 * @param row
	 * height of the header row
	 * @param column
	 * width of the header column
	 */
	public void setHeaderCellSize(int row, int column) {
		layoutHR = row;
		layoutHC = column;
	}

	public void addLabel(int startRow, int startColumn, int rows, int columns) {
		// Each component is stored in the order added as kind, start row, start column, row span
		// and column span. For example, addLabel(0, 0, 1, 2) stores "L:0:0:1:2".
		components.add("L" + sep + startRow + sep + startColumn + sep + rows + sep + columns);
	}
	
	public void addMolecule(int startRow, int startColumn, int rows, int columns) {
		components.add("M" + sep + startRow + sep + startColumn + sep + rows + sep + columns);
	}

	public void addLabel(int startRow, int startColumn, int rows, int columns,
			int anchor, int fill, int weightx, int weighty) {
		String label = "L" + sep + startRow + sep + startColumn + sep + rows + sep + columns;
		label = label + sep + getConstraints(anchor, fill, weightx, weighty);
		components.add(label);
	}
	
	public void addMolecule(int startRow, int startColumn, int rows, int columns,
			int anchor, int fill, int weighty, int weightx) {
		String mol = "M" + sep + startRow + sep + startColumn + sep + rows + sep + columns;
		mol = mol + sep + getConstraints(anchor, fill, weightx, weighty);
		components.add(mol);
	}

	/**
	 * Set displayed cell width and height.
	 * @param width the cell width
	 * @param height the cell height
	 */
	public void setMoleculeCellSize(int width, int height) {
		w = width;
		h = height;
		// Only flags that parameters exist. They are written only if at least one layout component
		// was added.
		paramset = true;
	}
	
	/**
	 * Set label fontsize, bold, italics
	 * @param fontSize the fontsize
	 * @param bold true sets bold property
	 * @param italics true sets italics property
	 */
	public void setLabelProperty(int fontSize, boolean bold, boolean italics) {
		this.fontSize = fontSize;
		this.bold = bold;
		this.italics = italics;
		paramset = true;
	}
	
	// Encodes anchor, fill and the two weights as a sep-separated constraint string.
	private String getConstraints(int anchor, int fill, int weighty, int weightx) {
		String cc = null;
		switch (anchor) {
			case GridBagConstraints.NORTH:
				cc = "n";
				break;
			case GridBagConstraints.NORTHEAST:
				cc = "ne";
				break;
			case GridBagConstraints.EAST:
				cc = "e";
				break;
			case GridBagConstraints.SOUTHEAST:
				cc = "se";
				break;
			case GridBagConstraints.SOUTH:
				cc = "s";
				break;
			case GridBagConstraints.SOUTHWEST:
				cc = "sw";
				break;
			case GridBagConstraints.WEST:
				cc = "w";
				break;
			case GridBagConstraints.NORTHWEST:
				cc = "nw";
				break;
			default:
				cc = "c";
		}
		cc = cc + sep;
		switch (fill) {
			case GridBagConstraints.BOTH:
				cc = cc + "b";
				break;
			case GridBagConstraints.HORIZONTAL:
				cc = cc + "h";
				break;
			case GridBagConstraints.VERTICAL:
				cc = cc + "v";
				break;
			default:
				cc = cc + "n";
				break;
		}
		cc = cc + sep + weighty + sep + weightx;
		return cc;
	}
	
	private void initLayout() {
		// With no components, neither the layout line nor the parameter line is produced, even if
		// sizes or fonts were set.
		if (components.size() == 0) {
			layout = "";
			return;
		}
		// All components go on one line after the header row height and column width. For example,
		// header (20, 30) with one molecule at (1, 1, 1, 1) gives "layout0=:20:30:M:1:1:1:1".
		layout = "layout0=" + sep + layoutHR + sep + layoutHC;
		for (int i = 0; i < components.size(); i++) {
			layout = layout + sep + components.get(i);
		}
		layout = layout + "\n";
		if (paramset) {
			String param = "";
			// A zero width and height together mean no cell size, and a zero font size means no
			// label entry.
			if (w != 0 || h != 0) {
				param = param + "param0=" + sep + "M" + sep + w + sep + h;
			}
			if (fontSize != 0) {
				// The "param0=" prefix is written only once, whichever entry comes first. A 100x80
				// cell with bold 12 pt labels gives "param0=:M:100:80:L:12b", and the font alone
				// gives "param0=:L:12b".
				param = param + (param.equals("") ? "param0=" + sep : sep);
				param = param + "L" + sep + fontSize;
				param = param + (bold ? "b" : "");
				param = param + (italics ? "i" : "");
			}
			layout = layout + param + "\n";
		}
	}
}
