/*
 * Draws one molecule per list or table cell with a single shared MolPrinter and a single panel.
 * Each cell getter loads the cell value into the printer, scales it to the cell bounds kept in
 * rect and sets the background from the selection state. Swing then paints the returned panel, and
 * paintComponent fills rect before the printer draws. render draws straight onto a given Graphics
 * without the panel.
 */
package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Molecule renderer for list or table
 */
public class MoleculeCellRenderer extends JPanel implements ListCellRenderer, TableCellRenderer {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -1798448947968101596L;

    /**
     * Area object
     */
    protected final Rectangle rect = new Rectangle();
    /**
     * Print instance
     */
    protected final MolPrinter printer;

    /**
     * Creates new instance
     */
    public MoleculeCellRenderer() {
        this(new MolPrinter());
    }

    /**
     * Creates new instance.
     * @param printer printer instance
     */
    public MoleculeCellRenderer(MolPrinter printer) {
        super();
        this.printer = printer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getListCellRendererComponent(final JList list,
            final Object value,
            final int index,
            final boolean isSelected,
            final boolean cellHasFocus) {
        // The bounds span the list's whole visible rectangle, so each cell, and the preferred size
        // set below, takes that size.
        rect.setBounds(0, 0, list.getVisibleRect().width, list.getVisibleRect().height);
        // A value that is not a Molecule, null included, loads an empty Molecule, so the previous
        // cell's structure is not drawn again.
        printer.setMol((value instanceof Molecule) ? (Molecule) value : new Molecule());
        printer.setScale(printer.maxScale(rect));
        printer.setBackgroundColor(isSelected
                ? list.getSelectionBackground()
                : list.getBackground());
        setPreferredSize(rect.getSize());
        return this;
    }

    public void render(Graphics g, Molecule molecule, Rectangle rect, Color background) {
        // The fill uses a copy of the Graphics that is then disposed, so the caller's color is
        // unchanged when the printer paints on the original.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(background);
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        g2.dispose();
        // Unlike the cell getters, this sets the shared printer's molecule, scale and background,
        // and they stay set for later paints.
        printer.setMol(molecule);
        printer.setScale(printer.maxScale(rect));
        printer.setBackgroundColor(background);
        printer.paint(g, rect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(printer.getBackgroundColor());
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        g2.dispose();
        printer.paint(g, rect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table,
            final Object value,
            final boolean isSelected,
            final boolean hasFocus,
            int row,
            int column) {
        // Width comes from the column and height from the table's row height, so every row is
        // sized alike whatever its content.
        rect.setBounds(0, 0, table.getColumnModel().getColumn(column).getWidth(), table.getRowHeight());
        printer.setMol((value instanceof Molecule) ? (Molecule) value : new Molecule());
        printer.setScale(printer.maxScale(rect));
        printer.setBackgroundColor(isSelected
                ? table.getSelectionBackground()
                : table.getBackground());
        setPreferredSize(rect.getSize());
        return this;
    }
}
