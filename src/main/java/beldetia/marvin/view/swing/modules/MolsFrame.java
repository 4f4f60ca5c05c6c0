package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The window of a list of result structures: a viewer panel filled from a document source and,
 * optionally, a button that puts the selected structure into the cell of the panel the results came
 * from.
 */
public class MolsFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private MolPanel parent;
    private ViewPanel viewPanel;
    private MDocSource source;
    private String selectLabel;
    private Object sourceCell;
    private int cellSize = 200;

    /** The panel the results belong to (and receive the selected structure). */
    public void setParent(MolPanel p) {
        parent = p;
    }

    public void setViewPanel(ViewPanel vp) {
        viewPanel = vp;
    }

    /** The results, read into the cells by {@link #build()}. */
    public void setDocSource(MDocSource ds) {
        source = ds;
    }

    /** The label of the select button; null for no button. */
    public void setSelectButton(String label) {
        selectLabel = label;
    }

    /** The cell of the parent panel (an Integer) the selected structure goes to. */
    public void setSourceCell(Object cell) {
        sourceCell = cell;
    }

    /** The size of a cell in pixels (the window is made for two rows of two cells). */
    public void setSize(int size) {
        // This one-argument overload only stores the cell size; build() sets the frame's size
        // through the two-argument setSize.
        cellSize = size;
    }

    /** Fills the cells from the document source and lays out the window (it is not shown). */
    public void build() {
        if (source != null && viewPanel != null) {
            try {
                MDocument d;
                // Reads until the source returns null, the i-th document going into cell i.
                for (int i = 0; (d = source.nextDoc()) != null; i++) {
                    viewPanel.setDocument(i, d);
                }
            } catch (IOException ex) {
                // Cells filled before the failure keep their structures, and the window is still
                // laid out.
                parent.getErrorDisplay().error("Cannot read the results", ex);
            }
        }
        getContentPane().setLayout(new BorderLayout());
        if (viewPanel != null) {
            getContentPane().add(viewPanel, BorderLayout.CENTER);
        }
        if (selectLabel != null) {
            JButton select = new JButton(selectLabel);
            select.addActionListener(e -> selectStructure());
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            south.add(select);
            getContentPane().add(south, BorderLayout.SOUTH);
        }
        // The 40 extra pixels of height hold the button row. For example, cellSize 200 gives 440 x
        // 490 with a button and 440 x 450 without.
        setSize(2 * cellSize + 40, 2 * cellSize + (selectLabel != null ? 90 : 50));
        // With a null parent, Swing centers the window on the screen.
        setLocationRelativeTo(parent);
    }

    /** Puts the selected (or first) structure into the parent panel's cell. */
    private void selectStructure() {
        // Any negative index, as when no cell is selected, takes the first cell.
        int i = Math.max(0, viewPanel.getSelectedCellIndex());
        Molecule m = viewPanel.getM(i);
        if (m != null && parent != null) {
            // A null or non-Integer cell sends the structure to cell 0.
            int cell = sourceCell instanceof Integer ? (Integer) sourceCell : 0;
            // The parent gets a clone, not the molecule still shown in this window.
            parent.molLoaded(cell, m.cloneMolecule());
        }
    }
}
