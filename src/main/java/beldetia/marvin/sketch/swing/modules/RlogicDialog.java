package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the R-logic of an R-group query: for each R-group its occurrence (e.g. "&gt;0" or "1,3"),
 * whether the unfilled R positions are hydrogens (Rest H) and the R-group it depends on (if this
 * R-group then that one). A structure without R-groups shows an empty table.
 */
public class RlogicDialog extends FormDialog {

    private static final long serialVersionUID = 1L;
    private static final String[] COLUMNS = {"R-group", "Occurrence", "Rest H", "If then R"};

    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public Class<?> getColumnClass(int c) {
            // Boolean makes JTable draw Rest H as a check box. The Integer columns hold the
            // R-group id and the dependency, where 0 means none.
            return c == 2 ? Boolean.class : c == 0 || c == 3 ? Integer.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int c) {
            // The R-group id in column 0 cannot be edited.
            return c > 0;
        }
    };
    private RgMolecule mol;

    RlogicDialog(SketchPanel panel, Molecule mol) {
        super(panel, "R-logic");
        JTable table = new JTable(model);
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(360, 120));
        addRow("", new JScrollPane(table));
        setMol(mol);
        finish();
    }

    /** Shows the R-logic of a structure (nothing for a structure that is no R-group query). */
    public void setMol(Molecule m) {
        mol = m instanceof RgMolecule ? (RgMolecule) m : null;
        model.setRowCount(0);
        if (mol == null) {
            return;
        }
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int logic = mol.getRlogic(i);
            // With the if-then flag set, the dependency sits in bits 16 to 30. For example, the
            // flag plus 0x30000 reads as 3.
            int dep = (logic & RgMolecule.RLOGIC_IF_THEN) != 0 ? (logic >> 16) & 0x7fff : 0;
            model.addRow(new Object[] {mol.getRgroupId(i), mol.getRlogicRange(i),
                (logic & RgMolecule.RLOGIC_REST_H) != 0, dep});
        }
    }

    /** Writes the edited R-logic back into the structure. */
    @Override
    protected void apply() {
        if (mol == null) {
            return;
        }
        // Bounded by both counts, in case the structure and the table differ in rows.
        for (int i = 0; i < mol.getRgroupCount() && i < model.getRowCount(); i++) {
            Object range = model.getValueAt(i, 1);
            mol.setRlogicRange(i, range == null ? "" : range.toString().trim());
            // The logic is rebuilt from the Rest H and dependency columns only.
            int logic = 0;
            if (Boolean.TRUE.equals(model.getValueAt(i, 2))) {
                logic |= RgMolecule.RLOGIC_REST_H;
            }
            Object dep = model.getValueAt(i, 3);
            // Only a positive integer sets the dependency. A 0 or an empty cell leaves the if-then
            // flag off.
            if (dep instanceof Integer && (Integer) dep > 0) {
                logic |= RgMolecule.RLOGIC_IF_THEN | (((Integer) dep & 0x7fff) << 16);
            }
            mol.setRlogic(i, logic);
        }
        panel.getEditor().historize(true);
    }
}
