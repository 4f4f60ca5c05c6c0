package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper methods of SqlModificationStatement
 *
 */
class SqlModificationHelper {

	/**
	 * Sorts the fields so that clob fields come after the other fields
	 * and blob fields come last.
	 * @param fieldList the fields to sort in place
	 */
	static void changeFieldOrderToMoveLobsToTheEnd(List<SqlCollectionFieldType> fieldList) {
		// Collections.sort is stable, so fields of the same rank keep their relative order.
		Collections.sort(fieldList, new Comparator<SqlCollectionFieldType>(){
			public int compare(SqlCollectionFieldType o1, SqlCollectionFieldType o2) {
				int order1 = getOrder(o1.getSqlType());
				int order2 = getOrder(o2.getSqlType());
				// Ranks are only 0 to 2, so the subtraction cannot overflow.
				return order1 - order2;
			}
		});
	}

	/**
	 * @param sqlType the sql type of the field
	 * @return the sort rank of the field type
	 */
	private static int getOrder(int sqlType) {
		switch(sqlType) {
		case Types.BLOB:
			return 2;
		case Types.CLOB:
			return 1;
		default:return 0;
		}
	}

}
