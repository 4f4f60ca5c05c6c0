/*
 * Lays out one display per tautomer in a four-column grid, marks the first tautomer as needed by
 * default and caps the marked count at eight. setTautomers must run before the other methods use
 * the list. It builds the displays and wires each one so a selection change recounts the marked
 * tautomers and a validity change is re-fired from this component as "valid". isValidContent
 * reports whether every tautomer in the current list is valid.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.ui.ValidatedComponent;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class TautomerTable extends ValidatedComponent {
    // the number of columns in the table
    private static final int COLUMN_COUNT = 4;
    // the maximum number of selected items in the table
    private static final int MAX_SELECTION_COUNT = 8;
    // list of tautomers
    private List<TautomerInfo> tautomers;
    //displays
    private List<TautomerInfoDisplay> displays;

    public void setTautomers(List<TautomerInfo> tautomers) {
        this.tautomers = tautomers;
        displays = new ArrayList<TautomerInfoDisplay>();

        if (tautomers != null) {
        	// sets the default tautomer to be the first item in the list
        	if (!tautomers.isEmpty()) {
        		// Only the first entry is marked here; the others keep whatever needed flag they
        		// already carry.
        		tautomers.get(0).setNeeded(true);
        	}

            // table content
            int rows = (tautomers.size() / COLUMN_COUNT) +
                    (tautomers.size() % COLUMN_COUNT > 0 ? 1 : 0);
            // The row count is the ceiling of size over four: nine tautomers give 9 / 4 = 2, plus
            // 1 for the remainder, so three rows.
            GridLayout layout = new GridLayout(rows, COLUMN_COUNT);
            layout.setHgap(5);
            layout.setVgap(5);
            setLayout(layout);

            for (int i = 0; i < tautomers.size(); i++) {
                TautomerInfoDisplay display = new TautomerInfoDisplay(tautomers.get(i));
                
                display.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("selectionChanged")) {
							updateSelectionCount();
						} else if (evt.getPropertyName().equals("validity")) {
							firePropertyChange("valid", evt.getOldValue(), evt.getNewValue());
						}
					}
				});
                
                add(display);
                displays.add(display);
            }
        }
    }

    /**
     * Once exactly eight tautomers are marked, every unmarked display is made unselectable, and
     * below eight they are selectable again. Marked displays are never changed here.
     */
    private void updateSelectionCount() {
        int selectionCount = 0;

        for (TautomerInfo tautomerInfo : tautomers) {
            if (tautomerInfo.isNeeded()) {
                selectionCount++;
            }
        }

        for (TautomerInfoDisplay display : displays) {
            if (!display.getValue().isNeeded()) {
                display.setSelectable(selectionCount != MAX_SELECTION_COUNT);
            }
        }
    }

    public List<TautomerInfo> getTautomers() {
        return tautomers;
    }

    /**
     * Each display is looked up by the tautomer's index used as a component position, so indices
     * must match the order in which setTautomers added the displays.
     */
    public void setSelectedTautomers(List<TautomerInfo> tautomers) {
        if ((tautomers != null) && !tautomers.isEmpty()) {
            for (TautomerInfo tautomer : tautomers) {
                ((TautomerInfoDisplay) getComponent(tautomer.getIndex())).setSelection(
                        tautomer.isNeeded(), tautomer.getMultiplier());
            }
        }
    }

    class NotEditableModel extends DefaultTableModel {
        public NotEditableModel(int rowCount, int columnCount) {
            super(rowCount, columnCount);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

	@Override
	public boolean isValidContent() {
		// Starts true, so a null or empty list counts as valid, and a single invalid tautomer
		// makes the result false.
		boolean valid = true;
		if (tautomers != null) {
			for (TautomerInfo info : getTautomers()) {
				valid &= info.isValid();
			}
		}
		return valid;
	}
}
