/*
 * Shows a non-editable Swing table where each row is one cluster node: column 0 holds the node's
 * structure, column 1 a scaffold with R-group attachment atoms, and further columns are named R1,
 * R2 and so on. Rows are filled by the setNode methods, which keep three row-indexed lists in
 * step: nodes, molFlag and the table model's cells. The renderer reads molFlag for the row
 * background, and the mouse listener reads nodes to report the row under the pointer to the
 * ClusterViewer. Atom colouring goes through the DMAP property: colorMolecule maps each atom's
 * token to a set sequence, and MolRenderer supplies the RGB value for each set sequence.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.core.util.BondTable;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This class contains the table model of scaffolds and R-groups of substituents
 * attached to a scaffold.
 */
public class RGroupTablePanel extends JPanel {
	/**
	 * Holds the cell values in one flat row-major array; clear() and set(int, int) decide when
	 * that array is reallocated.
	 */
	protected RGroupTableModel model;
	protected JTable rGroupTable;

    public static final int STRUCTURE_COLUMN = 0;
    public static final int RELATION_2_COLUMN = 1;
    public static final int DEFAULT_COLUMN_COUNT = 2;

	protected int molCount = 0;
	protected int molSet = 0;
	protected int rowCount = 2;
	protected int columnCount = 2;
    /**
     * Integer level flag per row, read by MolRenderer: 0 selects the top-level background, 1 the
     * inner-level background, and any other value white.
     */
    protected ArrayList molFlag = new ArrayList();
	protected ArrayList nodes;
	/**
	 * Filled by the MolRenderer constructor in the same order as its colour slots, so the key at
	 * index k uses slot k + 1; colorMolecule relies on this offset.
	 */
	private ArrayList colorKeys = new ArrayList();
	Hashtable colorTable = new Hashtable();
	private ClusterViewer clusterViewer;
	private MouseMotionListener mml = null;
	/**
	 * Row last reported to the viewer, or -1 after the pointer leaves all rows, so a node is
	 * reported again only when the row changes.
	 */
	private int activeRow = -1;

	private boolean[] enabledRGroups = null;

	public RGroupTablePanel(ClusterViewer clusterViewer) {
		nodes = new ArrayList();
		// Must run before MolRenderer is built, because the renderer's constructor reads
		// colorTable to build its slots and colorKeys.
		initColorTable();
		this.clusterViewer = clusterViewer;
		model = new RGroupTableModel();
		rGroupTable = new JTable(model);
		rGroupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Adds a mouse motion listener to the table.
		createMouseMotionListener();
		rGroupTable.addMouseMotionListener(mml);
		rGroupTable.setRowHeight(150);
		rGroupTable.setRowSelectionAllowed(false);

		MolRenderer molRenderer = new MolRenderer();
		rGroupTable.setDefaultRenderer(Molecule.class, molRenderer);

		JScrollPane scrollPane = new JScrollPane(rGroupTable);
		this.setLayout(new BorderLayout());
		this.add(scrollPane, BorderLayout.CENTER);
	}

	public void onRemove() {
		rGroupTable.removeMouseMotionListener(mml);
		// Installing an empty model makes the table drop its reference to RGroupTableModel;
		// clear() must still run before model is set to null because it calls model.clear().
		rGroupTable.setModel(new DefaultTableModel());
		clusterViewer = null;
		rGroupTable = null;
		clear();
		model = null;
	}

	private void initColorTable() {
		//set color coding
		colorTable.put("0", Color.blue);
		// "empty" and "other" are treated separately by MolRenderer (slots 0 and 63); every other
		// key gets a numbered slot and a place in colorKeys.
		colorTable.put("-", Color.lightGray);
                colorTable.put("1", new Color(255, 178, 0));
		colorTable.put("2", Color.green);
		colorTable.put("3", new Color(42, 181, 193));
		colorTable.put("4", Color.magenta);
		colorTable.put("5", new Color(39,143,36));
		colorTable.put("6", new Color(155, 144, 239));
                colorTable.put("7", new Color(155, 144, 7));
		colorTable.put("8", new Color(177,45,193));
		colorTable.put("9", new Color(222,198,56));
		colorTable.put("10", new Color(218,148,130));
		colorTable.put("11", new Color(204,72,76));
		colorTable.put("12", new Color(76,76,76));

		colorTable.put("empty", Color.red);
		colorTable.put("other", new Color(128, 128, 128));
	}

	public void clear() {
		columnCount = DEFAULT_COLUMN_COUNT;
		enabledRGroups = null;
		nodes.clear();
		molFlag.clear();
		// Sets the model's array to null, so the next setMolCount allocates an array of the new
		// size instead of keeping the old one.
		model.clear();
	}

	public void setMolCount(int i) {
		molCount = i;
		rowCount = molCount;
		columnCount = getColumnCount();
		// The model is resized before setColumnWidths runs, because that method reads each column
		// from the table's column model.
		model.set(rowCount, columnCount);
		setColumnWidths();
	}

    public void setColumnVisible(int c, boolean b) {
      }

    public void setColumnCount(int colCount) {
        columnCount = colCount;
		model.setColumnCount(colCount);
    }

    private int getColumnCount() {
        return columnCount;
    }

    public void setNode(int i, int j, MBaseNode node, Molecule m) {
        // ArrayList.add(index, ...) inserts and shifts later entries, and the index may not be
        // greater than the list size, so rows must be added in ascending order for nodes and
        // molFlag to stay aligned with table rows.
        nodes.add(i, node);
		setMolecule(i, j, m);
        molFlag.add(i, new Integer(2));
	}

	public void setNode(int i, MBaseNode node, MBaseNode par, int flag) {
		nodes.add(i, node);
		Molecule structure = node.getMolecule();
		par.getMolecule();
		// Only the structure column is written here; the parent argument does not affect what the
		// row shows.
		model.setValueAt(structure, i, 0);
		molFlag.add(i, new Integer(flag));
	}

	/**
	 * Gets the selected parent of the given node on the top hierarchy level
	 * of the graph.
	 * @param n the input node
	 * @return the selected parent or the top hierarchy level grouping
	 * parent of the node
	 */
	private MBaseNode getSelectedParentOfNode(MBaseNode n) {
		MBaseNode pn = n.getGraph().getUppermostSelectedCluster(n);
		// When the node is itself its uppermost selected cluster, the top-level cluster of the
		// node is returned instead.
		return (pn == n) ? n.getGraph().getTopLevelCluster(n) : pn;
	}

	/**
	 * Builds a new molecule from the atoms of rgTarget whose set sequence is 0, adds one atom with
	 * atom number 134 for each bond to a non-hydrogen atom with a non-zero set sequence, and puts
	 * the result in the Scaffold column of the given row.
	 */
	private void setRGroupedTarget(int row, Molecule rgTarget) {
		Molecule rgMol = new Molecule();
		ArrayList rgaAtoms = new ArrayList();
		ArrayList rgbAtoms = new ArrayList();

		// store rgroup atoms's parents
		for(int i = 0; i < rgTarget.getAtomCount(); i++) {
			// Records every bond from an atom with set sequence 0 to an atom outside that set, as
			// a pair (scaffold atom i, neighbour n); the entries of ctab[i] are used as atom
			// indices.
			if(rgTarget.getAtom(i).getSetSeq() == 0) {
				int[][] ctab = rgTarget.getCtab();
				for(int j = 0; j < ctab[i].length; j++) {
					int n = ctab[i][j];
					// does not include hydrogens (only valency = 1)
					if( (rgTarget.getAtom(n).getAtno() != 1) &&
							(rgTarget.getAtom(n).getSetSeq() != 0) ) {
						rgaAtoms.add(new Integer(i));
						rgbAtoms.add(new Integer(n));
					}
				}
			}
		}

		// add scaffold atoms
		MolAtom ma[] = new MolAtom[rgTarget.getAtomCount()];
		for(int i = 0; i < rgTarget.getAtomCount(); i++) {
			MolAtom at = rgTarget.getAtom(i);
			if(at.getSetSeq() == 0) {
				ma[i] = new MolAtom(at.getAtno(), at.getX(), at.getY(), at.getZ());
				rgMol.add(ma[i]);
			}
		}
		// add scaffold bonds
		BondTable btab = rgTarget.getBondTable();
		for(int i = 0; i < rgTarget.getAtomCount(); i++) {
			if(rgTarget.getAtom(i).getSetSeq() == 0) {
				// Looking only at j < i adds each scaffold bond once, and it keeps the original
				// bond flags.
				for(int j = 0; j < i; j++) {
					if(rgTarget.getAtom(j).getSetSeq() == 0)
						if(btab.getBondIndex(i, j) != -1) {
							rgMol.add(new MolBond(ma[i], ma[j], rgTarget.getBond(btab.getBondIndex(i, j)).getFlags()));
						}
				}
			}
		}

		// add R-groups tokens and R-group atoms and scaffold links
		//@todo: more than 10 rgroups
		String rgString = "";
		// Example: with 3 scaffold atoms and two links whose neighbours have set sequences 2 and
		// 4, the final DMAP is "0;0;0;1;3". Tokens are in atom order, so there is one token per
		// atom of rgMol.
		for(int i = 0; i < rgMol.getAtomCount(); i++) {
			rgString += (i > 0 ? ";0" : "0");
		}
		for(int i = 0; i < rgaAtoms.size(); i++) {
			//add dummy atom
			int atomIndex = ((Integer) rgbAtoms.get(i)).intValue();
			MolAtom sourceAtom = rgTarget.getAtom(atomIndex);
			// The attachment atom takes the neighbour's coordinates, so it is drawn where the
			// substituent atom was.
			MolAtom rgAtom = new MolAtom(134, sourceAtom.getX(), sourceAtom.getY(), sourceAtom.getZ());
			int seq = rgTarget.getAtom(atomIndex).getSetSeq();
			//NOTE: <variable> is the attachment point and <substituent> is replacing
			rgAtom.setRgroup(seq == 0 ? 0 : seq - 1);
			// add DMAP
			rgString += ";";
			rgString += (seq == 0 ? "-" : "" + (seq - 1));
			// bonding
			rgMol.add(rgAtom);
			MolAtom scA = ma[((Integer) rgaAtoms.get(i)).intValue()];
			rgMol.add(new MolBond(scA, rgAtom, 1));
		}
		rgMol.setProperty("DMAP", rgString);

		setMolecule(row, 1, rgMol);

	}

	private void setColumnWidths() {
		for(int i = 0; i < getColumnCount(); i++) {
			// Scaffold and structure columns are always wide, and so is every column while
			// enabledRGroups is null; otherwise R column c is wide only if enabledRGroups[c - 2]
			// is true, and narrow (25) if not.
			if( (i < RGroupTablePanel.DEFAULT_COLUMN_COUNT) || (enabledRGroups == null) || (enabledRGroups[i - RGroupTablePanel.DEFAULT_COLUMN_COUNT]) ) {
				rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(100);
			}
			else {
				rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(25);
			}
		}
	}

	public void setMolecule(int r, int c, Molecule m) {
		model.setValueAt(m, r, c);
		//colorize property is set
		colorMolecule(m, m.getProperty("DMAP"));
	}

	/**
	 * Sets the atom colors according to the "DMAP" property of
	 * <CODE>Molecule m</CODE>.
	 *
	 * @return whether a set sequence was updated because of a new color
	 */
	private boolean colorMolecule(Molecule mol, String symbols) {
		boolean changed = false;
		if(symbols == null) {
			return changed;
		}
		// Delimiters are returned as tokens so that empty fields can be seen: "a;;b" gives "a",
		// "", "b" and "a;" gives "a", "". The list then has one entry per field.
		StringTokenizer st = new StringTokenizer(symbols, ";", true);
		ArrayList atoms = new ArrayList();
		boolean lastWasDelim = true;//so an empty line will become an empty token
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if(token.equals(";")) {
				if(lastWasDelim) {
					atoms.add("");
				}
				lastWasDelim = true;
			}
			else {
				lastWasDelim = false;
				atoms.add(token);
			}
		}
		if(lastWasDelim) { //assume at least one last token could exist
			atoms.add("");//so the list size will be exactly the atom count
		}
		// If the field count differs from the atom count, the molecule keeps its colours and only
		// a warning is printed.
		if(atoms.size() != mol.getAtomCount()) {
			System.err.println("Warning : Property count ("+atoms.size()+") and "+
			    "molecule atom count ("+mol.getAtomCount()+") mismatch.");
		}
		else {
			for(int x = 0; x < atoms.size(); x++) {
				String atomSt = (String)atoms.get(x);
				if(atomSt.length() > 0) {
					String newAtomSt = orderTokens(atomSt, "/");
					atoms.set(x, newAtomSt);
					int num;
					// Example: a token whose sorted form is at colorKeys index 4 gives set
					// sequence 5. Tokens that are not in colorKeys get 63, the "other" slot; empty
					// fields leave the atom unchanged.
					if( (num = colorKeys.indexOf(newAtomSt)) != -1) {
						mol.getAtom(x).setSetSeq(num + 1);
					}
					else {
						mol.getAtom(x).setSetSeq(63);//Set only has 64 colors
					}
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Orders the sequence of elements in <CODE>input</CODE>, using
	 * <CODE>delimiter</CODE>, if it is a single character.
	 */
	private static String orderTokens(String input, String delimiter) {
		if(delimiter == null) {
			return null;
		}
		if(delimiter.length() == 0) {
			return null;
		}
		// Only the first character of delimiter is used to split, but the whole delimiter string
		// is used when joining the tokens again.
		StringTokenizer st = new StringTokenizer(input, delimiter.substring(0, 1));
		ArrayList list = new ArrayList();
		while(st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		// The sort is lexicographic on strings: "3/1/2" becomes "1/2/3", but "9/10" becomes "10/9"
		// because "1" sorts before "9".
		Collections.sort(list);
		String newSt = "";
		for(int y = 0; y < list.size(); y++) {
			if(y > 0) {
				newSt += delimiter;
			}
			newSt += (String)list.get(y);
		}
		return newSt;
	}

	/**
	 * Creates a mouse motion listener, which informs the active node
	 * (the one which corresponds to the mouse pointer) in
	 * <CODE>clusterViewer</CODE>.
	 */
	private void createMouseMotionListener() {
		mml = new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {}

			public void mouseMoved(MouseEvent e) {
				if(clusterViewer == null) {
					return;
				}
				// rowAtPoint returns -1 outside every row; activeRow still takes that value, so
				// moving back into the same row reports its node again.
				int r = rGroupTable.rowAtPoint(e.getPoint());
				if(r != activeRow) {
					activeRow = r;
					if(activeRow < 0) {
						return;
					}
					// Relies on nodes being indexed by table row, as the setNode methods keep it.
					MBaseNode node = (MBaseNode)nodes.get(activeRow);
					clusterViewer.setActiveNode(node);
				}
			}
		};
	}

	class RGroupTableModel extends AbstractTableModel {
		Object[] data = new Object[0];
		int rc = 0;
		int cc = 0;
        public void setColumnCount(int c) {
            // Cells are stored at row * columnCount + column, so widening the table moves each old
            // cell to its new flat position. Example: with 4 columns, row 2 column 1 is index 9.
            Object[] newData = new Object[rc * c];
			for (int i = 0; i < rc; i++) {
				for (int j = 0; j < cc; j++) {
					newData[i * c + j] = data[i * cc + j];
				}
			}
			data = newData;
            cc = c;
            fireTableStructureChanged();
        }

		public int getColumnCount() {
			return cc;
		}

		public int getRowCount() {
			return rc;
		}

		public String getColumnName(int col) {
            String s = "";
            switch (col) {
            case STRUCTURE_COLUMN:
                s += "Structure";
                break;
            case RELATION_2_COLUMN:
                s += "Scaffold";
                break;
            default:
                s += "R"+(col-DEFAULT_COLUMN_COUNT+1);
            }
            return s;
        }

		public void clear() {
			// The array is set to null rather than emptied; set(int, int) then reallocates it at
			// the next size.
			data = null;
			fireTableStructureChanged();
		}

		/**
		 * The array is reallocated only after clear() or while it is empty; otherwise the existing array is kept even
		 * when the new size differs.
		 */
		public void set(int rc, int cc) {
			this.rc = rc;
			this.cc = cc;
			if(data == null || data.length == 0) {
				data = new Object[rc * cc];
			}
			fireTableStructureChanged();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// The range check is made on the flat index, so only a position outside the whole
			// array gives null.
			if(rowIndex * cc + columnIndex < 0) {
				return null;
			}
			if(rowIndex * cc + columnIndex >= data.length) {
				return null;
			}
			return data[rowIndex * cc + columnIndex];
		}

		public Class getColumnClass(int c) {
			return Molecule.class;
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public void setValueAt(Object value, int row, int col) {
			data[row * cc + col] = value;
			fireTableCellUpdated(row, col);
		}

		public void setValueAt(Object value, int idx) {
			setValueAt(value, idx, STRUCTURE_COLUMN);
		}
	}


	class MolRenderer extends JPanel implements TableCellRenderer {
		private MolPrinter printer;
		private Dimension size;
		private Rectangle bounds;
		private int[] setColorRGB;

		public MolRenderer() {
			printer = new MolPrinter();
			printer.setImplicitH("off");
			size = new Dimension();
			bounds = new Rectangle();

			// 64 slots: slot 0 takes "empty", slot 63 takes "other", and the remaining keys fill
			// slots 1 upward in the Hashtable's enumeration order. colorKeys is appended in that
			// same order.
			setColorRGB = new int[64];
			Enumeration e = colorTable.keys();
			int i = 1;
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				Color color = (Color)colorTable.get(key);
				if(key.equals("other")) {
					setColorRGB[63] = color.getRGB();
				}
				else if(key.equals("empty")) {
					setColorRGB[0] = color.getRGB();
				}
				else {
					setColorRGB[i++] = color.getRGB();
					colorKeys.add(orderTokens(key, "/"));
				}
			}
		}

		public Component getTableCellRendererComponent(JTable table,
		    Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Molecule m = (Molecule)value;
			// A null or atom-less cell returns no component.
			if(m == null || m.getAtomCount() == 0) {
				return null;
			}
			// Only columns after the structure column are drawn with set colours; the colour table
			// is copied into the molecule's document, and a new document is created when the
			// molecule has none.
			boolean setColoringEnabled = (column != STRUCTURE_COLUMN);
			if(setColoringEnabled) {
				MDocument doc = m.getDocument();
				if(doc == null) {
					doc = new MDocument(m);
				}
				for(int i = 0; i < setColorRGB.length; i++) {
					doc.setAtomSetRGB(i, setColorRGB[i]);
				}
				printer.setDoc(doc);
			}
			else {
				printer.setMol(m);
			}
			printer.setSetColoringEnabled(setColoringEnabled);
			int f = ((Integer)molFlag.get(row)).intValue();
				try{
					// flag 0: top level, flag 1: inner level
					if( f == 0 ) {
						printer.setBackgroundColor(MViewTablePanel.topLevelColor);
					}
					else if( f == 1 ) {
						printer.setBackgroundColor(MViewTablePanel.innerLevelColor);
					}
					else {
						printer.setBackgroundColor(Color.WHITE);
					}
				} catch (IndexOutOfBoundsException ie) {
					printer.setBackgroundColor(Color.WHITE);
				}
			return this;
		}

		protected void paintComponent(Graphics g) {
			bounds.setSize(getSize(size));
			double scale = printer.maxScale(size);
			// The fitting scale is capped at the sketch default, so small molecules are not
			// enlarged beyond the normal drawing size.
			if(scale > SketchPanel.DEFAULT_SCALE) {
				scale = SketchPanel.DEFAULT_SCALE;
			}
			printer.setScale(scale);
			printer.paint(g, bounds);
		}
	}


}
