package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;
import java.util.Locale;

/**
 * Fields required to handle a distributed table
 *
 */
public class DistributedTableInfo implements Serializable {
	/**
	 * Fixed so instances sent between agent and client stay compatible; change it only together
	 * with the other side.
	 */
	private static final long serialVersionUID = 324712832352272766L;

	private final String tableName;
	private final String indexedTable;
	private final String indexedColumn;
	
	public DistributedTableInfo(String tableName) {
		// A null indexedTable is what makes isCartridgeMode return false.
		this(tableName, null, null); // non-cartridge mode
	}
	
	/**
	 * @param tableName name of the table to be queried
	 * @param indexedTable pass this in cartridge mode, null otherwise
	 * @param indexedColumn pass this in cartridge mode, null otherwise
	 */
	public DistributedTableInfo(String tableName, String indexedTable, String indexedColumn) {
		this.tableName = tableName;
		this.indexedTable = indexedTable;
		this.indexedColumn = indexedColumn;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getIndexedTable() {
		return indexedTable;
	}
	
	public String getIndexedColumn() {
		return indexedColumn;
	}
	
	public boolean isCartridgeMode() {
		return indexedTable != null;
	}

	@Override
	public String toString() {
		return "tableName=" + tableName + ", indexedTable=" + indexedTable + ", indexedColumn=" + indexedColumn; 
	}
	
	@Override
	public int hashCode() {
		// indexedColumn is left out on purpose to match equals, which ignores it. Hashes use
		// case-folded strings because equals ignores case.
		final int prime = 31;
		int result = 1;
		if (tableName != null) {
			result = prime * result + tableName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
		}
		if (indexedTable != null) {
			result = prime * result + indexedTable.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The cast throws ClassCastException for other types instead of returning false; tableName
		// must be non-null or this throws NullPointerException.
		DistributedTableInfo other = (DistributedTableInfo) obj;
		return tableName.equalsIgnoreCase(other.tableName) && ((indexedTable == null && other.indexedTable == null) || (indexedTable != null && indexedTable.equalsIgnoreCase(other.indexedTable)));
	}
	

}
