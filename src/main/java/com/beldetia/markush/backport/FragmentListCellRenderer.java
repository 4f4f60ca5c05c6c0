package com.beldetia.markush.backport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JList;

/**
 * A cell renderer to show "molecules" as cells in a {@link FragmentList}.
 */
class FragmentListCellRenderer extends AbstractMoleculeListCellRenderer {

    /** A reference to the encapsulating {@link FragmentList}. */
    private FragmentList list;
    
    /** If {@code true}, a horizontal separator line is drawn at the 
     *  bottom of the cell. */
    private boolean drawHorizontalSeparator;

    /**
     * Constructs a renderer with fixed cell width, height and spacing.
     */
    public FragmentListCellRenderer() {
        // Fixed cell geometry: width, height and spacing, as the constructor's own comment states.
        super(100, 100, 6);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);
    
        // type of list should be FragmentList
        if (list instanceof FragmentList) {
            // The list field is only updated for a FragmentList, and paintComponent dereferences
            // it. A FragmentList must therefore have been passed before the first paint.
            this.list = (FragmentList) list;
        }

        /* set preferred size */
        Dimension size = list.getSize();
        final int listSize = list.getModel().getSize();
        // The separator is needed only when rows wrap. A visible row count of 0 lets the list fill
        // its width, and the cells overflow that width. For example, 10 cells of width + spacing
        // 106 give 1060 px, which exceeds an 800 px list.
        drawHorizontalSeparator =
                (list.getVisibleRowCount() == 0) && 
                (listSize * (width + spacing) > size.getWidth());

        // The 3 extra pixels of height leave room below the fragment.
        Dimension dimension = new Dimension(width + spacing, height + 3);
        if (drawHorizontalSeparator) {
            // Another 3 pixels make room for the horizontal separator, which is drawn at y =
            // height + 3.
            dimension.height += 3;
        }
        
        setPreferredSize(dimension);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {
        // set background color according to the color list of the FragmentList
        Color color = list.getColorList().
                get(index);
        // A BLACK entry in the color list means no assigned color, so the cell is painted white.
        if (color != Color.BLACK) {
            printer.setBackgroundColor(color);            
        } else {
            printer.setBackgroundColor(Color.WHITE); // default color
        }

        // A copy of the Graphics keeps color changes from reaching the caller's context. It is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        
        // fill background
        g2.setColor(printer.getBackgroundColor());
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        
        // draw fragment
        printer.paint(g, rect);

        // draw vertical separator
        g2.setColor(Color.BLACK);
        g2.drawLine(rect.width + 3, 5, rect.width + 3, rect.height - 5);
        
        // draw horizontal separator
        if (drawHorizontalSeparator) {
            g2.drawLine(5, height + 3, width - 5, rect.height + 3);
        }
        
        g2.dispose();
    }

}
