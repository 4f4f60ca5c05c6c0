/*
 * A Swing panel that shows checkers and checker results in a single-column, headerless JTable
 * inside a scroll pane; when the model has no rows, the viewport paints a centered gray message
 * instead. The scroll pane, table and model are built lazily by their getters, so the constructor
 * must store the header and message before initComponents triggers them. Selecting a row starts
 * editing its cell, grows the row to the editor's height and subscribes to the edited checker's
 * property changes, which are re-fired through the panel's own PropertyChangeSupport. Changing the
 * selection restores the previous row's height and drops that subscription.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CheckerTable extends JPanel {

	private static final long serialVersionUID = -9205064658562395057L;

	/**
	 * HTML fragment passed with a checker to getToolTip by the checker renderer; the choice
	 * between this and the next default depends only on whether the descriptor's editor class name
	 * is null.
	 */
	private static final String DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT = "<i>Click to configure this item.</i>";

	private static final String DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT = "<i>This checker does not have any special configuration.</i>";

	/**
	 * Height given to a selected, editable row whose editor is missing or is not a
	 * CheckerEditorWrapper or DefaultCheckerResultEditor.
	 */
	public static final int DEFAULT_EDITOR_ROW_HEIGHT = 120;
	
	private JTable table = null;
	private JScrollPane scrollPane = null;
	private DefaultTableModel tableModel = null;
	/**
	 * -1 means no row is selected; it is kept so the next selection change can reset this row to
	 * DEFAULT_ROW_HEIGHT.
	 */
	private int lastSelectedRow = -1;
	/**
	 * At most one checker is subscribed at a time; the selection listener detaches it before
	 * picking a new one.
	 */
	private StructureChecker listenedChecker = null;
	private boolean editable = true;

	/**
	 * Assigned before initComponents runs, because getModel reads COLUMN_HEADER and the viewport
	 * painting reads EMPTY_MESSAGE.
	 */
	private final String COLUMN_HEADER;
	private final String EMPTY_MESSAGE;

	private String tooltipExtraForEditorSupport = DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT;
	private String tooltipExtraForNoEditorSupport = DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT;

	private final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
	/**
	 * Forwards the checker's event object unchanged, so listeners on this panel see the checker as
	 * the event source.
	 */
	private final PropertyChangeListener itemChangeListener = new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt){
			propertyChangeSupport.firePropertyChange(evt);
		}
	};
	
	static final int CHECKER_COLUMN_INDEX = 0;
	static final int DEFAULT_ROW_HEIGHT = 55;
	
	public CheckerTable(String columnHeader, String emptyMessage){
		
		COLUMN_HEADER = columnHeader;
		EMPTY_MESSAGE = emptyMessage;
		
		initComponents();
	}
	
	// ----------------------------------------------------------------------
	// Component creation.
	// ----------------------------------------------------------------------
	
	private void initComponents(){
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
	}
	
	private JScrollPane getScrollPane(){
		
		if(scrollPane == null){
			scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			JViewport viewport = new JViewport(){

				private static final long serialVersionUID = 511201830030055204L;

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// The whole message's line height plus 5 px sets the line spacing, and the
					// block is centered vertically, e.g. a height of 200 with two 20 px lines
					// gives top = (200 - 40) / 2 = 80 and baselines at 80 and 100.
					if (getModel().getRowCount() == 0){
						final String[] text = EMPTY_MESSAGE.split("\n");
						// Draws on a copy so the gray color does not leak into later painting; the
						// copy is disposed after.
						final Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.LIGHT_GRAY);
						final float height = getFontMetrics(getFont()).getLineMetrics(EMPTY_MESSAGE, g2).getHeight() + 5;
						final float top = ((float)getHeight() - (text.length * height)) / 2;
						float left;
						for(int i = 0; i < text.length; ++i){
							left = (getWidth() - getFontMetrics(getFont()).stringWidth(text[i])) / 2;
							g2.drawString(text[i], left, top + (i * height));
						}
						g2.dispose();
					}					
				}
				
			};
			viewport.setBackground(Color.WHITE);
			scrollPane.setViewport(viewport);
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	private JTable getTable(){
		if(table == null){
			table = new JTable(getModel()){

				private static final long serialVersionUID = 5925279038908969609L;

				// A single editor and a single renderer instance are shared by every row.
				private final TableCellEditor structureCheckerEditor = new CheckerEditorWrapper();
				private final TableCellRenderer structureCheckerRenderer = 
					new CheckerCellRenderer(){

						private static final long serialVersionUID = 8802905545457122885L;

						@Override
						protected String getToolTipForItem(StructureChecker checker){
							return getToolTip(checker, 
									checker.getDescriptor().getEditorClassName() == null ? 
											getTooltipExtraForNoEditorSupport() :
											getTooltipExtraForEditorSupport());
						}
						
					};
			
				private final TableCellRenderer checkerResultRenderer = new ResultCellRenderer();
				
				// A checker cell gets the wrapper editor only when the checker is available; a
				// result cell always gets it; any other value gets no editor.
				@Override
				public TableCellEditor getCellEditor(int row, int column){
					if(getValueAt(row, column) instanceof StructureChecker){
						return ((StructureChecker)getValueAt(row, column)).isAvailable() ? 
								structureCheckerEditor : null;
					}
					
					if(getValueAt(row, column) instanceof StructureCheckerResult){
						return structureCheckerEditor;
					}
					return null;
				}
				
				@Override
				public TableCellRenderer getCellRenderer(int row, int column){
					if(getValueAt(row, column) instanceof StructureChecker){
						return structureCheckerRenderer;
					}

					if(getValueAt(row, column) instanceof StructureCheckerResult){
						return checkerResultRenderer;
					}
					
					return super.getCellRenderer(row, column);
				}

				// When editable is false, every cell reports itself non-editable, whatever the
				// model says.
				@Override
				public boolean isCellEditable(int row, int column){
					if(isEditable()){
						return super.isCellEditable(row, column);
					}else{
						return false;
					}
				}
			};
			
			table.setRowHeight(DEFAULT_ROW_HEIGHT);
			table.setRowMargin(5);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
				
				@Override
				public void valueChanged(ListSelectionEvent e){
				
					// Detach from the previously selected checker first, so events are forwarded
					// for only the current selection.
					if(listenedChecker != null){
						listenedChecker.removePropertyChangeListener(itemChangeListener);
						listenedChecker = null;
					}
					if(lastSelectedRow != -1){
						table.setRowHeight(lastSelectedRow, DEFAULT_ROW_HEIGHT);
					}
					lastSelectedRow = table.getSelectedRow();

					// Only column 0 is ever edited; with no selection there is no editor.
					final TableCellEditor editor = lastSelectedRow == -1 ? 
							null : table.getCellEditor(lastSelectedRow, CHECKER_COLUMN_INDEX);

						if((lastSelectedRow != -1) && getModel().isCellEditable(lastSelectedRow, CHECKER_COLUMN_INDEX)){

							if(editor != null){
								// If the table refuses to start editing, the editor is still asked
								// for its component with this row's value, so the value and height
								// read below can refer to this row.
								if(!table.editCellAt(lastSelectedRow, CHECKER_COLUMN_INDEX)){
									editor.getTableCellEditorComponent(table, 
											table.getValueAt(lastSelectedRow, CHECKER_COLUMN_INDEX), 
											true, lastSelectedRow, CHECKER_COLUMN_INDEX);
								}
								
								// Subscribes only while the panel is editable, so a read-only
								// table forwards no checker changes.
								if(isEditable() && editor.getCellEditorValue() instanceof StructureChecker){
									listenedChecker = (StructureChecker)editor.getCellEditorValue();
									listenedChecker.addPropertyChangeListener(itemChangeListener);
								}
								
								// A wrapper decides the row height from its preferred height;
								// otherwise the height is fixed at DEFAULT_EDITOR_ROW_HEIGHT
								// unless the table's active editor is a
								// DefaultCheckerResultEditor.
								if(editor instanceof CheckerEditorWrapper){
									table.setRowHeight(lastSelectedRow, ((CheckerEditorWrapper)editor).getPreferredHeight());
									
								}else if(table.getCellEditor() instanceof DefaultCheckerResultEditor){
									table.setRowHeight(lastSelectedRow, 
											((DefaultCheckerResultEditor)editor).getPreferredHeight());
									
								}else{
									table.setRowHeight(lastSelectedRow, DEFAULT_EDITOR_ROW_HEIGHT);
								}
								
							}else{
								table.setRowHeight(lastSelectedRow, DEFAULT_EDITOR_ROW_HEIGHT);
							}
						}else if(editor != null){
							if(editor.getCellEditorValue() instanceof StructureChecker){
								((StructureChecker)editor.getCellEditorValue()).removePropertyChangeListener(itemChangeListener);
							}
							editor.stopCellEditing();
						}
				}
			});
			table.getTableHeader().setReorderingAllowed(false);
			table.setTableHeader(null);
		}
		return table;
	}
	
	// ----------------------------------------------------------------------
	// Public methods.
	// ----------------------------------------------------------------------
	
	public DefaultTableModel getModel(){
		if(tableModel == null){
			// One column titled COLUMN_HEADER, starting with zero rows.
			tableModel = new DefaultTableModel(new String[]{ COLUMN_HEADER }, 0);
			tableModel.addTableModelListener(new TableModelListener(){
			
				@Override
				public void tableChanged(TableModelEvent e){
					// Repainting the viewport on every model change makes the empty message appear
					// or vanish as the row count reaches or leaves zero.
					getScrollPane().getViewport().repaint();
				}
			});
		}
		return tableModel;
	}

	public TableCellEditor getCellEditor(){
		return getTable().getCellEditor();
	}
	
	public TableCellEditor getCellEditor(int row, int column){
		return getTable().getCellEditor(row, column);
	}
	
	public int getSelectedRow(){
		return getTable().getSelectedRow();
	}
	
	/**
	 * The selection is set inside an adjusting bracket; the listener in getTable does not check
	 * the adjusting flag, so it reacts to these events and starts editing the row.
	 */
	public void setSelectedRow(int row){
		getTable().getSelectionModel().setValueIsAdjusting(true);
		getTable().getSelectionModel().setSelectionInterval(row, row);
		getTable().getSelectionModel().setValueIsAdjusting(false);
	}

	/**
	 * Includes cell spacing in the rectangle, so the whole row, margin included, is scrolled into
	 * view.
	 */
	public void scrollToRow(int row){
		final Rectangle rect = getTable().getCellRect(row, 0, true);
		getTable().scrollRectToVisible(rect);
	}
	
	public ListSelectionModel getSelectionModel(){
		return getTable().getSelectionModel();
	}
	
	public int getRowCount(){
		return getTable().getRowCount();
	}
	
	public JViewport getViewport(){
		return getScrollPane().getViewport();
	}
	
	/**
	 * A pending edit is committed, or cancelled if the commit is refused, before the rows are
	 * removed, so no editor stays bound to a deleted row.
	 */
	public void clear(){
		if(getTable().getCellEditor() != null){
			if(!getTable().getCellEditor().stopCellEditing()){
				getTable().getCellEditor().cancelCellEditing();
			}
		}
		getModel().setRowCount(0);
	}
	
	/**
	 * Callers register here to receive the forwarded property changes of the selected checker.
	 */
	public PropertyChangeSupport getPropertyChangeSupport(){
		return propertyChangeSupport;
	}
	
	// ----------------------------------------------------------------------
	// Getter/setter methods.
	// ----------------------------------------------------------------------
	
	public void setTooltipExtraForEditorSupport(String text){
		this.tooltipExtraForEditorSupport = text;
	}
	
	public void setTooltipExtraForNoEditorSupport(String text){
		this.tooltipExtraForNoEditorSupport = text;
	}
	
	public String getTooltipExtraForEditorSupport(){
		return tooltipExtraForEditorSupport;
	}
	
	public String getTooltipExtraForNoEditorSupport(){
		return tooltipExtraForNoEditorSupport;
	}
	
	/**
	 * Read by isCellEditable and by the selection listener, so the change applies from the next
	 * edit attempt or selection change.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}
}
