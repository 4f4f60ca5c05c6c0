/*
 * Draws each list entry as a molecule picture in a width-by-height area, followed by a spacing gap
 * holding a vertical divider. The list calls getListCellRendererComponent for each cell, which
 * loads the value into a new printer and scales it. Swing then paints this same component, so
 * paintComponent and paintBorder rely on the printer, rect and selected state left by that call.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
abstract class AbstractMoleculeListCellRenderer extends JPanel implements ListCellRenderer {
	protected Molecule molecule;
	protected int index;
	protected boolean selected = false;
	protected final Rectangle rect;
	protected MolPrinter printer;

	protected int width;
	protected int height;
	protected int spacing;

	public AbstractMoleculeListCellRenderer(int width, int height, int spacing) {
		super();
		this.rect = new Rectangle();
		this.width = width;
		this.height = height;
		this.spacing = spacing;
	}

	public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		this.index = index;
		selected = isSelected;

		printer = MolPrinterFactory.newInstance();
		// A value that is not a Molecule is shown as an empty Molecule.
		molecule = (value instanceof Molecule) ? ((Molecule) value) : new Molecule();
		printer.setMol(molecule);
		rect.setBounds(0, 0, width, height);

		printer.setScale(printer.maxScale(rect));
		// The preferred width adds the gap: width 200 and spacing 20 give a 220-wide cell.
		Dimension dimension = new Dimension(width+spacing, height);
		setPreferredSize(dimension);
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(printer.getBackgroundColor());
		g2.fillRect(rect.x, rect.y, rect.width, rect.height);
		g2.setColor(Color.BLACK);
		// The divider sits in the middle of the gap, at x=210 for width 200 and spacing 20, and is
		// inset 5 pixels from the top and bottom.
		g2.drawLine(rect.width+spacing/2, 5, rect.width+spacing/2, rect.height-5);
		g2.dispose();

		// The molecule is drawn over the filled background on the original Graphics, after the
		// copy has been disposed.
		printer.paint(g, rect);
	}

	@Override
	protected void paintBorder(Graphics g) {
		super.paintBorder(g);
		Graphics2D g2 = (Graphics2D) g.create();
		if (selected) {
			// mark the selected cell with blue corner brackets
			g2.setColor(Color.BLUE);
			// Each bracket arm is a quarter of the width, 50 pixels for width 200, and is drawn as
			// two adjacent lines to give a 2-pixel stroke.
			final int length = rect.width/4;
			g2.drawLine(0, 0, length, 0);
			g2.drawLine(0, 1, length, 1);
			g2.drawLine(0, 0, 0, length);
			g2.drawLine(1, 0, 1, length);
			g2.drawLine(rect.width - length, 0, rect.width, 0);
			g2.drawLine(rect.width - length, 1, rect.width, 1);
			g2.drawLine(rect.width, 0, rect.width, length);
			g2.drawLine(rect.width-1, 0, rect.width-1, length);
			g2.drawLine(0, rect.width-1, length, rect.width-1);
			g2.drawLine(0, rect.width-2, length, rect.width-2);
			g2.drawLine(0, rect.width-length-1, 0, rect.width-1);
			g2.drawLine(1, rect.width-length-1, 1, rect.width-1);
			g2.drawLine(rect.width - length, rect.width-1, rect.width, rect.width-1);
			g2.drawLine(rect.width - length, rect.width-2, rect.width, rect.width-2);
			g2.drawLine(rect.width, rect.width-length-1, rect.width, rect.width-1);
			g2.drawLine(rect.width-1, rect.width-length-1, rect.width-1, rect.width-1);
			g2.dispose();
		}
	}
}
