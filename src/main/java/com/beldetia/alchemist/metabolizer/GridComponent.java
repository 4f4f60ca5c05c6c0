/*
 * Swing tile that draws one metabolite's molecule with MolPrinter on white, fades it when the
 * metabolite is disabled and marks its corners when selected. paintComponent stores the painted
 * bounds in rect, which paintBorder, called after it by Swing, uses to size the corner marks.
 */
package com.beldetia.alchemist.metabolizer;

import beldetia.marvin.MolPrinter;
import beldetia.metabolism.Metabolite;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class GridComponent extends JComponent {

    private static final long serialVersionUID = 5387228150562537026L;

    /**
     * One printer per tile, given the molecule in the constructor and rescaled on every paint.
     */
    private final MolPrinter printer = new MolPrinter();

    private final Metabolite metabolite;

    private Rectangle rect = new Rectangle();

    private boolean selected = false;

    GridComponent(Metabolite metabolite) {
        this.metabolite = metabolite;
        printer.setMol(metabolite.getMolecule());
        printer.setImplicitH("hetero");
    }

    Metabolite getMetabolite() {
        return metabolite;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
        // Repaints so the corner marks appear or vanish at once.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        final Color background = Color.WHITE;

        rect = new Rectangle(getSize());
        Graphics2D g2 = (Graphics2D) g.create();

        g2.setColor(background);
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);

        // Fits the molecule into a box inset 5 pixels on each side; a 100 by 80 tile gives a 90 by
        // 70 box at (5, 5).
        Rectangle scale = new Rectangle(rect);
        scale.x = 5;
        scale.y = 5;
        scale.width -= 10;
        scale.height -= 10;

        printer.setScale(printer.maxScale(scale));
        printer.setBackgroundColor(background);

        g2.dispose();
        // A fresh graphics copy lets the printer paint without the fill color set above.
        g2 = (Graphics2D) g.create();
        printer.paint(g2, rect);
        g2.dispose();

        // Disabled metabolites get a 70 percent opaque white wash over the drawing.
        if (!metabolite.isEnabled()) {
            g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
            g2.setColor(background);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            g2.dispose();
        }
    }

    @Override
    protected void paintBorder(Graphics g) {
        super.paintBorder(g);

        if (selected) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(MetabolizerTreeCellRenderer.SELECTION_BORDER_COLOR);
            // Each corner mark is two pixels thick and a quarter of the width long, so a width of
            // 80 gives 20-pixel marks; the bottom marks also use rect.width as their y coordinate.
            int length = rect.width / 4;
            g2.drawLine(0, 0, length, 0); //top-left
            g2.drawLine(0, 1, length, 1);
            g2.drawLine(0, 0, 0, length);
            g2.drawLine(1, 0, 1, length);

            g2.drawLine(rect.width - length, 0, rect.width, 0); //top-right
            g2.drawLine(rect.width - length, 1, rect.width, 1);
            g2.drawLine(rect.width - 1, 0, rect.width - 1, length);
            g2.drawLine(rect.width - 2, 0, rect.width - 2, length);

            g2.drawLine(0, rect.width - 1, length, rect.width - 1); //bottom-left
            g2.drawLine(0, rect.width - 2, length, rect.width - 2);
            g2.drawLine(0, rect.width - length, 0, rect.width);
            g2.drawLine(1, rect.width - length, 1, rect.width);

            g2.drawLine(rect.width - length, rect.width - 1, rect.width, rect.width - 1); //bottom-right
            g2.drawLine(rect.width - length, rect.width - 2, rect.width, rect.width - 2);
            g2.drawLine(rect.width - 1, rect.width - length, rect.width - 1, rect.width);
            g2.drawLine(rect.width - 2, rect.width - length, rect.width - 2, rect.width);
            
            g2.dispose();
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        return ToolTipHelper.getGridToolTipText(metabolite);
    }

}
