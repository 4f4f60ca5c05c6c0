package beldetia.alchemist.utils;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This abstract class extend {@link AlchemistMoleculeView}. Abstract class is abstract 
 * because we want allow subclasses to show editor GUI in way they want: 
 * in dialog, main window, internal window ...
 * 
 * Molecules are read by a {@link MolImporter} from a {@link File} or an {@link InputStream}.
 * 
 * This component property change event manager is protected {@link SwingPropertyChangeSupport} 
 * accessed by {@link #notifier} field.
 * 
 * This component fires a property change event when user edit a molecule structure. Event name is 
 * stored at {@link #PROPERTY_KEY_EDITED} field. If a molecule added PROPERTY_KEY_ADDED event fired, 
 * if a molecule removed then PROPERTY_KEY_REMOVED property change event fired. At the removal 
 * getNewValue will be null. 
 * 
 * Property change event names: {@link #PROPERTY_KEY_ADDED}, {@link #PROPERTY_KEY_EDITED}, 
 * {@link #PROPERTY_KEY_REMOVED}, {@link #PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED}.
 * 
 * In subclass put actions to an appropriate place ({@link #ADD_MOLECULE_ACTION}, {@link #REMOVE_MOLECULE_ACTION},
 * {@link #EDIT_MOLECULE_ACTION}, {@link #CANCEL_MOLECULE_EDIT_ACTION}, {@link #APPLY_MOLECULE_EDIT_ACTION}).  
 * <br>
 * Overwrite {@link #addMolecule(Molecule)}, {@link #applyChanges()} methods.<br>
 * Additionally you can overwrite {@link #removeMolecule()}, {@link #editMolecule()}, 
 * {@link #cancelChanges()}.<br>
 * Always call super method at implemantation.<br>
 * You must implement this two method: {@link #showEditor()}, {@link #hideEditor()}
 * (for showing, hiding molecule editor GUI).
 *
 */
public abstract class AbstractAlchemistMoleculeEditor extends AlchemistMoleculeView{

	/**
	 * Property change name when molecule property has been changed. Old value is the prev. index, new value is the actual. 
	 */
	public static final String PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED = "OrderChanged";
	/**
	 * Iterator over the molecules of this editor.
	 */
	public class MoleculeIteratorImpl implements MoleculeIterator,Cloneable,Iterator<Molecule> {
	
    
    private final long revision;
    private final int  maxIndex;
	private int        index = 0;
	private Throwable  problem = null;
	
    /**
     * 
     * @param aRevision revision of this iterator;
     * @param anIndex number of molecules to iterate over;
     */
    public MoleculeIteratorImpl(long aRevision,int anIndex) {
        revision = aRevision;
        maxIndex = anIndex;
    }
    
	@Override
	public Molecule next() {
        /*
		 * test of revision
		 */
		if (changeCount != revision) {
			// The iterator is bound to the changeCount it was created with, so any swap, import,
			// apply, remove or clear after getMoleculeIterator() makes the next call to next()
			// throw.
			throw new ConcurrentModificationException();
		}
		Molecule result = null;
        /*
		 * molecule data extracted from importer 
		 */
		try {
			// Positions below indexArray.getLength() are importer records, and edits are keyed by
			// position. Positions at or above it index into localMolecules, offset by that length;
			// with 10 records and 2 added molecules, position 11 reads localMolecules.get(1).
			if (index < indexArray.getLength()) {
			    Integer key = Integer.valueOf(index);	 
				//do we have modified by the user or new
				if (editedMolecules.containsKey(key)) {
					result = editedMolecules.get(key);
				}else {
					importer.seekRecord(indexArray.get(index), null);
					result = importer.nextDoc().getPrimaryMolecule();
				}
			} else {
				result = localMolecules.get(index - indexArray.getLength());
			}
		} catch (IOException ex) {
			// An IOException is kept instead of thrown, so next() returns null for this position,
			// and hasNext() returns false from then on. Callers must check getThrowable() to tell
			// a failure from the normal end.
			problem = ex;
		} finally {
			// The index advances even after a failure, so the failed position is never retried.
			index++;
		}
		return result;
	}

	@Override
	public boolean hasNext() {
		// maxIndex is fixed when the iterator is created, but the revision check in next() keeps
		// it from running past a changed editor.
		return problem == null && index < maxIndex;
	}

	@Override
	public Throwable getThrowable() {
		return problem;
	}

	@Override
	public double estimateProgress() {
		
		// This gives a fraction from 0 to 1, not a percent. With maxIndex zero it is NaN, because
		// the float division does not throw.
		return (float) index / maxIndex;
	}
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone already copies both fields; the two assignments below repeat that copy. The
		// revision is shared, so the clone is also invalidated by the next change.
		MoleculeIteratorImpl result = (MoleculeIteratorImpl)super.clone();
		result.index = index;
	    result.problem = problem;
		return result;
	}

	@Override
	public void remove() {
		// Removal goes only through removeMolecule(), which asks the user to confirm and raises
		// changeCount.
		throw new UnsupportedOperationException("Remove operation is not supported");
	}
	
    /**
     * Gets revision of molecule editor 
     * @return revision of this molecule editor;
     */
    public long getRevision() {
        return revision;
    }

	}
	
	
	/**
	 * Hold molecules that are modified (molecule index, molecule).
	 */
	private final Map<Integer, Molecule> editedMolecules;
	/**
	 * Molecule index shown in each table cell, or null for an empty cell.
	 */
	private List<Integer> currentMoleculeIndexes;
	/**
	 * Array of molecule what are not load from importer (have been added).
	 */
	private final List<Molecule> localMolecules; 
	/**
	 * Maps molecule positions to record indexes of the importer, taking removed molecules into account.
	 */
	private MoleculeIndexArray indexArray = new MoleculeIndexArray(0);  
	
	protected boolean isLoading;
	protected MSketchPane sketch  = null;
	protected SwingPropertyChangeSupport notifier;
	/**
	 * editedMoleculeIndex == -1 means add operation
	 */
	private int editedMoleculeIndex;
	
	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// This enables actions only when the selected cell maps to an existing molecule.
				// The position is currentRowNum*colNum + row*colNum + column; with 3 columns,
				// scroll row 2, and cell (1,0), it is 6+3+0=9.
				boolean enabled = !lsm.isSelectionEmpty() && 
								(currentRowNum*colNum + view.getSelectedRow()*colNum + view.getSelectedColumn()) < maxMolecules;
				EDIT_MOLECULE_ACTION.setEnabled(enabled);
				REMOVE_MOLECULE_ACTION.setEnabled(enabled);
		}
	};
	
	/**
	 * This value is incremented in methods: swapSelectedWithPrevious(), swapSelectedWithNext(), 
	 * importMolecules(Molecule[]), applyChanges(), removeMolecule(), clear(). If changeCount differs from {@link MoleculeIteratorImpl#revision} a 
	 * {@link ConcurrentModificationException} will be thrown at {@link MoleculeIteratorImpl#next()} method.
	 */
	protected long    changeCount = 0;
    
	/**
	 * Index array of the importer records; stays implicit (identity) until the first removal.
	 */
	protected static class MoleculeIndexArray {
		private int[] array;
		private boolean hasRemoved = false;
		public MoleculeIndexArray(int size) {
			array = new int[size];
		}
		
		/**
		 * Remove index from index list;
		 */
		public void remove(int index) {
			// The array stays all zeros while hasRemoved is false, because get() returns the
			// identity. It is filled with 0..n-1 on the first removal, and only then is a slot
			// dropped.
			if (!hasRemoved) {
				hasRemoved = true;
				for (int i = 0; i < array.length; i++) {
					array[i] = i;
				}
			}
			//beginning
			int[] tmp = new int[array.length - 1];
			// The array is copied with the slot at index left out, so the records after it move
			// down by one. With [0,1,2,3] and remove(1), the result is [0,2,3]. The index must be
			// from 0 to length-1, or arraycopy throws.
			System.arraycopy(array, 0, tmp, 0, index);
			//end.
			System.arraycopy(array, index + 1, tmp, index, array.length - index - 1);
			array = tmp;
		}
		
		/**
		 * Gets index of a molecule from origin molecule index array;
		 */
		public int get(int index) {
			if (hasRemoved) {
				return array[index];
			}else {
				return index;
			}
			
		}
		/**
		 * Gets length of index array.
		 */
		public int getLength() {
			return array.length;
		}
		/**
		 * Gets weather the array is removed something from origin array.
		 */
		public boolean hasRemoved() {
			return hasRemoved;
		}
	}





    /*
	 * ACTIONS
	 */
	/**
	 * Add molecule action.
	 */
	protected final AbstractAction ADD_MOLECULE_ACTION = new AbstractAction("", 
			new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addmolecule.gif"))) {
		
		private static final long serialVersionUID = 7811055672305969700L;

		@Override
		public void actionPerformed(ActionEvent e) {
			addMolecule();
		}
	};
	
	/**
	 * You should assign an action to it if you want to edit the avaible molecules.
	 */
	protected final AbstractAction EDIT_MOLECULE_ACTION = new AbstractAction("", 
			new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/editmolecule.gif"))) {
		
		private static final long serialVersionUID = 1519894883293506704L;

		@Override
		public void actionPerformed(ActionEvent e) {
			editMolecule();
		}
	};
	
	/**
	 * Apply changes (applying molecule addition, edition)
	 */
	protected final AbstractAction APPLY_MOLECULE_EDIT_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = 8077612782642915593L;

		@Override
		public void actionPerformed(ActionEvent e) {
			applyChanges();
		}
	};
	
	/**
	 * Cancel changes (canel molecule addition, edition)
	 */
	protected final AbstractAction CANCEL_MOLECULE_EDIT_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = 593540421312956131L;

		@Override
		public void actionPerformed(ActionEvent e) {
			cancelChanges();
		}
	};
	
	/**
	 * Remove molecule action;
	 */
	protected final AbstractAction REMOVE_MOLECULE_ACTION = new AbstractAction("",
			new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removemolecule.gif"))) {
		
		private static final long serialVersionUID = 8077612782642915593L;

		@Override
		public void actionPerformed(ActionEvent e) {
			
			removeMolecule();
		}
	};
	
	/**
	 * Name of "molecule edited" event at the {@link SwingPropertyChangeSupport} attribute of this editor.
	 */
	public static final String PROPERTY_KEY_EDITED = "Edited"; //oldValue => old molecule, newValue => new molecule
	/**
	 * Name of "molecule added" event at the {@link SwingPropertyChangeSupport} attribute of this editor.
	 */
	public static final String PROPERTY_KEY_ADDED = "Added"; //newValue => added molecule
	/**
	 * Name of "molecule removed" event at the {@link SwingPropertyChangeSupport} attribute of this editor.
	 */
	public static final String PROPERTY_KEY_REMOVED = "Removed"; //oldValue => removed molecule	
	
	private static final long serialVersionUID = 3614400467166560723L;

	public AbstractAlchemistMoleculeEditor(int defRowNum, int  defColNum, SwingPropertyChangeSupport beanPropertyChangeManager, MSketchPane sketch) {
		this(defRowNum, defColNum, 15, 15, beanPropertyChangeManager, sketch);
	}
	
	public AbstractAlchemistMoleculeEditor(int defRowNum, int defColNum, int maxRowNum, int maxColNum, SwingPropertyChangeSupport beanPropertyChangeManager, MSketchPane sketch) {
		super(defRowNum, defColNum, maxRowNum, maxColNum,false);
		localMolecules = new ArrayList<Molecule>();
		editedMolecules = new HashMap<Integer, Molecule>();
		//forward the property changes of this component to the notifier
		this.notifier = beanPropertyChangeManager;
		// Every property change of this component is sent again through the shared notifier. Some
		// methods also fire directly on the notifier, and those events reach listeners only once.
		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				notifier.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			}
		});
		
		this.sketch = sketch;		
		initialize();
		
	}
	
	private void initialize() {
		// There is one slot per visible cell, holding the molecule position or null.
		// refreshGridLayout grows it when the grid gets bigger; it never shrinks here.
		currentMoleculeIndexes = new ArrayList<Integer>(rowNum * colNum);
		
		for (int i = 0; i < rowNum * colNum; i++) {
			currentMoleculeIndexes.add(null);// no molecule in a cell but has a space
		}
		
		// The listener is registered on both the row and the column selection models, because a
		// move within the same row fires only the column model.
		view.getSelectionModel().addListSelectionListener(listSelectionListener);//row selection listener
		view.getColumnModel().getSelectionModel().addListSelectionListener(listSelectionListener);//column selection listener
		/*
		 * Edit and remove are enabled only when a molecule is selected
		 */
		EDIT_MOLECULE_ACTION.setEnabled(false);
		REMOVE_MOLECULE_ACTION.setEnabled(false);
		
		view.addMouseListener(new MouseAdapter() {
		
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					int cellIndex = view.getSelectedRow() * view.getColumnCount()
							+ view.getSelectedColumn();
					// With no selection, getSelectedRow() and getSelectedColumn() are both -1, so
					// cellIndex is negative and a double click starts an add.
					if (cellIndex >= 0 
							&& currentMoleculeIndexes.get(cellIndex) != null) {
						EDIT_MOLECULE_ACTION.actionPerformed(null);
					} else {
						ADD_MOLECULE_ACTION.actionPerformed(null);
					}
				}
			}
		});

	}
	
	/**
	 * Swap current molecule selected with the previous molecule.
	 */
	public void swapSelectedWithPrevious() {	
	     // changeCount is raised even when nothing is swapped, so open iterators are invalidated
	     // by any call.
	     changeCount++;
		int index = (currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn()); //molecule index
		int cellIndex =  (view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn()); //cell index - it may be inactive or empty
		Molecule mTmp = null;
		if (index > 0 
				&& view.getSelectedColumn() != - 1 
				&& view.getSelectedRow() != -1 
				&& index < maxMolecules
				&& currentMoleculeIndexes.get(cellIndex) != null) {
		    // Importer-backed molecules are read from the table model, which already holds the
		    // edited version. Local ones come straight from the list, and both are cloned so the
		    // swap does not alias one object.
		    mTmp = index < indexArray.getLength() ? (Molecule)dataModel.getValueAt(view.getSelectedRow(), view.getSelectedColumn()) : 
		                                                localMolecules.get(index-indexArray.getLength());
			mTmp = mTmp.cloneMolecule(); //keep clone of the selected molecule
			int index1 = index - 1;
			int colIndex1 = view.getSelectedColumn();
			int rowIndex1 = view.getSelectedRow();
			
			if (colIndex1 == 0) { //if the new column index is out off bound 
				colIndex1 = view.getColumnCount() - 1;
                rowIndex1 = rowIndex1 - 1; //set row index to the previous row index;
			} else {
				colIndex1 = colIndex1 - 1;
			}
			
			Molecule mTmp1 = null;
			if (rowIndex1 >= 0 && colIndex1 >= 0) {
				mTmp1 = index1 < indexArray.getLength() ? (Molecule)dataModel.getValueAt(rowIndex1, colIndex1) : 
	                                         localMolecules.get(index1 - indexArray.getLength());
				mTmp1 = mTmp1.cloneMolecule();
				view.changeSelection(rowIndex1, colIndex1, false,false);
			} else {
				getScrollBar().setValue(getScrollBar().getValue() - 1); //decrease scrollbar value
				refreshView(); // update view
				view.changeSelection(0, view.getColumnCount() - 1, false,false);
				mTmp1 = (Molecule)dataModel.getValueAt(0, view.getColumnCount() - 1);
				mTmp1 = mTmp1.cloneMolecule();
			}

			// Importer positions store the swapped molecule in editedMolecules, so the importer
			// record itself is never rewritten.
			if (index < indexArray.getLength()) {
				editedMolecules.put(index, mTmp1);//store it as an edited molecule
			} else {
                // maxMolecules - localMolecules.size() equals indexArray.getLength(), so this is
                // the same offset into localMolecules used elsewhere.
                int idx = index - (maxMolecules - localMolecules.size());
				localMolecules.set(idx, mTmp1);//set it localMolecules array
			}
						
			if (index1 < indexArray.getLength()) {
				editedMolecules.put(index1, mTmp);//store it as an edited molecule
			} else {
                int idx = index1 - (maxMolecules - localMolecules.size());
				localMolecules.set(idx, mTmp);//set it localMolecules array
			}
			
			refreshView();
			// The event is fired through firePropertyChange, so it reaches notifier by way of the
			// forwarding listener.
			firePropertyChange(PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED, index, index1);
		}
	}
	
	/**
	 * Swap current molecule selected with the next molecule.
	 */
	public void swapSelectedWithNext() {
	    changeCount++;
		Molecule mTmp = null;
		int index = (currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn()); //molecule index
        int cellIndex =  (view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn()); //cell index - it may be inactive or empty
        // The last molecule cannot move forward, and the index must stay below maxMolecules - 1.
        if (index < maxMolecules - 1 
        		&& view.getSelectedColumn() != - 1 
                && view.getSelectedRow() != -1
                && currentMoleculeIndexes.get(cellIndex) != null) {
            mTmp = index < indexArray.getLength() ? (Molecule)dataModel.getValueAt(view.getSelectedRow(), view.getSelectedColumn()) : 
                                                        localMolecules.get(index - indexArray.getLength());
            mTmp = mTmp.cloneMolecule(); //keep clone of the selected molecule
            
            int index1 = index + 1;
            int colIndex1 = view.getSelectedColumn();
            int rowIndex1 = view.getSelectedRow();            
            if (colIndex1 == view.getColumnCount() - 1) { //if the new column index is out off bound 
                colIndex1 = 0;
                rowIndex1 = rowIndex1 + 1; //set row index to the next row index;
                
            } else {
            	colIndex1 = colIndex1 + 1;
            }
            
			Molecule mTmp1 = null;
            if (rowIndex1 < view.getRowCount() && colIndex1 < view.getColumnCount()) {
                mTmp1 = index1 < indexArray.getLength() ? (Molecule)dataModel.getValueAt(rowIndex1, colIndex1) : 
                                                        localMolecules.get(index1 - indexArray.getLength());
                mTmp1 = mTmp1.cloneMolecule();
                view.changeSelection(rowIndex1, colIndex1, false, false);
    			
            } else {
                getScrollBar().setValue(getScrollBar().getValue() + 1); //increase scrollbar value
                refreshView(); // update view
                view.changeSelection(view.getRowCount() - 1, 0, false, false);
                mTmp1 = (Molecule)dataModel.getValueAt(view.getRowCount() - 1, 0);
                mTmp1 = mTmp1.cloneMolecule();
            }

            if (index < indexArray.getLength()) {
                editedMolecules.put(index, mTmp1);//store it as an edited molecule
            } else {
                int idx = index - (maxMolecules - localMolecules.size());
                localMolecules.set(idx, mTmp1);//set it localMolecules array
            }
            
            if (index1 < indexArray.getLength()) {
                editedMolecules.put(index1, mTmp);//store it as an edited molecule
            } else {
                int idx = index1 - (maxMolecules - localMolecules.size());
                localMolecules.set(idx, mTmp);//set it localMolecules array
            }
            
            refreshView();
            
            firePropertyChange(PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED, index, index1);
        }
		
	}
	

    @Override
	public void importMolecules(String fileName) {
    	// clear() runs before loading, so edits, added molecules and removals from the previous
    	// source are dropped, and changeCount is raised.
    	clear();
    	super.importMolecules(fileName);
    }
    
    @Override
	public void importMolecules(InputStream aInputStream) {
    	clear();
		super.importMolecules(aInputStream);
    }

    @Override
    protected void resetScrollBar() {
    	// Each new import starts with the identity mapping, sized to the new maxMolecules.
    	indexArray = new MoleculeIndexArray(maxMolecules);
    	super.resetScrollBar();
    }

    @Override
	protected void refreshView() {
    	// Refreshes are skipped while a bulk load or a layout change is underway, and the caller
    	// refreshes once at the end.
    	if (isLoading) {
            return;
        }
    	
		int i = 0;
		
		view.putClientProperty("MoleculeTableCellRenderer_CurrentRowNum", Integer.valueOf(currentRowNum));
		view.putClientProperty("MoleculeTableCellRenderer_MoleculeCount", Integer.valueOf(maxMolecules));
		
		for (i = 0; i < rowNum * colNum; i++) {
			if (inputStream != null) { //molecules loaded via importer
				try {
					// A stream that supports mark is rewound and wrapped in a new importer for
					// each cell, so seekRecord starts from a known position. Without mark support,
					// the existing importer is reused.
					if (inputStream.markSupported()) {//at least reset is available
						inputStream.reset();
						importer = new MolImporter(inputStream);
					}
				} catch (Exception ex) {
					AlchemistErrorDialog.showError(ex);
				}
			}

			int index = currentRowNum * colNum + i;//real molecule index
			int rowInd = i / colNum; //table cell row index;
			int colInd = i % colNum; //table cell column index;

			if (index < maxMolecules) { //limit to the maxMolecules
				try {
					if (importer != null) {
						if (index < indexArray.getLength()) { // molecule loaded by importer...
                                // This lookup keys editedMolecules by position, as the iterator,
                                // writeToStream and getMolecules do.
                                if (editedMolecules.containsKey(index)) {
									dataModel.setValueAt(editedMolecules.get(index), rowInd, colInd);
								} else {
                                importer.seekRecord(indexArray.get(index), null);
								MDocument doc = importer.nextDoc();
								if (doc != null) {
									dataModel.setValueAt(doc.getPrimaryMolecule(), rowInd, colInd);										
								}
							}
						} else {
							dataModel.setValueAt(localMolecules.get(index - indexArray.getLength()), rowInd, colInd);
						}
					} else { // molecule loaded by molecules array...
						dataModel.setValueAt(localMolecules.get(index), rowInd, colInd);
					}
					// The cell is marked as holding a molecule even when nextDoc returned null and
					// the cell kept its previous value.
					currentMoleculeIndexes.set(i, Integer.valueOf(index));//molecule layered
				} catch (IOException ex) {
					AlchemistErrorDialog.showError(ex);
					dataModel.setValueAt(null, rowInd, colInd);
					currentMoleculeIndexes.set(i, null); //no molecule in a cell but has a space
				}

			} else {
				dataModel.setValueAt(null, rowInd, colInd);
				currentMoleculeIndexes.set(i, null); //no molecule in a cell but has a space
			}
		}
		
		// With a single row, selection events may not fire after a refresh, so the action enabled
		// state is worked out again by hand.
		if (rowNum == 1) {
			listSelectionListener.valueChanged(new ListSelectionEvent(view.getSelectionModel(), 
					view.getSelectedColumn(), view.getSelectedColumn(), false));
		}
	}
    
    @Override
    protected void refreshGridLayout() {
        // isLoading suppresses the refreshes started by the superclass layout change. The cell
        // index list is then grown, and a single refresh runs.
        isLoading = true;
        super.refreshGridLayout();
        isLoading = false;
        for (int i = currentMoleculeIndexes.size(); i < rowNum * colNum; i++) {
            currentMoleculeIndexes.add(null);
        }
        refreshView();
    }
	
	/**
	 * Returns molecule number.
	 * @return molecule number
	 */
	public int getMoleculeCount() {
		return maxMolecules;
	}
	
	/**
	 * Writes out component contents to a file.
	 * 
	 * @param outputFile output file 
	 */
	public void writeToFile(File outputFile) {
		writeToFile(outputFile, "smiles");
	}
	
	/**
	 * Writes out component contents to a file.
	 * 
	 * @param outputFile output file 
	 */
	public void writeToFile(File outputFile, String format) {
        try {
            // percent reports progress to observers. writeToStream updates it, and it tops out
            // below 100 because it uses i and not i+1.
            percent = 0;
            OutputStream out = new FileOutputStream(outputFile);
            writeToStream(out, format);
            // If writeToStream throws, the stream is not closed here; the error is only shown in
            // the dialog.
            out.close();            
        } catch (Exception ex) {
            AlchemistErrorDialog.showError(ex);
        } 
	}
	
	/**
	 * Molecules are written in display order, with edits and removals applied, and added molecules
	 * follow the importer records. The importer must be set when indexArray is not empty.
	 */
	public void writeToStream(OutputStream out, String format) throws MolFormatException, IOException, EOFException {
        Molecule m = null;
        MolExporter me = new MolExporter(out, format);
        
        for (int i = 0; i < maxMolecules; i++) {
        	m = null;

            if (i < indexArray.getLength()) { // do we have molecule file?
                Integer key = Integer.valueOf(i);

                if (editedMolecules.containsKey(key)) {
                    m = editedMolecules.get(key);
                } else {
                    importer.seekRecord(indexArray.get(i), null);
                    // This throws a NullPointerException if the importer has no more documents at
                    // that record.
                    m = importer.nextDoc().getPrimaryMolecule();
                }

            } else { //local molecules exist
            	m = localMolecules.get(i - indexArray.getLength());
            }
            
            me.write(m);

            percent = (int)(((float)i / maxMolecules) * 100);
        }

        me.close();
	}
    
	/**
	 * Gets an iterator for browsing the molecules of the component. 
	 * The molecules are not cloned, they are taken from the molecule cache.
	 * You should not modify a molecule that is comes from calling of molecule iterator's next() method!! 
	 * @return molecule iterator
	 */
	public MoleculeIterator getMoleculeIterator() {
		// The iterator sees maxMolecules as it is now. Adding a molecule does not raise
		// changeCount, so an old iterator does not see molecules added later.
		return new MoleculeIteratorImpl(changeCount, maxMolecules);
	}
	
	/**
	 * The molecules are serialized to MRV in memory and imported again through the stream path, so
	 * both kinds of source are read the same way.
	 */
	public synchronized void importMolecules(Molecule[] molecules) {
	    changeCount++;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    try {
	    	MolExporter me = new MolExporter(out, "mrv");
	        for (int i = 0; i < molecules.length; i++) {
	            me.write(molecules[i]);
	        }
	        me.close();
	        out.flush();
	        ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
	        out.close();

	        isLoading = true;
	        // This import calls clear(), which raises changeCount again and empties localMolecules
	        // and edits before the new content loads.
	        importMolecules(is);
	        isLoading = false;
	        // indexArray is rebuilt after loading, because the isLoading refresh ran before
	        // maxMolecules was known here.
	        indexArray = new MoleculeIndexArray(maxMolecules);
	        refreshView();
	    } catch (Exception e) {
	        AlchemistErrorDialog.showError("Some error has occured while try to import molecules.", e);
	        out = null;
	        // On failure the editor is left empty and not partly loaded.
	        clear();
	    } 
	}


    /**
	 * Gets copies of the molecules in the given range. 
	 * @param from from
	 * @param to to
	 * @return array of molecule from -> to
	 */
	public Molecule[] getMolecules(int from, int to) {
	    int lfrom = from;
	    int lto = to;
	    
		// The range is clamped to [0, maxMolecules), and to is exclusive. If the clamped from is
		// still above to, the array size is negative and construction throws
		// NegativeArraySizeException, which is outside the try below.
		if (lto > maxMolecules) {
			lto = maxMolecules;
		}
        //no less 0
		if (lfrom < 0) {
			lfrom = 0;
		}
		Molecule[] result = new Molecule[lto - lfrom];
		
		try {
			if (inputStream != null && inputStream.markSupported()) {//at least reset is available
				inputStream.reset();
				importer = new MolImporter(inputStream);
			}
			for (int i = lfrom; i < lto; i++) {
				if (i < indexArray.getLength()) {// molecule loaded by importer...
				    Integer key = Integer.valueOf(i);
                    Molecule m = null;
                    
                    //do we have modified by the user or new
                    if (editedMolecules.containsKey(key)) {
                        m = editedMolecules.get(key);
                    } else {
                        importer.seekRecord(indexArray.get(i), null);
						MDocument d = importer.nextDoc();
						if (d != null) {
							m = d.getPrimaryMolecule();
						} else {
							// A record missing from the importer becomes an empty Molecule, so the
							// array has no null holes.
							m = new Molecule();
						}
                    }
                    
                    result[i - lfrom] = m.clone();
				} else {// molecule loaded by molecules array...
					result[i - lfrom] = localMolecules.get(i - indexArray.getLength()).clone();
				}
			}

		 } catch (Exception ex) {
			AlchemistErrorDialog.showError("Some error has occured while try to export molecules. Molecule array will be empty", ex);
			// Any failure discards the partial result and returns an empty array, not null.
			result = new Molecule[0];
		}
		
		return result;
	}

	

	/**
	 * Gets copies of the first molecules. 
	 * @param lto to
	 * @return array of molecule
	 */
	public Molecule[] getMolecules(int lto) {
		return getMolecules(0, lto);
	}

	/**
	 * Gets copies of all molecules. 
	 * @return array of molecule
	 */
	public Molecule[] getMolecules() {
		return getMolecules(maxMolecules);
	}

    /**
     * This method will be called by {@link #addMolecule()} or {@link #editMolecule()} method. Show editor GUI for a molecule. Molecule will be the value of 
     * {@link #sketch} {@link MSketchPane} component.
     */
    protected abstract void showEditor();
    /**
     * This method will be called by {@link #applyChanges()} or {@link #cancelChanges()} method. Hide editor GUI for a molecule.
     */
    protected abstract void hideEditor();

	public boolean hasModified() {
		// Any removal, addition or edit counts as a change, even a swap that was later undone.
		return indexArray.hasRemoved() || !localMolecules.isEmpty() || !editedMolecules.isEmpty();
	}

	@Override
	public void clear() {
	    changeCount++;
		// maxMolecules is zeroed before super.clear(), so a refresh that runs during it shows only
		// empty cells.
		maxMolecules = 0;
		indexArray = new MoleculeIndexArray(0);
	    editedMolecules.clear();
		localMolecules.clear();
		super.clear();	
	}

    /**
     * Enables or disables the view and its molecule actions.
     */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		ADD_MOLECULE_ACTION.setEnabled(enable);
		// Edit and remove are enabled for any selected cell here, even an empty one; the selection
		// listener narrows this on the next selection event.
		EDIT_MOLECULE_ACTION.setEnabled(view.getSelectedColumn() != -1 
					&& view.getSelectedRow() != -1 
					&& enable);		
		REMOVE_MOLECULE_ACTION.setEnabled(view.getSelectedColumn() != -1 
					&& view.getSelectedRow() != -1 
					&& enable);
		
	}
	
    /**
     * Gets vertical scrollbar position.
     * @return scroll position
     */
	public int getScrollPosition() {
		return scrollBar.getValue();
	}
    
    /**
     * Sets a new position to the view.
     * @param position
     */
	public void setScrollPosition(int position) {
		scrollBar.setValue(position);
	}

	/**
	 * @return the aDD_MOLECULE_ACTION
	 */
	public AbstractAction getADD_MOLECULE_ACTION() {
		return ADD_MOLECULE_ACTION;
	}

	/**
	 * @return the eDIT_MOLECULE_ACTION
	 */
	public AbstractAction getEDIT_MOLECULE_ACTION() {
		return EDIT_MOLECULE_ACTION;
	}

	/**
	 * @return the aPPLY_MOLECULE_EDIT_ACTION
	 */
	public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION() {
		return APPLY_MOLECULE_EDIT_ACTION;
	}

	/**
	 * @return the cANCEL_MOLECULE_EDIT_ACTION
	 */
	public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION() {
		return CANCEL_MOLECULE_EDIT_ACTION;
	}

	/**
	 * @return the rEMOVE_MOLECULE_ACTION
	 */
	public AbstractAction getREMOVE_MOLECULE_ACTION() {
		return REMOVE_MOLECULE_ACTION;
	}
		
	/**
	 * True if a table row has been selected by user; the selected cell may be empty.
	 * @return whether a row is selected
	 */
	public boolean isMoleculeSelected() {
		return view.getSelectedRow() != -1;
	}
	
    /**
     * Returns true if a tble cell is selected and contains value (molecule).
     * @return whether a non-empty cell is selected
     */
	public boolean isNonEmptyCellSelected() {
		boolean result = false;
		if (view.getSelectedRow() != -1) {
			int cellIndex = (view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn()); //cell index - it may be inactive or empty
			result = currentMoleculeIndexes.get(cellIndex) != null;
		} 
		return result;
	}
    
    /**
     * Add molecule to the molecule editor.
     */
    public void addMolecule() {
		showEditor();
		// The -1 marks the next applyChanges() as an add. It is set after showEditor(), so a modal
		// editor that returns only after applying would see the previous value.
		editedMoleculeIndex = -1;
	}
    
    /**
     * Edit molecule in the molecule editor;
     */
    public void editMolecule() {
		Molecule m = null;
		int index = (currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn()); //molecule index
		int cellIndex =  (view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn()); //cell index - it may be inactive or empty
		
		if (view.getSelectedColumn() != - 1 
				&& view.getSelectedRow() != -1 
				&& index < maxMolecules
				&& currentMoleculeIndexes.get(cellIndex) != null) {
			// The table model already holds the edited version of importer-backed molecules, so an
			// edit builds on earlier edits.
			m = index < indexArray.getLength() ? (Molecule)dataModel.getValueAt(view.getSelectedRow(), view.getSelectedColumn()) : 
                                                    localMolecules.get(index - indexArray.getLength());
			// The sketch gets a copy, so canceling leaves the shown molecule unchanged.
			m = m.cloneMolecule(); //!
			
			// Molecules that are not 2D are given 2D coordinates before they go into the sketch.
			if (m.getDim() != 2) {
			    m.clean(2, null);
			}
			sketch.setMol(m); //m is copy of the selected molecule
			
			//show editor pane
			showEditor();
			editedMoleculeIndex = index;
		}
	}
    
    /**
     * Removes molecule from the molecule editor panel. 
     */
    public void removeMolecule() {
    	// The question is asked before the selection is checked, so it appears even when no
    	// molecule will be removed.
    	if (JOptionPane.showConfirmDialog(this, "Do you want to remove selected structure?", "Remove structure", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
	    changeCount++;
		Molecule oldValue = null;
	    int index = (currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn()); //molecule index
        int cellIndex =  (view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn()); //cell index - it may be inactive or empty
        if (view.getSelectedColumn() != - 1 
                && view.getSelectedRow() != -1 
                && index < maxMolecules
                && currentMoleculeIndexes.get(cellIndex) != null) {
            // An edited importer molecule is dropped from editedMolecules. The remaining edit keys
            // at later positions are shifted down by one.
            if (editedMolecules.containsKey(index)) {
               oldValue = editedMolecules.remove(index);
            }
            if (index < indexArray.getLength()) {
            	indexArray.remove(index);
            	Map<Integer, Molecule> shifted = new HashMap<Integer, Molecule>();
            	for (Map.Entry<Integer, Molecule> entry : editedMolecules.entrySet()) {
            		int key = entry.getKey().intValue();
            		shifted.put(Integer.valueOf(key > index ? key - 1 : key), entry.getValue());
            	}
            	editedMolecules.clear();
            	editedMolecules.putAll(shifted);
            } else {
                int idx = index - (maxMolecules - localMolecules.size());
				oldValue = localMolecules.remove(idx);
            }
            
            
            maxMolecules -= 1;
            // The scrollbar maximum is the number of rows needed, rounded up. With 7 molecules and
            // 3 columns, it is 3.
            scrollBar.setValues(currentRowNum, rowNum, 0, maxMolecules % colNum == 0 ? 
                    maxMolecules / colNum : maxMolecules / colNum + 1);
            
            view.getSelectionModel().clearSelection();
        }
	    refreshView(); // update view
	    
	    // The removed event is fired even when nothing was removed, with a null old value. The old
	    // value is also null for an unedited importer molecule.
	    notifier.firePropertyChange(PROPERTY_KEY_REMOVED, oldValue, null);
	}
    
    /**
     * Apply changes in the molecule editor panel. 
     */
    public void applyChanges() {
	    changeCount++;
		if (editedMoleculeIndex == -1) {
			// An add goes through the overridable addMolecule(Molecule), which fires
			// PROPERTY_KEY_ADDED. The sketch molecule is passed without a copy, but setMol(new
			// Molecule()) below replaces it in the sketch.
			addMolecule(sketch.getMol());
		} else {
			if (editedMoleculeIndex < indexArray.getLength()) {
				// Importer-backed edits are stored as an overlay by position, and the old value in
				// the event is null.
				editedMolecules.put(editedMoleculeIndex, sketch.getMol().cloneMolecule());//create a copy of the molecule
				refreshView();//update cahnges in the current molecule
				notifier.firePropertyChange(PROPERTY_KEY_EDITED, null, editedMolecules.get(Integer.valueOf(editedMoleculeIndex)));
			} else {
			    int idx = editedMoleculeIndex - (maxMolecules - localMolecules.size());
			    Molecule oldValue = localMolecules.get(idx);
				localMolecules.set(idx, sketch.getMol().cloneMolecule());
				refreshView();//update cahnges in the current molecule 
				notifier.firePropertyChange(PROPERTY_KEY_EDITED, oldValue, localMolecules.get(idx));
			}
		}
		
		hideEditor();
		this.sketch.setMol(new Molecule());
	}
    
    /**
     * Adds a molecule to internal list of molecules.
     * @param m
     */
    public void addMolecule(Molecule m) {
	    //append
        localMolecules.add(m);
        //increase the maxMolecules
        maxMolecules += 1;
        // While the molecules still fit in the grid, no scrollbar update is needed. Otherwise the
        // row count is raised, rounded up, before the refresh.
        if (maxMolecules < rowNum * colNum) {
            refreshView();
        } else {
            scrollBar.setValues(currentRowNum, rowNum, 0, maxMolecules % colNum == 0 ? 
                    maxMolecules / colNum : maxMolecules / colNum + 1);
            refreshView(); // needed to put the molecule into the current datamodel and to update the view
        }
        notifier.firePropertyChange(PROPERTY_KEY_ADDED, null, m);
	}
    
    /**
     * Canal changes in the molecule editor panel. 
     */
    public void cancelChanges() {
		hideEditor();
		this.sketch.setMol(new Molecule());
	}
}
