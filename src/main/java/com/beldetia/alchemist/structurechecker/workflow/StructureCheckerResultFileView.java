package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.alchemist.marvin.utils.ui.MoleculeFileView;
import com.beldetia.alchemist.utils.collections.NullSelectionModel;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Customized {@link MoleculeFileView} to display result data.
 */
class StructureCheckerResultFileView extends MoleculeFileView {
	
	/**
	 * Filters for result entries.
	 */
	enum Filter implements com.beldetia.alchemist.utils.filtering.Filter<MoleculeGraph> {

		/**
		 * All entries pass.
		 */
		None,
		
		/**
		 * Any problems were found in the current molecule.
		 */
		HasIssues,
		
		/**
		 * All the found problems were fixed.
		 */
		Fixed,
		
		/**
		 * There are still remaining problems in the current molecule.
		 */
		Unfixed;

		/**
		 * Tests this filter.
		 * 
		 * @param object2Test Object to test.
		 * @return <code>true</code> if this filter is passed, <code>false</code> otherwise.
		 * @see com.beldetia.alchemist.utils.filtering.Filter#check(java.lang.Object)
		 */
		@Override
		public boolean check(final MoleculeGraph object2Test) {
			final MoleculeGraph molecule = object2Test;
			// A null molecule passes every filter, so missing entries are never filtered out here.
			if (molecule == null) {
				return true;
			}
			switch (this) {
			case None:
				return true;
			case HasIssues:
				String problems = MPropHandler.convertToString(molecule.properties(), getFoundProblemsPropertyName());
				// An entry has issues only if the property exists, is not the text "null" in any
				// case, and is not blank.
				return problems != null && !NULLSTRING.equalsIgnoreCase(problems) && !problems.trim().isEmpty();
			case Fixed:
				// Fixed needs problems to have been found first; otherwise molecules with no
				// problems at all would count as fixed.
				if (!HasIssues.check(molecule)) {
					return false;
				}
				String fixed = MPropHandler.convertToString(molecule.properties(), getRemainingProblemsPropertyName());
				// Missing, "null" or blank remaining problems all mean everything found was fixed.
				return fixed == null || NULLSTRING.equalsIgnoreCase(fixed) || fixed.trim().isEmpty();
			case Unfixed:
				String unfixed = MPropHandler.convertToString(molecule.properties(), getRemainingProblemsPropertyName());
				return unfixed != null && !NULLSTRING.equalsIgnoreCase(unfixed) && !unfixed.trim().isEmpty();
			default:			
				return false;
			}
		}
	}
	
	/**
	 * Display modes of the result grid.
	 */
	enum ViewMode { 
				
		/**
		 * Check only mode, no corrections were performed.
		 */
		CheckOnly,
		
		/**
		 * The result grid shows the original structures, together with their problems, 
		 * the applied fixes and the structures from the result workflow.
		 * Also shows a column with the remaining problems.
		 */
		CheckAndFix 
	}
	
	protected class ResultUpdateStrategy extends DefaultUpdateStrategy {

		/** Current view mode. */
		private ViewMode viewMode = ViewMode.CheckAndFix;
		
		/** Currently applied filter on the result entries.  */
		private Filter filter = Filter.None;

		/**
		 * Generates the html data for the result grid from the original string representation of fixes and problems.
		 * @param data Original string, comma separated entries.
		 * @return Formatted html string.
		 */
		private String getHTMLData(final String data) {
			if (data == null) {
				return "";
			}
			final StringBuilder builder = 
					new StringBuilder("<html><body><div style=\"font-size:7px;font-face:arial;\">");
			// Entries are split on comma plus space only, so a comma without a following space
			// stays inside one entry.
			for (final String line : data.split(", ")) {
				// Entries that are the text "null" are dropped, because String.valueOf turns a
				// missing property into "null".
				if (line != null && !NULLSTRING.equalsIgnoreCase(line)) {
					builder.append("&nbsp;-&nbsp;").append(line).append("<br>");
				}
			}
			builder.append("</div></body></html>");
			return builder.toString();
		}
		
		@Override
		protected void updateCell(final MoleculeGraph molecule, final int row, final int col) {
			// A null molecule clears the whole row, and columns 2 to 4 are cleared only when they
			// are shown in CheckAndFix mode.
			if (molecule == null) {
				super.updateCell(null, row, col);
				setValueAt(null, row, col + 1);
				if (ViewMode.CheckAndFix.equals(viewMode)) {
					setValueAt(null, row, col + 2);
					setValueAt(null, row, col + 3);
					setValueAt(null, row, col + 4);
				}
				return;
			} else if (col == 0 && molecule instanceof Molecule) {				
				Molecule original = null;
				try {
					// The original structure is read from a string property; String.valueOf turns
					// a missing property into "null", which is then parsed as well.
					original = MolImporter.importMol(String.valueOf(((Molecule) molecule).getPropertyObject(getOriginalStructurePropertyName())));
					// Structures without coordinates get a 2D clean so that they can be drawn.
					if (original.getDim() == 0) {
						Cleaner.clean(original, 2, null);
					}
				} catch (final MolFormatException exc) {
					Logger.getLogger(StructureCheckerResultFileView.class.getName()).log(
							Level.WARNING, "Can not import original structure data", exc);
				}
				// If import fails, original stays null and the structure cell is shown empty while
				// the other columns are still filled.
				super.updateCell(original, row, col);
				setValueAt(getHTMLData(String.valueOf(((Molecule) molecule).getPropertyObject(getFoundProblemsPropertyName()))), row, col + 1);
				if (ViewMode.CheckAndFix.equals(viewMode)) {
					setValueAt(getHTMLData(String.valueOf(((Molecule) molecule).getPropertyObject(getFixersAppliedPropertyName()))), row, col + 2);
					// The output column holds the result molecule itself, which is why column 3
					// uses the molecule renderer.
					setValueAt(molecule, row, col + 3);
					setValueAt(getHTMLData(String.valueOf(((Molecule) molecule).getPropertyObject(getRemainingProblemsPropertyName()))), row, col + 4);
				}
			}
		}
		
		@Override
		protected void updateCell(final int position, final int row, final int col) {
			// Only column 0 drives an update, because updateCell fills every other column of the
			// row from the same molecule.
			if (col == 0) {
				if (this.filter != null && !Filter.None.equals(this.filter)) {
					// Without an index map the search starts at raw position 0 with filtered
					// position 0, so the first passing entry is compared with index + row as
					// filtered position 0.
					long[] startPoint = new long[] {0, 0};
					if (StructureCheckerResultFileView.this.filteredIndexMap != null) {
						startPoint = StructureCheckerResultFileView.this.filteredIndexMap.getStartPointForSearch(filter, index + row);
					}
					boolean empty = true;
					int[] offset = new int[] {0, 0};					
					// Walks raw positions from the start point; offset[0] counts raw entries
					// scanned and offset[1] counts entries that passed the filter, so
					// startPoint[1] + offset[1] is the filtered position of the current candidate.
					while ((startPoint[0] + offset[0]) < StructureCheckerResultFileView.this.dataCount) {
						final MoleculeGraph molecule = getMolecule((int) (startPoint[0] + offset[0]));
						if (filter.check(molecule)) {
							// The first passing entry whose filtered position reaches index + row
							// belongs to this row; e.g. index 10 and row 2 need the entry at
							// filtered position 12.
							if ((startPoint[1] + offset[1]) >= index + row) {
								// Records the raw position for this page slot so that
								// getLabelForCell can show the entry's real number rather than its
								// filtered number.
								StructureCheckerResultFileView.this.indexCache.put(index + row, (int) (startPoint[0] + offset[0]));
								updateCell(molecule, row, col);
								empty = false;
								break;
							}
							offset[1]++;
						}
						offset[0]++;
					}
					// If the data runs out before a matching entry is found, the row is blanked
					// instead of keeping the old content.
					if (empty) {
						updateCell(null, row, col);
					}					
				} else {
					final MoleculeGraph molecule = getMolecule(index + row);
					updateCell(molecule, row, col);
				}				
			}
		}
		
		@Override
		public void scrollBarValueChanged(final AdjustmentEvent event) {
			final int targetIndex = event.getValue();
			// Scrolling up moves the selected row down by one, and scrolling down moves it up, so
			// the selection stays on the same entry while rows shift.
			if (targetIndex < index &&
				getTable().getSelectedRow() < (getTable().getRowCount() - 1)) {
				final int target = getTable().getSelectedRow() + 1;
				getTable().setRowSelectionInterval(target, target);
			} else if (targetIndex > index &&
						getTable().getSelectedRow() > 0) {
				final int target = getTable().getSelectedRow() - 1;
				getTable().setRowSelectionInterval(target, target);
			}		
			if (targetIndex != this.index) {
				this.index = targetIndex;
				// The page index is clamped so that it is never negative.
				if (this.index < 0) {
					this.index = 0;
				}
			}
		}
		
		@Override
		public void updateScrollBar() {
			// While loading, only the cached molecules can be scrolled; once loading is done, the
			// filtered count is used whenever an index map exists.
			int maxValue = 
				StructureCheckerResultFileView.this.loading ? 
						StructureCheckerResultFileView.this.moleculeCache.size() :
							StructureCheckerResultFileView.this.dataCount;
			if (StructureCheckerResultFileView.this.filteredIndexMap != null && !StructureCheckerResultFileView.this.loading) {
				maxValue = (int)StructureCheckerResultFileView.this.filteredIndexMap.getFilteredDataCount(this.filter);
			}
			getScrollBar().setVisible(maxValue > getVisibleRowsCount());
			// The maximum is cut so that the last value still shows a full page; e.g. 50 entries
			// with 10 visible rows give a maximum of 41.
			maxValue -= (getVisibleRowsCount() - 1);
			getScrollBar().getModel().setRangeProperties(
					Math.max(Math.min(getScrollBar().getValue(), maxValue - 1), 0),	1, 0, maxValue, true);			
			getScrollBar().setValueIsAdjusting(false);
		}
		
		/**
		 * Sets the view mode of the result grid.
		 * 
		 * @param mode Display mode.
		 */
		protected void setViewMode(final ViewMode mode) {
			this.viewMode = mode;
			updateGrid();
		}
		
		/**
		 * Sets the filter which is applied to the non-null molecules being set on the
		 * result grid when it is updated.
		 *   
		 * @param filter Filter to set.
		 */
		protected void setFilter(final Filter filter) {
			this.filter = filter;
			// Cached positions depend on the filter, so they are cleared before the grid is
			// redrawn.
			indexCache.clear();
			updateGrid();
			updateScrollBar();
		}
		
		/**
		 * Returns the zero based index of the first item on the current page.
		 * 
		 * @return Index of the first item on the current page.
		 */
		private int getIndex() {
			return index;
		}
	}
		
	private static final String NULLSTRING = "null";
	
	private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	
	/** Property name that contains the found problems */
	private static final String foundProblemsPropertyName = "Problems Found";
	
	/** Property name that contains the applied fixers */
	private static final String fixersAppliedPropertyName = "Fixes Applied";
	
	/** Property name that contains the remaining problems */
	private static final String remainingProblemsPropertyName = "Problems Remaining";
	
	/** Property name that contains the original structure */
	private static final String originalStructurePropertyName = "Original Structure";
	
	/** The index map used for filtering the result entries */
	private FilteredIndexMap<MoleculeGraph> filteredIndexMap = null;
	
	/** Cache leveraging the filtering. It stores the positions of the molecules on the current 
	 * page of the result grid based on the filter. Only positions of non-null values are registered, 
	 * referring to the current result index.  
	 */
	protected final Map<Integer, Integer> indexCache = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>(100, 0.75f, true) {
		
		/** Serial version UID. */
		private static final long serialVersionUID = -5723411572258119171L;

		@Override
		protected boolean removeEldestEntry(final Map.Entry<Integer, Integer> eldest) {
			return size() > 100;
		}		
	});
	
	/**
	 * Creates a new result file view. 
	 * 
	 * @param visibleRowsCount Number of visible row count.
	 * @param filteredIndexMap Index map used for filtering.
	 */
	StructureCheckerResultFileView(final int visibleRowsCount, final FilteredIndexMap<MoleculeGraph> filteredIndexMap) {
		this(visibleRowsCount);
		this.filteredIndexMap = filteredIndexMap;
	}

	/**
	 * Creates a new result file view. 
	 * 
	 * @param visibleRowsCount Number of visible row count.
	 */
	StructureCheckerResultFileView(final int visibleRowsCount) {
		// Five columns, matching the CheckAndFix layout; CheckOnly hides all but the first two.
		super(visibleRowsCount, 5, 1);
		setUpdateStrategy(new ResultUpdateStrategy());		
		setLabelVisible(true);		
	}
	
	/**
	 * Returns the corresponding renderer for the given row and column.
	 * 
	 * @param row Row of the cell to render.
	 * @param column Column of the cell to render.
	 * @return Renderer for the given row and column.
	 */
	@Override
	protected TableCellRenderer getCellRenderer(final int row, final int column) {
		// Columns 0 and 3 hold molecules and use the molecule renderer, while the other columns
		// hold HTML text.
		if (column == 0 || column == 3) {
			return super.getCellRenderer(row, column); 
		} else {
			return defaultRenderer;
		}
	}	
	
	@Override
	protected String getLabelForCell(final int row, final int column) {
		if (column == 0) {
			// With no filter the label is the absolute position; otherwise it comes from
			// indexCache and is blank on a cache miss.
			if (Filter.None.equals(((ResultUpdateStrategy) getUpdateStrategy()).filter)) {
				return String.valueOf(getScrollBar().getValue() + row + 1);
			} else {
				final Integer filteredIndex = StructureCheckerResultFileView.this.indexCache.get(((ResultUpdateStrategy) getUpdateStrategy()).getIndex() + row);
				if (filteredIndex != null) {
					return String.valueOf(filteredIndex.intValue() + 1);
				}
			}
		}
		return "";
	}
	
	@Override
	public void setScrollBarOrientation(final int scrollBarOrientation) {
		//Intentionally blank. The scroll bar orientation must not be changed. 
	}

	/**
	 * Gets the property name that contains the errors found for the given structure.
	 * 
	 * @return Property name that contains the errors found for the given structure.
	 */
	static String getFoundProblemsPropertyName() {
		return foundProblemsPropertyName;
	}

	/**
	 * Gets the property name that contains the applied fixers.
	 * 
	 * @return Property name that contains the applied fixers.
	 */
	static String getFixersAppliedPropertyName() {
		return fixersAppliedPropertyName;
	}

	/**
	 * Gets the property name that contains the remaining problems.
	 * @return Property name that contains the remaining problems.
	 */
	static String getRemainingProblemsPropertyName() {
		return remainingProblemsPropertyName;
	}

	/**
	 * Gets the property name that contains the original structure of a single data line.
	 * 
	 * @return Property name that contains the original structure of a single data line.
	 */
	String getOriginalStructurePropertyName() {
		return originalStructurePropertyName;
	}
	
	@Override
	protected JPanel getTableContainer() {
		if (this.tableContainer == null) {
			this.tableContainer = new JPanel(this.tableContainerLayout);
			final JPanel panel = new JPanel(new BorderLayout());
			panel.add(getTable().getTableHeader(), BorderLayout.NORTH);
			panel.add(getTable(), BorderLayout.CENTER);
			this.tableContainer.add(panel, "tableConstraint");
			this.tableContainer.add(getWaitPanel(), "waitConstraint");
			this.tableContainerLayout.show(this.tableContainer, "tableConstraint");
			
			// NullSelectionModel is set on the table here.
			getTable().setSelectionModel(new NullSelectionModel());			
			getManualScrollKeyAdapter().enable();
		}
		return this.tableContainer;
	}
	
	/**
	 * Sets the view mode of the result grid.
	 * 
	 * @param mode Display mode.
	 */
	void setViewMode(final ViewMode mode) {
		// Runs on the event thread because it changes the table columns and headers.
		SwingUtilities.invokeLater(new Runnable() {					
			@Override
			public void run() {
				switch (mode) {
				case CheckOnly:
					setVisibleColumnsCount(2);
					getTable().getColumnModel().getColumn(0).setHeaderValue("Input Structure");
					getTable().getColumnModel().getColumn(1).setHeaderValue("Identified Issues");					
					break;
				default:
					setVisibleColumnsCount(5);
					getTable().getColumnModel().getColumn(0).setHeaderValue("Input Structure");
					getTable().getColumnModel().getColumn(1).setHeaderValue("Identified Issues");
					getTable().getColumnModel().getColumn(2).setHeaderValue("Applied Fixers");
					getTable().getColumnModel().getColumn(3).setHeaderValue("Output Structure");
					getTable().getColumnModel().getColumn(4).setHeaderValue("Remaining Issues");
					break;
				}			
				((ResultUpdateStrategy) getUpdateStrategy()).setViewMode(mode);
			}
		});
	}
	
	/**
	 * Sets the filter which is applied to the non-null molecules being set on the
	 * result grid when it is updated.
	 *   
	 * @param filter Filter to set.
	 */
	void setFilter(final Filter filter) {
		((ResultUpdateStrategy) getUpdateStrategy()).setFilter(filter);
	}

	/**
	 * Sets the filtered index map.
	 *   
	 * @param map Filtered index map to set.
	 */
	void setFilteredIndexMap(final FilteredIndexMap<MoleculeGraph> map) {
		this.filteredIndexMap = map;
	}
	
	@Override
	protected JTable getTable() {
		return super.getTable();
	}
	
}
