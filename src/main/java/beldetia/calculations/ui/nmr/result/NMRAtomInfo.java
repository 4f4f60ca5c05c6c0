/*
 * Shows one row per NMR-active atom of a spectrum and highlights every row of the multiplet that
 * the chosen row belongs to. setSpectrum builds the model and a map from 0-based atom index to
 * multiplet. The selection listener looks up the clicked row's multiplet and passes it to select,
 * which turns the multiplet's atoms into view rows for the shared renderer and fires a "selection"
 * property change. A sorter listener rebuilds those rows after each re-sort, because they are
 * stored as view indices.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;

public class NMRAtomInfo extends JTable {
    
    public static final String PROPERTY_KEY_SELECTION = "selection";
    
    /**
     * Several atom keys share one multiplet object; entries are added by setSpectrum and looked up
     * by the selection listener.
     */
    private final Map<Integer, Multiplet> multipletOfindex = new HashMap<Integer, Multiplet>();
    
    /**
     * Currently highlighted multiplet or null; select compares against it with equals, so choosing
     * the same multiplet again does nothing.
     */
    private Multiplet selected;
    
    private final AtomTableCellRenderer renderer;

    /**
     * Highlighted rows go stale when the sort order changes, so clearing and then reselecting
     * pushes select past its equality check and recomputes them for the new order.
     */
    private final RowSorterListener sorterListener = new RowSorterListener() {
        @Override
        public void sorterChanged(RowSorterEvent e) {
            final Multiplet current = selected;
            select(null);
            select(current);
        }
    };

    public NMRAtomInfo() {
        super();
        setAutoCreateRowSorter(true);
        this.renderer = new AtomTableCellRenderer(getBackground(), getSelectionBackground());
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // column 0 holds the 1-based atom number, the map is keyed by the 0-based index
                if (getSelectedRow() >= 0 && getModel().getValueAt(getRowSorter().convertRowIndexToModel(getSelectedRow()), 0) != null) {
                    // Example: a selected row showing atom number 5 looks up key 4; the null check
                    // above skips rows whose atom number cell is empty.
                    final Multiplet newSelection = multipletOfindex.get((Integer) getModel().getValueAt(getRowSorter().convertRowIndexToModel(getSelectedRow()), 0) - 1);
                    select(newSelection);
                } else {
                    select(null);
                }
            }
        });
        // setModel installs a fresh sorter while auto-creation is on, which is why setSpectrum
        // registers this listener again.
        getRowSorter().addRowSorterListener(sorterListener);
    }

    /**
     * Null clears the highlight and calls firePropertyChange every time, while a non-null
     * multiplet is applied only if it differs from the current one. For each of its atom indices
     * the loop scans all view rows, so atoms {3, 4} highlight the rows showing 4 and 5 wherever
     * sorting has put them.
     */
    public void select(Multiplet multiplet) {
        final Multiplet old = selected;
        if (multiplet == null) {
            selected = null;
            renderer.select(null);
            firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
            repaint();
            return;
        }
        if (selected == null || !selected.equals(multiplet)) {
            selected = multiplet;
            final List<Integer> selection = new ArrayList<Integer>();
            for (final int atomNumber : multiplet.getAtomIndices()) {
                for (int i = 0; i < this.getRowCount(); i++) {
                    if (atomNumber == (Integer) getModel().getValueAt(getRowSorter().convertRowIndexToModel(i), 0) - 1) {
                        selection.add(i);
                    }
                }
            }
            renderer.select(selection);
            firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
            repaint();
        }
    }
    
    /**
     * The model gets one row per NMR-active nucleus, and the rows are filled in the order of
     * spectrum.getAtomIndexes() after the multiplets are indexed by atom.
     */
    public void setSpectrum(final NMRSpectrum spectrum, Multiplet[] multiplets) {
        setModel(new SpectrumUtility.NotEditableModel(
            new String[]{"Atom number", "Chemical shift", "Net intensity", "Multiplet information", "Quality"},
            spectrum.getNumberOfNMRActiveNuclei(),
            new Class[]{
                Integer.class, SpectrumUtility.Shift.class,
                Integer.class, Multiplet.class, 
                NMRCoefficient.ErrorClassification.class
            }
        ));
        getRowSorter().addRowSorterListener(sorterListener);
        for (int i = 0; i < getColumnCount(); i++) {
            getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        for (final Multiplet multiplet : multiplets) {
            for (int j = 0; j < multiplet.getAtomCount(); j++) {
                multipletOfindex.put(multiplet.getAtomIndex(j), multiplet);
            }
        }
        final List<Integer> indexes = spectrum.getAtomIndexes();
        for (int i = 0; i < indexes.size(); i++) {
            getModel().setValueAt(indexes.get(i) + 1, i, 0);
            final Multiplet plet = multipletOfindex.get(indexes.get(i));
            getModel().setValueAt(new SpectrumUtility.Shift(spectrum.getUnit(), plet.getShift()), i, 1);
            getModel().setValueAt(plet.getNetIntensity(), i, 2);
            getModel().setValueAt(plet.toString(), i, 3);
            getModel().setValueAt(plet.getShiftErrorClassification(), i, 4);
        }
    }

    /**
     * Only resets the highlight, without firing the selection property; renderer is still
     * unassigned if this runs during the JTable constructor, hence the null check.
     */
    @Override
    public void clearSelection() {
        selected = null;
        if (renderer != null) {
            renderer.select(null);
        }
        repaint();
    }
    
    /**
     * Paints from its own list of view rows instead of the isSelected flag, so all rows of a
     * multiplet look selected while the table holds one row.
     */
    private class AtomTableCellRenderer extends DefaultTableCellRenderer {

        private List<Integer> selection;

        private final Color
                GOOD_COLOR = new Color(0, 150, 50),
                MEDIUM_COLOR = new Color(200, 150, 50),
                BAD_COLOR = new Color(200, 50, 50);

        /**
         * These initializers read the enclosing table's selection colors; the defaults are
         * captured in the constructor before any cell changes them.
         */
        private final Color 
                selectionBgColor = getSelectionBackground(), 
                defaultBgColor,
                selectionFgColor = getSelectionForeground(),
                defaultFgColor;
        
        public AtomTableCellRenderer(final Color defaultColor, final Color selectionColor) {
            super();
            defaultBgColor = getBackground();
            defaultFgColor = getForeground();
            setFont(getFont().deriveFont(Font.PLAIN));
        }

        public void select(List<Integer> selection) {
            this.selection = selection;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Colors are reset for every cell because one component paints them all and would
            // otherwise keep the previous cell's colors.
            if (selection != null && selection.contains(row)) {
                setBackground(selectionBgColor);
                setForeground(selectionFgColor);
            } else {
                setBackground(defaultBgColor);
                setForeground(defaultFgColor);
            }
            // The quality color in column 4 replaces the foreground chosen above, even on
            // highlighted rows.
            if (column == 4 && value != null) {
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
                        setForeground(Color.black);
                }
            }
            setText(value != null ? value.toString() : "");
            return this;
        }

    }
}
