package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.marvin.MolPrinter;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A JTable cell renderer capable to draw molecules.
 */
public class MoleculeTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Marker class representing a moleculeless cell with reason.
     */
    public static final class NotDisplayable {

        /** The cause of being not displayable. */
        private final String message;

        /**
         * Constructs a marker object.
         *
         * @param message the message explaining the reason why the cell is not displayable
         */
        public NotDisplayable(final String message) {
            // The message may be null, in which case the cell shows no text.
            this.message = message;
        }

        /**
         * Gets the reason of being not displayable.
         *
         * @return the reason why the cell is not displayable
         */
        public String getMessage() {
            return this.message;
        }
    }
    /**
     * A fixed serialVersionUID keeps serialized renderers compatible across builds of this class.
     */
    private static final long serialVersionUID = 1223539781348988767L;
    /**
     * The image to paint
     */
    private BufferedImage image = null;

    /**
     * MolPrinter instance used to paint the molecules.
     */
    private final MolPrinter printer = new MolPrinter();
    /**
     * TOP is the default, so the border reserves room above the molecule unless BOTTOM is chosen.
     */
    private int verticalLabelPosition = SwingConstants.TOP;
    private int horizontalLabelPosition = SwingConstants.CENTER;
    private boolean labelVisible = false;
    /**
     * The label starts as an empty string so painting never draws a null string.
     */
    private String labelText = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // The superclass call sets colours, font and text from the value first; everything below
        // overrides the text and border.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int[] border = new int[]{0, 0};
        if (isLabelVisible()) {
            // The full ascent plus descent is reserved so no glyph of the label overlaps the
            // molecule image.
            final int fh = getFontMetrics(getFont()).getMaxAscent() + getFontMetrics(getFont()).getMaxDescent();
            switch (getVerticalLabelPosition()) {
                case SwingConstants.BOTTOM:
                    border[0] = 0;
                    border[1] = fh;
                    break;
                // Any position other than BOTTOM, in practice TOP, reserves the space at the top.
                default:
                    border[0] = fh;
                    border[1] = 0;

            }
        }
        // The border is rebuilt on every call because the renderer is shared; a zero border is set
        // when the label is hidden so earlier padding does not carry over.
        super.setBorder(BorderFactory.createEmptyBorder(border[0], 0, border[1], 0));

        MDocument document = null;
        if (value instanceof MoleculeGraph) {
            // The default text from the value's toString is cleared so only the drawing shows.
            super.setText("");
            final MoleculeGraph moleculeGraph = (MoleculeGraph) value;
            if (moleculeGraph.getDocument() == null) {
                // A molecule without a document is wrapped in a new MDocument because the printer
                // paints documents, not bare molecules.
                document = new MDocument(moleculeGraph);
            } else {
                document = moleculeGraph.getDocument();
            }

            // The width is an even share of the table width and the height is this row's height,
            // both minus the border insets so the image fits inside the label space.
            final Dimension size = new Dimension(
                    table.getWidth()
                    / table.getColumnCount() - (getInsets().left + getInsets().right),
                    table.getRowHeight(row)
                    - (getInsets().top + getInsets().bottom));
            // Narrow tables or tall labels can make the size zero or negative; at least 1 pixel is
            // kept because BufferedImage rejects non-positive sizes.
            if (size.width < 1) {
                size.width = 1;
            }
            if (size.height < 1) {
                size.height = 1;
            }
            image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
            final Graphics2D g2 = (Graphics2D) image.getGraphics();
            // The image is filled with the cell background first so selected and unselected cells
            // keep their colours around the molecule.
            g2.setColor(getBackground());
            g2.fillRect(0, 0, size.width, size.height);
            printer.setBackgroundColor(getBackground());
            try {
                printer.setDoc(document);
                // maxScale fits the whole molecule into the available size.
                printer.setScale(printer.maxScale(size));
                printer.paint(g2, size);
            } catch (Exception e) {
                Logger.getLogger(MoleculeTableCellRenderer.class.getName()).log(Level.WARNING, "MolPainter failed.", e);
            }
            g2.dispose();
        } else if (value instanceof NotDisplayable) {
            // The image is cleared so a molecule rendered earlier in this shared renderer is not
            // drawn behind the message.
            image = null;
            super.setHorizontalTextPosition(SwingConstants.CENTER);
            super.setVerticalTextPosition(SwingConstants.CENTER);
            super.setText(((NotDisplayable) value).getMessage());
        } else {
            // Any other value, including null, gives an empty cell.
            super.setText("");
            image = null;
        }
        return this;
    }

    /**
     * Sets the specified 'disp opts' on the molecule painter.
     *
     * @param dispOpts New disp opts
     *
     * @see beldetia.marvin.MolData#setDispopts(int)
     */
    public void setDispOpts(final int dispOpts) {
        printer.setDispopts(dispOpts);
    }

    /**
     * Sets the specified part of the disp opts to the specified value.
     * <p>
     * Supplied dispopts and mask are '&ed' and the flags denoted by 1 are
     * altered.
     * </p>
     * <h3>Example</h3>
     *
     * <pre>
     * molecTableCellRenderer.setDispOpts(DISP_DEFAULT | DISP_NOATOM, DISP_DEFAULT | DISP_HIDE);
     * </pre>
     *
     * The result of this call is: <br />
     * <var>
     * moleculTableCellRenderer.getDispOpts(); // DISP_DEFAULT | DISP_NOATOM
     * </var>
     *
     * @param dispOpts to set
     * @param mask part to set
     * @see
     * beldetia.marvin.MolPrinter#setDispopts(int, int)
     * beldetia.marvin.MolData#setDispopts(int, int)
     */
    public void setDispOpts(final int dispOpts, final int mask) {
        printer.setDispopts(dispOpts, mask);
    }

    /**
     * Returns the disp opts.
     *
     * @return The dispOpts
     */
    public int getDispOpts() {
        return printer.getDispopts();
    }

    /**
     * Sets the specified 'disp opts ext' on the molecule painter.
     *
     * @param dispOptsExt New disp opts Ext
     */
    public void setDispOptsExt(final int dispOptsExt) {
        printer.setDispoptsExt(dispOptsExt);
    }

    /**
     * Sets the specified part of the disp opts to the specified value.
     * <p>
     * Supplied dispopts and mask are '&ed' and the flags denoted by 1 are
     * altered.
     * </p>
     * <h3>Example</h3>
     *
     * <pre>
     * clusterTable.setDispOptsExt(DISP_DEFAULT | DISP_NOATOM, DISP_DEFAULT | DISP_HIDE);
     * </pre>
     *
     * The result of this call is: <br />
     * <var>
     * molecTableCellRenderer.getDispOpts(); // DISP_DEFAULT | DISP_NOATOM
     * </var>
     *
     * @param dispOptsExt to set
     * @param mask part to set
     * @see beldetia.marvin.MolPainter#setDispoptsExt(int, int)
     */
    public void setDispOptsExt(final int dispOptsExt, final int mask) {
        printer.setDispoptsExt(dispOptsExt, mask);
    }

    /**
     * Returns the disp opts ext.
     *
     * @return The dispOptsExt
     */
    public int getDispOptsExt() {
        return printer.getDispoptsExt();
    }

    /**
     * Sets the horizontal label position.
     * <p>
     * Only SwingConstants.LEFT, SwingConstants.CENTER and SwingConstants.RIGHT
     * are allowed values.
     * </p>
     * @param horizontalLabelPosition The horizontal position of the label.
     */
    public void setHorizontalLabelPosition(final int horizontalLabelPosition) {
        // Only LEFT, CENTER and RIGHT are stored; paintComponent treats every value other than
        // LEFT and RIGHT as centered.
        switch (horizontalLabelPosition) {
            case SwingConstants.LEFT:
            case SwingConstants.CENTER:
            case SwingConstants.RIGHT:
                this.horizontalLabelPosition = horizontalLabelPosition;
                break;
            default:
                Logger.getLogger(MoleculeTableCellRenderer.class.getName()).log(Level.WARNING, "Invalid horizontal label constraint: '" + horizontalLabelPosition + "'. Allowed values are SwingConstants.LEFT, SwingConstants.CENTER or SwingConstants.RIGHT");
                throw new IllegalArgumentException("Invalid constraint: '" + horizontalLabelPosition + "'. Allowed values are SwingConstants.LEFT, SwingConstants.CENTER or SwingConstants.RIGHT");
        }
    }

    /**
     * Gets the horizontal label position
     *
     * @return position
     */
    public int getHorizontalLabelPosition() {
        return horizontalLabelPosition;
    }

    /**
     * Sets the vertical label position.
     * <p>
     * Only SwingConstants.TOP and SwingConstants.BOTTOM are allowed values.
     * </p>
     * @param verticalLabelPosition The vertical position of the label.
     */
    public void setVerticalLabelPosition(final int verticalLabelPosition) {
        switch (verticalLabelPosition) {
            case SwingConstants.TOP:
            case SwingConstants.BOTTOM:
                this.verticalLabelPosition = verticalLabelPosition;
                break;
            default:
                Logger.getLogger(MoleculeTableCellRenderer.class.getName()).log(Level.WARNING, "Invalid vertical label constraint: '" + verticalLabelPosition + "'. Allowed values are SwingConstants.TOP or SwingConstants.BOTTOM");
                throw new IllegalArgumentException("Invalid constraint: '" + verticalLabelPosition + "'. Allowed values are SwingConstants.TOP or SwingConstants.BOTTOM");
        }
    }

    /**
     * Gets the vertical label position
     *
     * @return position
     */
    public int getVerticalLabelPosition() {
        return verticalLabelPosition;
    }

    /**
     * Sets the label visibility
     *
     * @param labelVisible visibility
     */
    public void setLabelVisible(final boolean labelVisible) {
        // Takes effect on the next render, when the border and label drawing are recomputed.
        this.labelVisible = labelVisible;
    }

    /**
     * Gets the label visibility
     *
     * @return visibility
     */
    public boolean isLabelVisible() {
        return labelVisible;
    }

    /**
     * Sets the text of the label
     *
     * @param labelText text
     */
    public void setLabelText(final String labelText) {
        // The grid overwrites this before each cell is returned, so it holds only the current
        // cell's label.
        this.labelText = labelText;
    }

    /**
     * Gets the text of the label
     *
     * @return text
     */
    public String getLabelText() {
        return labelText;
    }

    /**
     * Render the molecule
     *
     * @param g context to render
     */
    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g.create();
        // The image is drawn at the inset origin so it lands under the reserved label band, not
        // over it.
        if (image != null) {
            g2.drawImage(image, getInsets().left, getInsets().top, null);
        }
        // The label is shown only for cells with content, a molecule image or a message, so empty
        // cells stay unlabelled.
        if (isLabelVisible() && (image != null || (getText() != null && getText().length() > 0))) {
            final String message = getLabelText();
            final int x;
            final int y;
            switch (getHorizontalLabelPosition()) {
                case SwingConstants.LEFT:
                    // A fixed 5 pixel margin keeps the label off the cell edge.
                    x = 5;
                    break;
                case SwingConstants.RIGHT:
                    x = super.getWidth() - 5 - SwingUtilities.computeStringWidth(getFontMetrics(getFont()), message);
                    break;
                default:
                    // Centered label: in a 100 pixel cell with a 30 pixel wide label, x = 35.
                    x = (super.getWidth() - SwingUtilities.computeStringWidth(getFontMetrics(getFont()), message)) / 2;
            }
            switch (getVerticalLabelPosition()) {
                case SwingConstants.BOTTOM:
                    // The baseline is raised by the descent plus 2 pixels so descenders stay
                    // inside the bottom border band.
                    y = super.getHeight() - (getFontMetrics(getFont()).getMaxDescent() + 2);
                    break;
                default:
                    // The baseline at one font height places the text inside the top border band
                    // reserved earlier.
                    y = getFontMetrics(getFont()).getHeight();
            }
            g2.drawString(message, x, y);
        }
        // The copy made by g.create() is disposed so clip and colour changes do not leak into the
        // caller's graphics.
        g2.dispose();
    }
}
