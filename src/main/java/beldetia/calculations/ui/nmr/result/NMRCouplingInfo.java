/*
 * Lists every non-zero, non-NaN coupling constant of a set of multiplets as a row of two 1-based
 * atom numbers and the value in Hz. setSpectrum counts qualifying constants in a first pass to
 * size a read-only model, then fills it in a second pass with the same filter so rows line up with
 * the count. Selecting a row fires a "selection" property change carrying the atom pair, but only
 * when the pair differs from the last one reported.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility.NotEditableModel;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility.Shift;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class NMRCouplingInfo extends JTable {

    private final QualityCellRenderer renderer;
    /**
     * Grouping and four decimals: 7.25 formats as 7.2500 and 1234.5 as 1,234.5000.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#,##0.0000");
        
    public static final String PROPERTY_KEY_SELECTION = "selection";
    
    /**
     * Last pair reported through the selection property; -1 means none yet. Deselecting leaves
     * these unchanged, so selecting the same pair again later fires nothing.
     */
    private int lastSelectedAtom1 = -1;
    private int lastSelectedAtom2 = -1;
    
    public NMRCouplingInfo() {
        super();
        renderer = new QualityCellRenderer(getBackground(), getSelectionBackground());
        setAutoCreateRowSorter(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (getSelectedRow() >= 0) {
                    // The view row is converted through the sorter because the view may be sorted
                    // while the model keeps fill order.
                    final int atom1 = (Integer) getModel().getValueAt(getRowSorter().convertRowIndexToModel(getSelectedRow()), 0);
                    final int atom2 = (Integer) getModel().getValueAt(getRowSorter().convertRowIndexToModel(getSelectedRow()), 1);
                    if (lastSelectedAtom1 != atom1 || lastSelectedAtom2 != atom2) {
                        lastSelectedAtom1 = atom1;
                        lastSelectedAtom2 = atom2;
                        // The old value is null, so the event is never suppressed as unchanged;
                        // listeners get a new two-element array each time.
                        firePropertyChange(PROPERTY_KEY_SELECTION, null, new int[] {atom1, atom2});
                        
                    }
                }
            }
        });
    }
    
    /**
     * For multiplet i, atom j and partner k the constant is entry k of getCouplingConstants(j,
     * Hz). Example: two atoms with a three-entry atom map give six candidates, and if two are 0.0
     * the table gets four rows. Both passes must keep the same filter, or index would run past
     * count or leave empty rows.
     */
    public void setSpectrum(final NMRSpectrum spectrum, final Multiplet[] multiplets) {
        // first pass counts the non-zero coupling constants to size the model
        int count = 0;
        for (int i = 0; i < multiplets.length; i++) {
            for (int j = 0; j < multiplets[i].getAtomCount(); j++) {
                for (int k = 0; k < multiplets[i].getAtomMap().length; k++) {
                    final double constant = multiplets[i].getCouplingConstants(j, Unit.Hz)[k];
                    if (constant != 0.0 && !Double.isNaN(constant)) {
                        count++;
                    }
                }
            }
        }
        setModel(new NotEditableModel(
                new String[]{"Atom 1", "Atom 2", "Value"},
                count,
                new Class[]{
                    Integer.class, Integer.class,
                    Shift.class
                }
        ));
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        int index = 0;
        for (int i = 0; i < multiplets.length; i++) {
            for (int j = 0; j < multiplets[i].getAtomCount(); j++) {
                for (int k = 0; k < multiplets[i].getAtomMap().length; k++) {
                    final double constant = multiplets[i].getCouplingConstants(j, Unit.Hz)[k];
                    if (constant != 0.0 && !Double.isNaN(constant)) {
                        // Atom 1 is the multiplet's own atom j and Atom 2 the partner from the
                        // atom map at k, both shifted to 1-based numbering.
                        getModel().setValueAt(multiplets[i].getAtomIndex(j) + 1, index, 0);
                        getModel().setValueAt(multiplets[i].getAtomMap()[k] + 1, index, 1);
                        
                        final Shift shift = new Shift(
                            Unit.Hz, 
                            multiplets[i].getCouplingConstants(j, Unit.Hz)[k]
                        );
                        shift.setFormatter(FORMATTER);
                        
                        getModel().setValueAt(shift, index, 2);
                        index++;
                    }
                }
            }
        }
    }
    
    private class QualityCellRenderer extends DefaultTableCellRenderer {

        /**
         * Selection colors come from the enclosing table through these initializers; the defaults
         * are captured in the constructor before any cell changes them.
         */
        private final Color 
            selectionBgColor = getSelectionBackground(), 
            defaultBgColor, 
            selectionFgColor = getSelectionForeground(), 
            defaultFgColor,
            DEFAULT_COLOR = Color.black,
            GOOD_COLOR = new Color(0, 150, 50),
            MEDIUM_COLOR = new Color(200, 150, 50),
            BAD_COLOR = new Color(200, 50, 50);

        public QualityCellRenderer(final Color defaultColor, final Color selectionColor) {
            super();
            defaultBgColor = getBackground();
            defaultFgColor = getForeground();
            setFont(getFont().deriveFont(Font.PLAIN));
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // This renderer follows the table's own isSelected flag, and colors are reset on every
            // call because one component paints all cells.
            if (isSelected) {
                setBackground(selectionBgColor);
                setForeground(selectionFgColor);
            } else {
                setBackground(defaultBgColor);
                setForeground(defaultFgColor);
            }
            if (column == 3 && value != null) {
                switch ((NMRCoefficient.ErrorClassification) value) {
                    case good:
                        setForeground(GOOD_COLOR);
                        break;
                    case medium:
                        setForeground(MEDIUM_COLOR);
                        break;
                    case poor:
                        setForeground(BAD_COLOR);
                        break;
                    default:
                        setForeground(DEFAULT_COLOR);
                }
            }
            // Empty cells render as blank text rather than the word null.
            setText(value != null ? value.toString() : "");
            return this;
        }
        
    }
    
}
