package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support class for using during restructuring tables used for molecule-storage.
 */
public class TableStructChangeSupport
{

	private static final Logger logger = Logger.getLogger(TableStructChangeSupport.class.getName());

	/**
	 * Extracts the info about a given table's column definitions from the Oracle db.
	 * @param conn the connection to use
	 * @param owner 	the user who owns the table
	 * @param tableName the table/view whose column defs are inquired
	 * @return the list of details (ColumnDescriptor jdbc bean) containing info about the column defs for the table 
	 * @throws SQLException
	 */
	public static List<ColumnDescriptor> getActualColDefList(Connection conn, String owner, String tableName) throws SQLException
	{
		// Owner and table name are upper-cased because the data dictionary stores unquoted
		// identifiers in upper case; a mixed-case quoted name will therefore match no rows and
		// yield an empty list.
		ArrayList<ColumnDescriptor> actualColDefList = new ArrayList<ColumnDescriptor>();
		String sql = "select * from all_tab_cols where owner = ? and table_name = ?";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try
		{
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, tableName.toUpperCase());
			ResultSet rs = pstmt.executeQuery();
			try
			{
				while (rs.next())
				{
					// One descriptor per row of all_tab_cols, in the order the query returns them;
					// hidden or virtual columns listed there are included too.
					actualColDefList.add(new ColumnDescriptor(rs));
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			pstmt.close();
		}
		return actualColDefList;
	}

	/**
	 * gives the restructuring statements for the sql statements, but does not execute them (does not modify the table...)
	 * @param tableName
	 * @param actualColDefList
	 * @param newColDefs
	 * @return the sql statements
	 *  
	 */
	public static List<String> getRestructuringSqls(String tableName, List<ColumnDescriptor> actualColDefList, ColumnDescriptor[] newColDefs)
	{
		List<String> restructuringSqls = new ArrayList<String>();
		StringBuffer addClauses = new StringBuffer();
		StringBuffer dropClauses = new StringBuffer();
		StringBuffer modifyClauses = new StringBuffer();
		StringBuffer changeClauses = new StringBuffer();

		for (int i = 0; i < newColDefs.length; i++)
		{
			ColumnDescriptor newColDef = newColDefs[i];
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine("Processing coldef: " + newColDef);
			}
			// Membership uses ColumnDescriptor.equals, so a match here means the same column
			// identity, while isSame below decides whether its definition differs.
			if (actualColDefList.contains(newColDef))
			{
				int ix = actualColDefList.indexOf(newColDef);
				// Matched columns are removed so the same actual column cannot be claimed twice by
				// a later new definition or an old-name rename lookup.
				ColumnDescriptor actual = actualColDefList.remove(ix);
				if (!actual.isSame(newColDef))
				{
					// A column is never shrunk: the larger existing size is kept, and if size was
					// the only difference no clause is produced for it.
					if (newColDef.colSize < actual.colSize)
					{
						newColDef.colSize = actual.colSize;
						if (actual.isSame(newColDef))
						{
							continue;
						}
					}
					// Columns that cannot be altered in place are dropped and re-added under the
					// new definition, which discards their existing data.
					if (actual.isModifiable())
					{
						if (modifyClauses.length() > 0)
						{
							modifyClauses.append(", ");
						}
						modifyClauses.append(newColDef);
					}
					else
					{
						if (dropClauses.length() > 0)
						{
							dropClauses.append(", ");
						}
						dropClauses.append(actual.colName);

						if (addClauses.length() > 0)
						{
							addClauses.append(", ");
						}
						addClauses.append(newColDef);
					}
				}
			}
			else
			{
				boolean renamed = false;
				if (newColDef.oldNameList != null)
				{
					for (int j = 0; j < newColDef.oldNameList.size(); j++)
					{
						String oldName = newColDef.oldNameList.get(j);
						// Builds a probe with the new definition under an old name, so a rename is
						// chosen only when the old column otherwise matches exactly.
						ColumnDescriptor oldColDef = new ColumnDescriptor(newColDef, oldName);
						if (actualColDefList.contains(oldColDef))
						{
							int ix = actualColDefList.indexOf(oldColDef);
							ColumnDescriptor actual = actualColDefList.remove(ix);
							if (actual.isSame(oldColDef))
							{
								if (changeClauses.length() > 0)
								{
									changeClauses.append(", ");
								}
								changeClauses.append("RENAME COLUMN " + oldColDef.colName + " TO " + newColDef.colName);
								renamed = true;
								// Only the first matching old name is renamed; an old-name column
								// that matched by identity but differed in definition has still
								// been removed from the list.
								break;
							}
						}
					}
				}
				if (!renamed)
				{
					if (addClauses.length() > 0)
					{
						addClauses.append(", ");
					}
					addClauses.append(newColDef);
				}
			}
		}
		// Statements are emitted in the order drop, modify, add, rename, so a column dropped and
		// re-added under the same name is gone before the add runs.
		if (dropClauses.length() > 0)
		{
			restructuringSqls.add("alter table " + tableName + " drop ( " + dropClauses.toString() + ")");
		}
		if (modifyClauses.length() > 0)
		{
			restructuringSqls.add("alter table " + tableName + " modify (" + modifyClauses.toString() + ")");
		}
		if (addClauses.length() > 0)
		{
			restructuringSqls.add("alter table " + tableName + " add (" + addClauses.toString() + ")");
		}
		if (changeClauses.length() > 0)
		{
			// Rename clauses are joined with commas into one statement; with two or more renames
			// this text holds several RENAME COLUMN clauses after a single alter table.
			restructuringSqls.add("alter table " + tableName + " " + changeClauses.toString());
		}

		return restructuringSqls;
	}

}
