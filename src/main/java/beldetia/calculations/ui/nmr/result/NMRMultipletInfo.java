/*
 * Shows a list of NMR multiplets in a table with one row per multiplet: the rows can be sorted,
 * only one can be selected at a time, and the quality column is colored by error class.
 * setSpectrum builds the model and fills five columns, keeping the Multiplet object itself in
 * column 3 so that rows can be mapped back to multiplets. User row selection and outside calls
 * both go through select, which stores the multiplet, highlights its view row and fires a
 * "selection" property change. After each sort the stored multiplet is selected again so that the
 * highlight follows its moved row.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table component which shows the detailed informations of multiplets. Atom
 * numbers, Chemical shift, net intensity and error classification.
 * 
 */
public class NMRMultipletInfo extends JTable {

    /**
     * Property name passed to firePropertyChange in select, with the old and new Multiplet as
     * values.
     */
    public final static String PROPERTY_KEY_SELECTION = "selection";

    /**
     * Current multiplet or null; the renderer paints selection colors only while this is non-null.
     */
    private Multiplet selected;

    private final ColoredCellRenderer renderer = new ColoredCellRenderer();

    public NMRMultipletInfo() {
        super();
        setAutoCreateRowSorter(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // A negative index means no row is selected, and then nothing is done.
                if (getSelectedRow() >= 0) {
                    // The view row is converted to a model row because sorting reorders the view;
                    // column 3 of the model holds the Multiplet.
                    select((Multiplet) getModel().getValueAt(getRowSorter().convertRowIndexToModel(getSelectedRow()), 3));
                }
            }
        });

        getRowSorter().addRowSorterListener(new RowSorterListener() {

            @Override
            public void sorterChanged(RowSorterEvent e) {
                // re-selecting
                Multiplet previous = selected;
                // Clearing first empties selected, so select(previous) is not skipped by its
                // equals check; it then searches the new row order and fires a change from null to
                // previous.
                select(null);
                select(previous);
            }
        });
    }

    public void setSpectrum(NMRSpectrum spectrum,Multiplet[] multiplets) {

        // The row count comes from the multiplets argument, which also fills the rows.
        setModel(new SpectrumUtility.NotEditableModel(new String[] {
                                                      "Atom numbers",
                                                      "Chemical shift",
                                                      "Net intensity",
                                                      "Multiplet information",
                                                      "Quality"
                                                      },
                                                      multiplets.length,
                                                      new Class[] {
                                                      AtomIndexArray.class,
                                                      SpectrumUtility.Shift.class,
                                                      Integer.class,
                                                      Multiplet.class,
                                                      NMRCoefficient.ErrorClassification.class
                                                      }));

        // One shared renderer replaces the per-class default renderers in every column.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            getColumnModel().getColumn(i).setCellRenderer(renderer);
        }

        

        for (int i = 0; i < multiplets.length; i++) {
            // Column order must match the header and class arrays; select and the listener read
            // column 3, and the renderer colors column 4.
            getModel().setValueAt(new AtomIndexArray(multiplets[i].getAtomIndices()), i, 0);
            getModel().setValueAt(new SpectrumUtility.Shift(spectrum.getUnit(), multiplets[i].getShift()), i, 1);
            getModel().setValueAt(multiplets[i].getNetIntensity(), i, 2);
            getModel().setValueAt(multiplets[i], i, 3);
            getModel().setValueAt(multiplets[i].getShiftErrorClassification(), i, 4);
        }
    }

    public void select(Multiplet multiplet) {
        if (multiplet == null) {
            clearSelection();
        } else if ((selected == null || !selected.equals(multiplet))) {
            Multiplet old = selected;
            // Assigned before the selection model changes, so the listener's nested select call
            // sees an equal multiplet and does nothing.
            selected = multiplet;
            for (int i = 0; i < getModel().getRowCount(); i++) {
                // The loop walks view rows and reads each row's model cell; matching is by
                // identity, so only the instance stored by setSpectrum gets highlighted.
                if (getModel().getValueAt(getRowSorter().convertRowIndexToModel(i), 3) == multiplet) {
                    getSelectionModel().setSelectionInterval(i, i);
                }
            }
            firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
        }
        repaint();
    }

    @Override
    public void clearSelection() {
        // Resets selected as well, which the sorter listener relies on.
        selected = null;
        getSelectionModel().clearSelection();
    }

    private class ColoredCellRenderer extends DefaultTableCellRenderer {

        private final Color GOOD_COLOR = new Color(0, 150, 50);

        private final Color MEDIUM_COLOR = new Color(200, 150, 50);

        private final Color BAD_COLOR = new Color(200, 50, 50);

        private final Color selectionBgColor;

        private final Color defaultBgColor;

        private final Color selectionFgColor;

        private final Color defaultFgColor;

        public ColoredCellRenderer() {
            super();
            this.setFont(getFont().deriveFont(Font.PLAIN));
            // Selection colors come from the enclosing table and default colors from this label,
            // captured once at construction.
            this.selectionBgColor = getSelectionBackground();
            this.selectionFgColor = getSelectionForeground();
            this.defaultBgColor = getBackground();
            this.defaultFgColor = getForeground();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A selected or focused cell gets selection colors only while some multiplet is
            // stored.
            if (selected != null && (isSelected || hasFocus)) {
                this.setBackground(selectionBgColor);
                this.setForeground(selectionFgColor);
            } else {
                this.setBackground(defaultBgColor);
                this.setForeground(defaultFgColor);
            }

            // Overrides the foreground even on selected rows; any other class value keeps the
            // color set above.
            if (column == 4 && value != null) {
                switch ((NMRCoefficient.ErrorClassification) value) {
                    case good:
                        this.setForeground(GOOD_COLOR);
                        break;
                    case medium:
                        this.setForeground(MEDIUM_COLOR);
                        break;
                    case poor:
                        this.setForeground(BAD_COLOR);
                        break;
                    default:
                        break;
                }
            }

            // Shift and AtomIndexArray cells are shown through their toString.
            this.setText(value != null ? value.toString() : "");
            return this;
        }
    }

    private class AtomIndexArray implements Comparable<AtomIndexArray> {

        private final int[] indexes;

        public AtomIndexArray(int[] atomIndices) {
            // Keeps the caller's array without copying it.
            this.indexes = atomIndices;
        }

        @Override
        public String toString() {
            return SpectrumUtility.arrayToString(indexes);
        }

        @Override
        public int compareTo(AtomIndexArray o) {
            // Null or empty arrays sort first; two empty arrays both report -1.
            if (indexes == null || indexes.length == 0) {
                return -1;
            }
            if (o.indexes == null || o.indexes.length == 0) {
                return 1;
            }
            // Only the first atom index is compared, e.g. {3,7} against {5} gives 3-5=-2, so {3,7}
            // comes first.
            return indexes[0] - o.indexes[0];
        }
    }
}
