/*
 * A Swing component that draws one molecule scaled to fit its inner area. The background color it
 * paints is kept in its own field, not in the component's inherited background.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class MoleculePanel extends JComponent {

    private final MolPrinter printer = new MolPrinter();
    private Molecule molecule = null;
    /**
     * Starts from the printer's default background color.
     */
    private Color background = printer.getBackgroundColor();

    public MoleculePanel(){
    }

    public MoleculePanel(Molecule molecule){
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Does not repaint; the new molecule shows at the next paint.
     */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void paint(Graphics g){
        super.paint(g);
        // The inner area excludes the border insets, so neither the fill nor the drawing covers
        // the border.
        final Rectangle rect = SwingUtilities.calculateInnerArea(this, null);
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(background);
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        g2.dispose();

        // The common options are copied on every paint, so a change to the shared printer appears
        // here at the next repaint.
        printer.setDispopts(MolPrinterFactory.getCommonOptions().getDispopts());
        printer.setDispoptsExt(MolPrinterFactory.getCommonOptions().getDispoptsExt());
        printer.setMol(molecule);
        printer.setBackgroundColor(background);
        printer.setScale(printer.maxScale(rect));
        printer.paint(g, rect);
    }
}
