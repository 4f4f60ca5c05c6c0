package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Makes the periodic table window: 18 groups by 7 periods, with lanthanides and actinides in two
 * rows below. Choosing an element gives the panel the atom tool of that element.
 */
public class PeriodicSystemDialogFactoryImpl implements DialogFactory<PeriodicSystemDialog> {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public PeriodicSystemDialog createDialog() {
        Dialog d = panel.getParentDialog();
        return d != null ? new Table(d, panel) : new Table(Owners.frame(panel), panel);
    }

    public void showDialog() {
        createDialog().open();
    }

    /** The table window. */
    static class Table extends PeriodicSystemDialog implements ActionListener {

        private static final long serialVersionUID = 1L;
        private static final String TITLE = "Periodic Table";

        private final SketchPanel panel;
        private final ButtonGroup group = new ButtonGroup();
        private final Map<Integer, JToggleButton> buttons = new HashMap<Integer, JToggleButton>();

        Table(Frame owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        Table(Dialog owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        @Override
        protected JComponent buildContentPanel() {
            // Ten rows: periods 1 to 7 in rows 0 to 6, row 7 left blank as a gap, then lanthanides
            // in row 8 and actinides in row 9.
            JPanel grid = new JPanel(new GridLayout(10, 18, 1, 1));
            grid.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            JComponent[][] cells = new JComponent[10][18];
            for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
                int row = PeriodicSystem.getRow(z) - 1;
                int col = PeriodicSystem.getColumn(z) - 1;
                // Lanthanides (57 to 71) and actinides (89 to 103) are moved out of the main
                // table.
                boolean fBlock = (z >= 57 && z <= 71) || (z >= 89 && z <= 103);
                if (fBlock) {
                    // Starts at the third column: 57 goes to column 2 and 71 to column 16, and
                    // likewise 89 to 103.
                    col = (z <= 71 ? z - 57 : z - 89) + 2;
                    row = z <= 71 ? 8 : 9;
                }
                cells[row][col] = button(z);
            }
            // GridLayout places cells in the order they are added, so every cell is added, with
            // blank labels for empty ones.
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 18; c++) {
                    grid.add(cells[r][c] != null ? cells[r][c] : new JLabel());
                }
            }
            return grid;
        }

        @Override
        protected JComponent buildButtonBar() {
            return buildCloseButtonBar();
        }

        private JToggleButton button(int z) {
            JToggleButton b = new JToggleButton(PeriodicSystem.getSymbol(z));
            b.setMargin(new Insets(1, 1, 1, 1));
            b.setToolTipText(z + " " + PeriodicSystem.getName(z));
            b.setActionCommand(Integer.toString(z));
            b.addActionListener(this);
            // The group keeps at most one element selected.
            group.add(b);
            buttons.put(z, b);
            return b;
        }

        public void actionPerformed(ActionEvent e) {
            // The window stays open after a choice.
            Owners.pressAtom(panel, new MolAtom(Integer.parseInt(e.getActionCommand())));
        }

        @Override
        public void setMolecule(Molecule m) {
            JToggleButton b = null;
            // Only a one-atom molecule selects a button. Anything else, or an atom with no button,
            // clears the selection.
            if (m != null && m.getAtomCount() == 1) {
                b = buttons.get(m.getAtom(0).getAtno());
            }
            if (b != null) {
                b.setSelected(true);
            } else {
                releaseAll();
            }
        }

        @Override
        public void releaseAll() {
            group.clearSelection();
        }
    }
}
