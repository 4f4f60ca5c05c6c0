/*
 * Paints each metabolite row of the tree as a square molecule drawing with a coloured frame.
 * getTreeCellRendererComponent takes the Metabolite from the node's user object and stores it and
 * the selection flag in fields. It then sets up the inherited printer and rect for that row and
 * installs a border built by createBorder and getColor. paintComponent and paintBorder read those
 * fields afterwards: they wash out disabled metabolites and draw corner brackets around selected
 * ones. One renderer instance serves every row, so all state is overwritten on each call.
 */
package com.beldetia.alchemist.metabolizer;

import beldetia.metabolism.Metabolite;
import beldetia.struc.Molecule;

import com.beldetia.alchemist.marvin.utils.ui.MoleculeCellRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Paints metabolites in the {@code MetabolizerTree}
 *
 */
class MetabolizerTreeCellRenderer extends MoleculeCellRenderer implements TreeCellRenderer {

    private static final long serialVersionUID = 8441199526110928655L;

    /**
     * Frame colours, one per likelihood; they run from dark to pale.
     */
    private static final Color LIKELY_BORDER_COLOR = new Color(0, 102, 204);
    private static final Color PROBABLE_BORDER_COLOR = new Color(153, 204, 255);
    private static final Color UNLIKELY_BORDER_COLOR = new Color(235, 235, 255);
    private static final Color DISABLED_BORDER_COLOR = new Color(240, 240, 240);
    /**
     * Fully transparent, so a likelihood not matched in getColor keeps its 2 px border width but
     * shows no colour.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Uses blue when the current look and feel defines no Tree.selectionBorderColor; it is
     * package-visible so other classes can use the same colour.
     */
    static final Color SELECTION_BORDER_COLOR = 
			UIManager.getColor("Tree.selectionBorderColor") == null ? 
			Color.BLUE : 
				UIManager.getColor("Tree.selectionBorderColor");

    /**
     * Per-row state set by getTreeCellRendererComponent and read by the paint methods; it is only
     * valid for the row rendered last.
     */
    private Metabolite metabolite = null;
    private boolean selected = false;

    /**
     * Initializes the {@code MetabolizerTreeCellRenderer} instance.
     */
    MetabolizerTreeCellRenderer() {
        // Sets the hydrogen display mode once at construction, so every row is drawn with the same
        // setting.
        printer.setImplicitH("hetero");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        DefaultMutableTreeNode node = null;
        // Reset here so a row that holds no Metabolite does not inherit the metabolite of the row
        // rendered before it; such a row draws an empty Molecule.
        metabolite = null;
        Molecule molecule = new Molecule();

        if (value instanceof DefaultMutableTreeNode) {
            node = (DefaultMutableTreeNode) value;

            if (node.getUserObject() instanceof Metabolite) {
                metabolite = (Metabolite) node.getUserObject();
                molecule = metabolite.getMolecule();
            }
        }
        this.selected = selected;

        // The cell is a square whose side is the tree's row height, for example 100 x 100 for a
        // row height of 100.
        rect.setBounds(0, 0, tree.getRowHeight(), tree.getRowHeight());

        printer.setMol(molecule);
        // Insets the drawing by 5 px on each side: with a 100 px row the molecule is scaled to fit
        // a 90 x 90 area at (5,5).
        Rectangle scale = new Rectangle(rect);
        scale.x = 5;
        scale.y = 5;
        scale.width -= 10;
        scale.height -= 10;
        printer.setScale(printer.maxScale(scale));
        printer.setBackgroundColor(tree.getBackground());

        // createBorder returns null for non-metabolite rows, so those rows get no frame.
        setBorder(createBorder(metabolite));
        setPreferredSize(rect.getSize());
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (metabolite != null) {
            // Works on a copy so the composite and colour set here do not leak into the caller's
            // Graphics; the copy is disposed below.
            Graphics2D g2 = (Graphics2D) g.create();
            if (!metabolite.isEnabled()) {
                // A white fill at 0.8 alpha leaves only 20% of the drawn molecule visible, which
                // greys out a disabled metabolite.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                g2.setColor(Color.WHITE);
                g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            }
            g2.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintBorder(Graphics g) {
        super.paintBorder(g);

        if (selected) {
        	Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(SELECTION_BORDER_COLOR);
            
        	// Each corner bracket is a quarter of the cell side, e.g. 25 px for a 100 px cell.
        	// Every arm is drawn as two adjacent 1 px lines, giving a 2 px thickness. Vertical
        	// positions reuse rect.width because the cell is square.
        	int length = rect.width / 4;
            // Top-left bracket: a horizontal arm along rows 0 and 1, then a vertical arm down
            // columns 0 and 1.
            g2.drawLine(0, 0, length, 0);
            g2.drawLine(0, 1, length, 1);

            g2.drawLine(0, 0, 0, length);
            g2.drawLine(1, 0, 1, length);

            // Top-right bracket, drawn against the right edge at columns width-1 and width-2.
            g2.drawLine(rect.width - length, 0, rect.width, 0);
            g2.drawLine(rect.width - length, 1, rect.width, 1);

            g2.drawLine(rect.width - 1, 0, rect.width - 1, length);
            g2.drawLine(rect.width - 2, 0, rect.width - 2, length);

            // Bottom-left bracket, drawn against the bottom edge at rows width-1 and width-2.
            g2.drawLine(0, rect.width - 1, length, rect.width - 1);
            g2.drawLine(0, rect.width - 2, length, rect.width - 2);

            g2.drawLine(0, rect.width - length, 0, rect.width);
            g2.drawLine(1, rect.width - length, 1, rect.width);

            // Bottom-right bracket.
            g2.drawLine(rect.width - length, rect.width - 1, rect.width, rect.width - 1);
            g2.drawLine(rect.width - length, rect.width - 2, rect.width, rect.width - 2);

            g2.drawLine(rect.width - 1, rect.width - length, rect.width - 1, rect.width);
            g2.drawLine(rect.width - 2, rect.width - length, rect.width - 2, rect.width);

        	g2.dispose();
        }
    }

    /**
     * Returns the border color representing the metabolite's likelihood
     * and state in the {@code MetabolizerTree} instance.
     * 
     * @param metabolite the metabolite instance
     * @return the border color
     */
    static Color getColor(Metabolite metabolite) {
        // Checked first, so a disabled metabolite is always pale grey, whatever its parent or
        // likelihood.
        if (!metabolite.isEnabled()) {
            return DISABLED_BORDER_COLOR;
        }

        // A metabolite with no parent is the root substrate and is framed in black.
        if (metabolite.getParent() == null) {
            return Color.BLACK;
        } else {
            switch (metabolite.getLikelihood()) {
                case LIKELY:
                    return LIKELY_BORDER_COLOR;
                case PROBABLE:
                    return PROBABLE_BORDER_COLOR;
                case UNLIKELY:
                    return UNLIKELY_BORDER_COLOR;
                default:
                    return TRANSPARENT;
            }
        }
    }

    /**
     * Creates a border represents the metabolite in the
     * {@code MetabolizerTree} instance.
     * 
     * @param metabolite the metabolite to represent.
     * @return The border object.
     */
    static Border createBorder(Metabolite metabolite) {
        // No frame for rows without a metabolite.
        if (metabolite == null) {
            return null;
        }

        // The outer 2 px empty margin leaves room for the selection brackets drawn by paintBorder.
        // The inner 2 px matte frame carries the colour, so the content is inset by 4 px on each
        // side.
        Border selectionBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        Border nodeBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, getColor(metabolite));
        return BorderFactory.createCompoundBorder(selectionBorder, nodeBorder);
    }
}
