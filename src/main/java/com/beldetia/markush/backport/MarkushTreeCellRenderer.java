/*
 * Draws each tree cell with one reused panel: a caption label on top, with a border colored from
 * the node's tag and selection state, and below it, when structures are shown, the node's molecule
 * drawn by a new MolPrinter. getTreeCellRendererComponent fills the shared fields node, molecule,
 * markushTree, printer and rect. paintBorder and paintComponent only read these fields, so they
 * draw whatever cell was configured last.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

/**
 * Rendering cells of the Markush tree.
 */
class MarkushTreeCellRenderer 
		extends JPanel
		implements TreeCellRenderer {
		
	private static final long serialVersionUID = 8441129526110928655L;
	
	/**
	 * Color of the corner brackets drawn around a selected cell.
	 */
	static final Color SELECTION_BORDER_COLOR = Color.BLUE;
    static final int NODE_LABEL_HEIGHT = 18;
    static final int NODE_PADDING = 5;
    static final int NODE_BORDER_WIDTH = 2;
	
	MarkushTreeNode node = null;
    private Molecule molecule = null;
    private MarkushTree markushTree;

    private boolean selected = false;
    /**
     * The drawing area below the caption, for example 0, 18, 110 wide and 110 - 18 = 92 high when
     * structures are shown.
     */
    private final Rectangle rect = new Rectangle();
    private MolPrinter printer;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		this.selected = selected;
		node = (MarkushTreeNode) value;
		molecule = node.getMolecule();
		markushTree = (MarkushTree) tree;
		// The same panel serves every cell, so the previous cell's caption has to be removed
		// first.
		removeAll();

        setLayout(new BorderLayout());
        
        JLabel nodeCaption = new JLabel(node.getNodeCaption(), SwingConstants.LEFT);
        nodeCaption.setFont(tree.getFont());
        nodeCaption.setPreferredSize(new Dimension(markushTree.getNodeSize(), NODE_LABEL_HEIGHT));
        nodeCaption.setBorder(createCaptionBorder(node, selected, markushTree.isDisplayStructures()));
        add(nodeCaption, BorderLayout.NORTH);
		
        setBorder(createNodeBorder(node, selected));

        printer = MolPrinterFactory.newInstance();
        CleanUtil.arrangeComponents(molecule, true, true);
		printer.setMol(molecule);
		
		// Without structures the row height is 26, which gives a 110 by 8 area that paintComponent
		// does not draw in.
		rect.setBounds(0, NODE_LABEL_HEIGHT, markushTree.getNodeSize(), markushTree.getRowHeight() - NODE_LABEL_HEIGHT);

        if (markushTree.isDisplayStructures()){
			Rectangle scale = new Rectangle(rect);

			// Insets the area by 5 pixels on each side, giving 100 by 82 for 110-pixel rows;
			// maxScale then picks the printer scale for that box.
			scale.x = NODE_PADDING;
			scale.y = NODE_PADDING;
			scale.width -= 2 * NODE_PADDING;
			scale.height -= 2 * NODE_PADDING;

			printer.setScale(printer.maxScale(scale));
			printer.setBackgroundColor(tree.getBackground());
		}

        setPreferredSize(rect.getSize());
				
		return this;
	}
	
	@Override
	protected void paintBorder(Graphics g) {
		super.paintBorder(g);
		// Draws a two-pixel bracket at each corner, with arms a quarter of the cell width long
		// (110 / 4 = 27). The vertical extent comes from the tree's row height.
		if (selected) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(SELECTION_BORDER_COLOR);
			final int length = rect.width/4;
			final int rowHeight = markushTree.getRowHeight();
			g2.drawLine(0, 0, length, 0);
			g2.drawLine(0, 0+1, length, 0+1);
			g2.drawLine(0, 0, 0, length);
			g2.drawLine(0+1, 0, 0+1, length);

			g2.drawLine(rect.width-length, 0, rect.width, 0);
			g2.drawLine(rect.width-length, 0+1, rect.width, 0+1);
			g2.drawLine(rect.width-1, 0, rect.width-1, length);
			g2.drawLine(rect.width-2, 0, rect.width-2, length);

			g2.drawLine(0, rowHeight-1, length, rowHeight-1);
			g2.drawLine(0, rowHeight-2, length, rowHeight-2);
			g2.drawLine(0, rowHeight-length, 0, rowHeight);
			g2.drawLine(0+1, rowHeight-length, 0+1, rowHeight);

			g2.drawLine(rect.width-length, rowHeight-1, rect.width, rowHeight-1);
			g2.drawLine(rect.width-length, rowHeight-2, rect.width, rowHeight-2);
			g2.drawLine(rect.width-1, rowHeight-length, rect.width-1, rowHeight);
			g2.drawLine(rect.width-2, rowHeight-length, rect.width-2, rowHeight);
			
			g2.dispose();
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		
		// Fills the drawing area with the printer's background and then paints the molecule into
		// it. super.paintComponent is not called, so nothing else of the panel's background is
		// filled.
		if (markushTree.isDisplayStructures()) {
			
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(printer.getBackgroundColor());
			g2.fillRect(rect.x, rect.y, rect.width, rect.height);
			g2.dispose();
			printer.paint(g, rect);
		}
	}
	
	/**
	 * A null node gives white; a tagged node's color takes priority over selection, and otherwise
	 * the node's default color is used.
	 */
	static Color getColor(MarkushTreeNode node, boolean selected) {
		
		if (node == null) {
			return Color.WHITE;
		}
		
		if (node.isTagged()) {
			return node.getTaggedBorderColor();
		} else if (selected) {
			return node.getSelectedBorderColor();
		}
		
		return node.getDefaultBorderColor();
	}
	
	/**
	 * The outer 2-pixel empty margin keeps the 2-pixel colored matte line away from the cell edge.
	 */
	private static Border createNodeBorder(MarkushTreeNode node, boolean selected) {

		Border selectionBorder = BorderFactory.createEmptyBorder(NODE_BORDER_WIDTH, NODE_BORDER_WIDTH, NODE_BORDER_WIDTH, NODE_BORDER_WIDTH);
		Border nodeBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, getColor(node, selected));

		return BorderFactory.createCompoundBorder(selectionBorder, nodeBorder);
	}
	
	/**
	 * Captions get 4 pixels of horizontal padding. The one-pixel colored line separating the
	 * caption from the structure is added only while structures are shown.
	 */
	private static Border createCaptionBorder(MarkushTreeNode node, boolean selected, boolean displayStructures) {

		Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		Border lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, getColor(node, selected));

		return displayStructures ?
				BorderFactory.createCompoundBorder(lineBorder, emptyBorder) :
				emptyBorder;
	}
}
