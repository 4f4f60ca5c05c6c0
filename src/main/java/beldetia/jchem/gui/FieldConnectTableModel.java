/*
 * Presents the fields of a TableInfo as rows of a Swing table with three columns: field name, type
 * name and the name it is linked to in the file. Each row index passed in from the table is mapped
 * through the order array before the field is looked up, so display order can differ from the
 * TableInfo order. Only the third column can be edited, and an edit writes straight into the
 * shared FieldInfo through setOtherName, so callers read the result from the same TableInfo.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FieldConnectTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	
	TableInfo tableInfo;
	
	/**
	 * Maps display row to TableInfo index; starts as the identity and is rearranged only by
	 * setOrder.
	 */
	private int[] order;
	
	public FieldConnectTableModel(TableInfo tableInfo)
	{
		super();
		this.tableInfo = tableInfo;
		order = new int[tableInfo.size()];
		for (int i=0; i < order.length; i++) {
			order[i] = i;
		}
	}
	
	/**
	 * Moves rows whose name does not start with "cd_" (any case) ahead of those that do, keeping
	 * relative order within each group, e.g. names id, cd_id, name give order 0, 2, 1. The
	 * positions it stores come from getValueAt, so they equal TableInfo indices only while order
	 * is still the identity set by the constructor.
	 */
	public void setOrder() {
		List<Integer> list1 = new ArrayList<Integer>();
		List<Integer> list2 = new ArrayList<Integer>();
		for (int x=0; x < order.length; x++) {
			String name = ((String) getValueAt(x, 0)).toLowerCase();
			if (!name.startsWith("cd_")) {
				list1.add(x);
			} else {
				list2.add(x);
			}
		}
		list1.addAll(list2);
		for (int x=0; x < list1.size(); x++) {
			order[x] = list1.get(x);
		}
	}
	
	@Override
	public Class<?> getColumnClass(int c) 
	{
		// The class is taken from the value in the first row, so it follows whatever getValueAt
		// returns for that cell.
		return getValueAt(0, c).getClass();
    }
	
    @Override
	public int getColumnCount()
	{
		return 3;
	}
	
    @Override
	public String getColumnName(int col)
	{
		switch (col) {
		case 0:
			return "Field in table";
		case 1:
			return "Field type";
		case 2:
			return "Field in file";
		default:
			return null;
		}
	}
	
	public TableInfo getTableInfo() {
		return tableInfo;
	}
	
	@Override
	public int getRowCount()
	{
		return tableInfo.size();
	}
	
	@Override
	public Object getValueAt(int row, int col)
	{
		row = order[row];
		switch (col) {
		case 0:
			return tableInfo.fieldAt(row).getName();
		case 1:
			return tableInfo.fieldAt(row).getTypeName();
		case 2:
			return tableInfo.fieldAt(row).getOtherName();
		default:
			return null;
        }
    }
	
    @Override
    public boolean isCellEditable(int row, int col)
    {
		switch (col) {
		case 0: 
			return false;
		case 1: 
			return false;
		case 2:
			// The link column is editable only for fields that isRowEnabled accepts.
			return isRowEnabled(row);
		default:
			return false;
		}
    }
    
    @Override
    public void setValueAt(Object aValue, int row, int col)
    {
    	row = order[row];
    	FieldInfo field = tableInfo.fieldAt(row);
    	switch (col) {
		case 2: 
			// Only column 2 is written; edits to any other column are ignored.
			field.setOtherName((String) aValue);
			break;
		default:
		}
    }
    
    /**
     * Takes a display row and decides whether its field may be linked to a file column: fields of
     * any of the listed special kinds, or whose lowercased name equals a CdTableField field name,
     * are excluded.
     */
    protected boolean isRowEnabled(int row)
    {
    	row = order[row];
    	FieldInfo field = tableInfo.fieldAt(row);
    	if ( field.isStructure() ||
    		 field.isFingerprint() ||
    		 field.isSmiles() ||
    		 field.isFormula() ||
    		 field.isSortableFormula() ||
    		 field.isMolWeight() ||
    		 field.isHash() || 
    		 field.isFlags() ||
    		 field.isDate() ||
    		 field.isPrecalculated() ||
    		 field.isChemTermBased()
    	) {
    		return false;
    	}
    	
    	for (CdTableField cdTableField : CdTableField.values()) {
    		if (field.getName().toLowerCase().equals(cdTableField.getFieldName())) {
    			return false;
    		}
    	}
    	return true;
    }
    
    public FieldInfo fieldAt(int row) {
		row = order[row];
		return tableInfo.fieldAt(row);
    }
}
